/*
 * Represents the gateway's payment result, read from the JSON text that the WebView bridge
 * delivers. parse fills the response code and description through ResponseStatus, and the
 * superclass handles all parcel data.
 */
package com.payment.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;

public final class PaymentResultResponse extends BaseResponse implements Parcelable, JsonConvertible {

    public PaymentResultResponse() { }

    protected PaymentResultResponse(Parcel in) {
        super(in);
    }

    /**
     * Always returns an instance. On invalid JSON its status fields stay null, and missing keys
     * become empty strings.
     */
    public static PaymentResultResponse parse(final String data) {
        final PaymentResultResponse status = new PaymentResultResponse();
        try {
            final JsonObject json = new JsonObject(data);
            ResponseStatus.readFromJson(json, status);
        } catch (Exception ignored) { }
        return status;
    }

    @Override public final Object fromJson(String content) {
        return parse(content);
    }
    /**
     * Always returns null; this type is not turned into JSON.
     */
    @Override public final String toJson() {
        return null;
    }

    @Override public final int describeContents() {
        return 0;
    }

    /**
     * Adds no fields of its own, so it writes only what the superclass writes.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<PaymentResultResponse> CREATOR = new Creator<PaymentResultResponse>() {
        @Override public PaymentResultResponse createFromParcel(Parcel in) {
            return new PaymentResultResponse(in);
        }
        @Override public final PaymentResultResponse[] newArray(int size) {
            return new PaymentResultResponse[size];
        }
    };
}
