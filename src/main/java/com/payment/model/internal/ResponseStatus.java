/*
 * Holds a response code and description. readFromJson fills them from JSON into an instance passed
 * in, which lets subtypes such as PaymentResultResponse reuse it. The pair is carried through a
 * Parcel.
 */
package com.payment.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;

class ResponseStatus implements Parcelable {
    private String respCode;
    private String respDesc;

    public ResponseStatus() { }

    protected ResponseStatus(Parcel in) {
        respCode = in.readString();
        respDesc = in.readString();
    }

    /**
     * Missing keys become empty strings. If a read throws, the exception is swallowed and any
     * field not yet set keeps its earlier value.
     */
    protected static void readFromJson (final JsonObject json, final ResponseStatus status) {
        try {
            status.respCode = json.optString("respCode", "");
            status.respDesc = json.optString("respDesc", "");
        } catch (Exception ignored) { }
    }

    public String getRespCode() {
        return respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes the code and then the description, matching the read order of the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(respCode);
        dest.writeString(respDesc);
    }

    public static final Creator<ResponseStatus> CREATOR = new Creator<ResponseStatus>() {
        @Override public ResponseStatus createFromParcel(Parcel in) {
            return new ResponseStatus(in);
        }
        @Override public ResponseStatus[] newArray(int size) {
            return new ResponseStatus[size];
        }
    };
}
