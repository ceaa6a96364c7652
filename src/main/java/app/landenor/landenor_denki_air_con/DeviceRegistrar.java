/*
 * Sends a device token to the registration endpoint on a worker thread and reports the outcome
 * through a caller-supplied callback. register stores the callback in a shared field and then
 * starts a RegisterTask. That task posts the token with the customer token from AppState and
 * parses the JSON reply. A code of "SUCCESS" calls onSuccess, and a status of "400" or an
 * unparseable reply calls onFailure. Any other reply calls neither method, and the callbacks run
 * on the worker thread.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.HttpClient;

public class DeviceRegistrar {
    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;
    String serviceTag = "Service";
    /**
     * Read only when the reply arrives, so a second register call before the first finishes makes
     * both replies report to the newer callback.
     */
    private RegisterCallback callback;

    /**
     * Returns an empty string, after logging a warning, when the key is absent, so the comparisons
     * in postDeviceToken never see null.
     */
    private String getStringOrEmpty(JSONObject jObject, String key) {
        String value="";
        try {
            value = new String(jObject.getString(key));
        } catch (Exception e) {
            Log.w(serviceTag,e.getMessage());
        }
        return value;
    }

    private void startRegister(String tokenStr) {
        RegisterTask r = new RegisterTask(tokenStr);
        Thread thread = new Thread(r);
        thread.start();
    }

    @SuppressLint("LongLogTag")
    private void postDeviceToken(String tokenStr) {
        String url = AppState.registerBaseUrl + AppState.registerPath;
        Map<String,String> postData = new HashMap<String, String>();
        postData.put("cus_token", AppState.systemInfo.token);
        postData.put("device_token", tokenStr);

        String response = HttpClient.postForm(url, postData);
        Log.i(serviceTag,"response=" + response);

        try {
            JSONObject jObject = new JSONObject(response);
            String status = getStringOrEmpty(jObject, "status");
            String code = getStringOrEmpty(jObject, "code");
            String message =getStringOrEmpty(jObject, "message");
            // Checked before status, so a reply with code "SUCCESS" counts as success whatever its
            // status holds.
            if (code.equals("SUCCESS")) {
                callback.onSuccess();
            } else if (status.equals("400")) {
                callback.onFailure(message);
            }
        } catch (JSONException e) {
            Log.w("JSONException", e.getMessage());
            callback.onFailure(e.getMessage());
        }
    }

    public void register(String tokenStr, RegisterCallback callback) {
        this.callback = callback;
        startRegister(tokenStr);
    }

    public interface RegisterCallback {
        public void onSuccess();
        public void onFailure(String errorMessage);
    }

    private class RegisterTask implements Runnable {
        String deviceToken;
        public RegisterTask(String deviceToken) {
            this.deviceToken = deviceToken;
        }
        public void run() {
            postDeviceToken(deviceToken);
        }
    }
}
