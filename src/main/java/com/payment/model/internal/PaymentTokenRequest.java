/*
 * Builds the JSON body that submits a payment under a payment token. The body holds the token, the
 * SDK's response return URL, the inherited client ID and locale, and the nested payment envelope.
 * The payment is set after construction through setPayment. Parceling writes the inherited fields
 * before this class's own fields.
 */
package com.payment.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.SdkConstants;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;
import com.payment.model.PaymentEnvelope;

public final class PaymentTokenRequest extends ClientInfo implements Parcelable, JsonConvertible {
    private String paymentToken;
    private PaymentEnvelope payment;

    /**
     * The private constructor still runs the ClientInfo field initializers. The public constructor
     * chains to it and then sets the token.
     */
    private PaymentTokenRequest() {}

    public PaymentTokenRequest(String token) {
        this();
        this.paymentToken = token;
    }

    protected PaymentTokenRequest(Parcel in) {
        super(in);
        paymentToken = in.readString();
        payment = in.readParcelable(PaymentEnvelope.class.getClassLoader());
    }

    @Override public final Object fromJson(String content) {
        return null;
    }

    @Override public final String toJson() {
        JsonObject json;
        try {
            json = new JsonObject();
            json.put("paymentToken", paymentToken);
            json.put("responseReturnUrl", SdkConstants.responseReturnUrl);
            // Adds clientID and, when set, locale between the return URL and the payment entry.
            addToJson(json);
            json.put("payment", new JsonObject(payment).toJsonValue());
            return json.toString();
        } catch (Exception ignored) { }
        // Reached only when building the JSON throws, so callers get an empty string rather than
        // null.
        return "";
    }

    public final void setPayment(PaymentEnvelope payment) {
        this.payment = payment;
    }

    @Override public final int describeContents() {
        return 0;
    }

    @Override public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(paymentToken);
        dest.writeParcelable(payment, flags);
    }

    public static final Creator<PaymentTokenRequest> CREATOR = new Creator<PaymentTokenRequest>() {
        @Override public PaymentTokenRequest createFromParcel(Parcel in) {
            return new PaymentTokenRequest(in);
        }
        @Override public final PaymentTokenRequest[] newArray(int size) {
            return new PaymentTokenRequest[size];
        }
    };
}
