// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest: "/me" answers the signed-in
// account's fields (those asked for in "fields") when the token is the account's current one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This answers from the FacebookSdk sign-in account, not the network: only the current,
     * unexpired token of that account passes, and of the requested fields only id, name and email
     * are filled, so any other field is left out.
     */
    public GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        String[] account = FacebookSdk.getSignInAccount();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || accessToken.isExpired() || account == null || !account[0].equals(accessToken.getUserId())) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (name.equals("id")) me.put("id", account[0]);
                else if (name.equals("name")) me.put("name", account[1]);
                else if (name.equals("email") && account[2] != null) me.put("email", account[2]);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(me, null);
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }
}
