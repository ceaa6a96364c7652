/*
 * Holds the agent channel codes for a payment. parse builds it from JSON text, the public
 * constructor builds it from a channel code, toJson turns it back into JSON, and it moves between
 * Android components as a Parcelable.
 */
package com.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;

public final class AgentInfo implements Parcelable, JsonConvertible {
    private String channelCode;
    private String agentCode;
    private String agentChannelCode;

    private AgentInfo() {}

    public AgentInfo(String channelCode) {
        this.channelCode = channelCode;
    }

    protected AgentInfo(Parcel in) {
        channelCode = in.readString();
        agentCode = in.readString();
        agentChannelCode = in.readString();
    }

    /**
     * Never returns null. If the text cannot be parsed, the fields stay null. A missing key falls
     * back to an empty string.
     */
    public static AgentInfo parse(final String data) {
        final AgentInfo info = new AgentInfo();
        try {
            final JsonObject json = new JsonObject(data);

            info.channelCode = json.optString("channelCode", "");
            info.agentCode = json.optString("agentCode", "");
            info.agentChannelCode = json.optString("agentChannelCode", "");

        } catch (Exception ignored) { }
        return info;
    }
    /**
     * Ignores this instance's state and returns a new instance from parse.
     */
    @Override public final Object fromJson(String content) {
        return parse(content);
    }

    /**
     * Returns an empty string if building the JSON throws. Null fields are handed to put as they
     * are.
     */
    @Override public final String toJson() {
        String json = "";
        try {
            JsonObject data = new JsonObject();
            data.put("channelCode", channelCode);
            data.put("agentCode", agentCode);
            data.put("agentChannelCode", agentChannelCode);
            json = data.toString();
        } catch (Exception ignored) { }
        return json;
    }

    @Override public final int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads the same three strings in
     * this order.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelCode);
        dest.writeString(agentCode);
        dest.writeString(agentChannelCode);
    }

    public static final Creator<AgentInfo> CREATOR = new Creator<AgentInfo>() {
        @Override public AgentInfo createFromParcel(Parcel in) {
            return new AgentInfo(in);
        }
        @Override public final AgentInfo[] newArray(int size) {
            return new AgentInfo[size];
        }
    };
}
