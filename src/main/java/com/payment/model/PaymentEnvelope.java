/*
 * Pairs agent info with a payment request for sending. toJson nests them under the keys "code" and
 * "data", and the Parcel constructor and writeToParcel carry both as nested Parcelables. The
 * public constructor leaves both parts null, so they must be supplied through the setters.
 */
package com.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;

public final class PaymentEnvelope implements Parcelable, JsonConvertible {

    private AgentInfo agentInfo;
    private PaymentRequest paymentRequest;

    public PaymentEnvelope() {}

    protected PaymentEnvelope(Parcel in) {
        agentInfo = in.readParcelable(AgentInfo.class.getClassLoader());
        paymentRequest = in.readParcelable(PaymentRequest.class.getClassLoader());
    }

    /**
     * Always returns null; an envelope cannot be rebuilt from JSON.
     */
    @Override public final Object fromJson(String content) {
        return null;
    }

    /**
     * Each part is wrapped in a JsonObject and stored as its JSON value. Any exception yields an
     * empty string.
     */
    @Override public final String toJson() {
        String json = "";
        try {
            JsonObject data = new JsonObject();
            data.put("code", new JsonObject(agentInfo).toJsonValue());
            data.put("data", new JsonObject(paymentRequest).toJsonValue());
            json = data.toString();
        } catch (Exception ignored) {}
        return json;
    }

    public final void setAgentInfo(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public final void setPaymentRequest(PaymentRequest paymentRequest) {
        this.paymentRequest = paymentRequest;
    }

    @Override public final int describeContents() {
        return 0;
    }

    /**
     * Agent info goes first and the payment request second, which is the order the Parcel
     * constructor reads them.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(agentInfo, flags);
        dest.writeParcelable(paymentRequest, flags);
    }

    public static final Creator<PaymentEnvelope> CREATOR = new Creator<PaymentEnvelope>() {
        @Override public PaymentEnvelope createFromParcel(Parcel in) {
            return new PaymentEnvelope(in);
        }
        @Override public PaymentEnvelope[] newArray(int size) {
            return new PaymentEnvelope[size];
        }
    };
}
