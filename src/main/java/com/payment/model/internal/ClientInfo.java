/*
 * Supplies a client ID and locale, taken from the SdkConfig singleton when an instance is created.
 * addToJson adds them to a request's JSON for subclasses such as PaymentTokenRequest.
 */
package com.payment.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.util.StringUtils;
import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.SdkConfig;

class ClientInfo implements Parcelable {
    /**
     * Field initializers run in every constructor, the Parcel one included, so SdkConfig must be
     * ready before any instance is made.
     */
    private String clientId = SdkConfig.getInstance().getClientId();
    private String locale = SdkConfig.getInstance().getSettings().getLocale();

    public ClientInfo() {}

    protected ClientInfo(Parcel in) {
        clientId = in.readString();
        locale = in.readString();
    }

    protected final void addToJson(JsonObject json) {
        try {
            json.put("clientID", clientId);
            // clientID is always put. locale is put only when it is non-null and not empty, so an
            // unset locale leaves the key out.
            if (locale != null && !StringUtils.isEmpty(locale)) {
                json.put("locale", locale);
            }
        } catch (Exception ignored) {}
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientId);
        dest.writeString(locale);
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }
        @Override public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
