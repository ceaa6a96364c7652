// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse.
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the SDK, there is no getError here; errors show only through toString.
 */
public class GraphResponse {
    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + json + ", error: " + error + "}";
    }
}
