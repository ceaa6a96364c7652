/*
 * Sends the app's account, device, job, payment and profile requests to server URLs held in
 * AppState and turns each JSON reply into a call on a caller-supplied listener. Each public submit
 * method stores its listener in a per-kind field and starts a new thread running a small Runnable,
 * which calls the matching private request method; that method builds form fields, a file map or
 * JSON and hands them to NetworkConnect along with the stored auth token. NetworkConnect's four
 * outcomes are mapped to onSuccess or onError: the empty and failure outcomes report a null code,
 * while response bodies go through one of the parse helpers, which read the top-level code and
 * message and, for code 200, the data section. The auth token and user id live in
 * AppState.jobLists; parseAuthResponse writes them and every request reads the token when it is
 * sent. Because listeners are plain fields, a second submit of the same kind replaces the listener
 * that an earlier, still pending reply will reach.
 */
package app.landenor.landenor_denki_air_con;

import android.util.Log;

import app.landenor.libs.NetworkConnect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one listener per request kind and no other per-request state, so replies are
 * matched to listeners only by their kind.
 */
public class ApiClient {

    /**
     * Tag used for every Log.i call below, which log the parsed code and, on error paths, the raw
     * body.
     */
    private String logTag = "API_Auth";
    /**
     * Default value returned by getJsonString, and the code returned by the StringBuilder-based
     * parsers when a body is not valid JSON.
     */
    private String emptyText = "";

    /**
     * Each listener field is assigned by its submit method and read only inside the NetworkConnect
     * callbacks; none is cleared after use.
     */
    private LoginCallback loginCallback;
    private FbTokenCallback fbTokenCallback;
    private UnregisterCallback unregisterCallback;
    private ParamsCallback paramsCallback;
    private EmailResetCallback emailResetCallback;
    private UploadCallback uploadCallback;
    private JsonCallback jsonCallback;
    private InfoCallback infoCallback;
    private JobCallback jobCallback;
    private PaymentCallback paymentCallback;
    private PaymentTokenCallback paymentTokenCallback;

    /**
     * Returns "200" after storing credentials, the server's message text when the code is anything
     * else, or the JSONException text when the body or a data element is not valid JSON. Example:
     * {"code":"401","message":"Bad password"} returns "Bad password", which callers then pass to
     * onError as the code.
     */
    private String parseAuthResponse(String contents) {  // 認証
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            // The status value is read and discarded; in every parser only code and message decide
            // the result.
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                JSONObject data;
                JSONArray array = mainObject.optJSONArray("data");
                if (array.length() > 0) {
                    // Each data element overwrites the stored token and user id, so with several
                    // elements the last one wins.
                    for (int i = 0; i < array.length(); i++) {
                        data = array.getJSONObject(i);
                        String authToken = getJsonString(data, "auth_token");
                        // The auth0 JWT class parses the token's claims on the device; getSubject
                        // returns its sub claim, which becomes the user id.
                        com.auth0.android.jwt.JWT authDecoder = new com.auth0.android.jwt.JWT(authToken);
                        // Written to shared AppState before the callers' onSuccess runs, so any
                        // request started from the listener already sends the new token.
                        AppState.jobLists.authToken = authToken;
                        AppState.jobLists.userId = authDecoder.getSubject();
                    }
                }
            } else {
                // For non-200 replies the message replaces the code, so callers compare the result
                // with "200" and otherwise forward the message text as the code.
                code = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = e.toString();
        }
        return code;
    }

    /**
     * Unlike parseAuthResponse, returns the raw code in every parsed case and puts the message in
     * msgBuilder instead. On 200 each data element's JSON text is appended to builder with no
     * separator, so one element gives one object's text and an empty array leaves builder empty. A
     * non-JSON body yields emptyText as code with the exception text in msgBuilder; null builders
     * are simply skipped.
     */
    private String parseListResponse(String contents, StringBuilder builder, StringBuilder msgBuilder) {  // リスト
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                JSONObject data;
                JSONArray array = mainObject.optJSONArray("data");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        data = array.getJSONObject(i);
                        if (builder != null) {
                            builder.append(data.toString());
                        }
                    }
                }
                // The message is appended for 200 as well as for other codes, so msgBuilder is
                // filled on every parsed reply.
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else {
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgBuilder != null) {
                msgBuilder.append(e.toString());
            }
            code = emptyText;
        }
        return code;
    }

    /**
     * Used for job requests, where codes 200 and 202 are told apart: 202 also reads a top-level
     * title into titleBuilder. Example: {"code":"202","title":"T","message":"M"} returns "202"
     * with titleBuilder "T" and msgBuilder "M". Other codes fill only msgBuilder, and a non-JSON
     * body returns emptyText with the exception text as the message.
     */
    private String parseTitleResponse(String contents, StringBuilder builder, StringBuilder titleBuilder, StringBuilder msgBuilder) {  // タイトル
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                // Appending emptyText leaves builder's content unchanged; this parser puts no data
                // into builder.
                if (builder != null) {
                    builder.append(emptyText);
                }
                if (titleBuilder != null) {
                    titleBuilder.append(emptyText);
                }
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else if (code.equals("202")) {
                // Read through getJsonString, so a 202 reply without a title yields emptyText
                // rather than an exception.
                String title = getJsonString(mainObject, "title");
                if (builder != null) {
                    builder.append(emptyText);
                }
                if (titleBuilder != null) {
                    titleBuilder.append(title);
                }
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else {
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgBuilder != null) {
                msgBuilder.append(e.toString());
            }
            code = emptyText;
        }
        return code;
    }

    /**
     * On 200 copies the top-level data value into builder as text; getString turns a nested object
     * into its JSON text, which sendPayment parses again. Returns the raw code, or emptyText with
     * the exception message in msgBuilder when the body is not JSON.
     */
    private String parseDataResponse(String contents, StringBuilder builder, StringBuilder msgBuilder) {  // データ
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                String dataString = getJsonString(mainObject, "data");
                if (builder != null) {
                    builder.append(dataString);
                }
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else {
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgBuilder != null) {
                msgBuilder.append(e.toString());
            }
            code = emptyText;
        }
        return code;
    }

    /**
     * Same steps and results as parseDataResponse; sendPaymentToken uses it and does not read
     * builder afterwards.
     */
    private String parseDataOrError(String contents, StringBuilder builder, StringBuilder msgBuilder) {  // データ
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                String dataString = getJsonString(mainObject, "data");
                if (builder != null) {
                    builder.append(dataString);
                }
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else {
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgBuilder != null) {
                msgBuilder.append(e.toString());
            }
            code = emptyText;
        }
        return code;
    }

    /**
     * Reads only code and message, and builder receives nothing even on 200. Returns the raw code,
     * or emptyText with the exception text in msgBuilder when the body is not JSON.
     */
    private String parseMessageResponse(String contents, StringBuilder builder, StringBuilder msgBuilder) {  // メッセージ
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                if (builder != null) {
                    builder.append(emptyText);
                }
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            } else {
                if (msgBuilder != null) {
                    msgBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (msgBuilder != null) {
                msgBuilder.append(e.toString());
            }
            code = emptyText;
        }
        return code;
    }

    /**
     * Returns "200" or, for any other code, the server message, in the same form as
     * parseAuthResponse but without touching the stored token or user id; a non-JSON body returns
     * the exception text.
     */
    private String parseCodeMessage(String contents) {  // コードメッセージ
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                return code;
            } else {
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = e.toString();
        }
        return code;
    }

    /**
     * Same logic and results as parseCodeMessage; used by the password reset request.
     */
    private String parseCodeResponse(String contents) {  // 確認
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                return code;
            } else {
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = e.toString();
        }
        return code;
    }

    /**
     * Same logic and results as parseCodeMessage; used by postJson.
     */
    private String parseCodeFallback(String contents) {  // 確認
        String code = null, message = null;
        try {
            JSONObject mainObject = new JSONObject(contents);
            getJsonString(mainObject, "status");
            code = getJsonString(mainObject, "code");
            message = getJsonString(mainObject, "message");

            if (code.equals("200")) {
                return code;
            } else {
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            code = e.toString();
        }
        return code;
    }

    /**
     * Returns emptyText when the object is null or the key is missing, printing the exception
     * instead of throwing, so a missing code never reaches the parsers' catch blocks. Android's
     * getString converts numbers and nested values to text, so a numeric code 200 still compares
     * equal to "200".
     */
    private String getJsonString(JSONObject object, String key) {
        String value = emptyText;
        if (object != null) {
            try {
                value = object.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Each start method wraps its arguments in a Runnable and starts a new Thread per call;
     * nothing limits how many run at once or waits for them to finish.
     */
    private void startLogin(String device, String id, String pw) {
        LoginTask task = new LoginTask(device, id, pw);
        new Thread(task).start();
    }

    private void startFbToken(String device, String fb) {
        FbTokenTask task = new FbTokenTask(device, fb);
        new Thread(task).start();
    }

    private void startUnregister(String device) {
        UnregisterTask task = new UnregisterTask(device);
        new Thread(task).start();
    }

    private void startPostParams(Map<String, String> params) {
        ParamsTask task = new ParamsTask(params);
        new Thread(task).start();
    }

    private void startEmailReset(String email) {
        EmailResetTask task = new EmailResetTask(email);
        new Thread(task).start();
    }

    private void startSendJob(Map<String, String> params) {
        JobTask task = new JobTask(params);
        new Thread(task).start();
    }

    private void startSendPayment(Map<String, String> params) {
        PaymentTask task = new PaymentTask(params);
        new Thread(task).start();
    }

    private void startPaymentToken(Map<String, String> params) {
        PaymentTokenTask task = new PaymentTokenTask(params);
        new Thread(task).start();
    }

    /**
     * file may be null; uploadFile then passes no file map at all.
     */
    private void startUploadFile(File file, Map<String, String> params) {
        UploadTask task = new UploadTask(file, params);
        new Thread(task).start();
    }

    /**
     * The payload is a Gson JsonObject, unlike the org.json types that the parsers read.
     */
    private void startPostJson(com.google.gson.JsonObject json) {
        JsonTask task = new JsonTask(json);
        new Thread(task).start();
    }

    private void startFetchInfo() {
        FetchInfoTask task = new FetchInfoTask();
        new Thread(task).start();
    }

    // 認証
    private class LoginTask implements Runnable {
        /**
         * Arguments are captured at construction and passed unchanged to login when the thread
         * runs.
         */
        String deviceId;
        String email;
        String password;

        public LoginTask(String device, String id, String password) {
            this.deviceId = device;
            this.email = id;
            this.password = password;
        }

        @Override
        public void run() {
            login(deviceId, email, password);
        }

    }

    private class FbTokenTask implements Runnable {
        /**
         * Carries the device id and the value that updateFbToken sends as fb_token.
         */
        String deviceId;
        String fbToken;

        public FbTokenTask(String device, String fb) {
            this.deviceId = device;
            this.fbToken = fb;
        }

        @Override
        public void run() {
            updateFbToken(deviceId, fbToken);
        }
    }

    private class UnregisterTask implements Runnable {
        /**
         * Carries only the device id that unregisterDevice sends.
         */
        String deviceId;

        public UnregisterTask(String device) {
            this.deviceId = device;
        }

        @Override
        public void run() {
            unregisterDevice(deviceId);
        }

    }

    // 投稿
    private class ParamsTask implements Runnable {
        /**
         * The map is held by reference and sent as-is as form fields by postParams.
         */
        Map<String, String> params;

        public ParamsTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public void run() {
            postParams(params);
        }
    }

    private class EmailResetTask implements Runnable {
        /**
         * Carries the address that requestPasswordReset sends as its only field.
         */
        String email;

        public EmailResetTask(String email) {
            this.email = email;
        }

        @Override
        public void run() {
            requestPasswordReset(email);
        }
    }

    private class JobTask implements Runnable {
        /**
         * sendJobRequest sends this map unchanged as form fields.
         */
        Map<String, String> params;

        public JobTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public void run() {
            sendJobRequest(params);
        }
    }

    private class PaymentTask implements Runnable {
        /**
         * sendPayment reads job_id and amount from this map and sends only amount as a field.
         */
        Map<String, String> params;

        public PaymentTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public void run() {
            sendPayment(params);
        }
    }

    private class PaymentTokenTask implements Runnable {
        /**
         * sendPaymentToken reads job_id and payment_token from this map.
         */
        Map<String, String> params;

        public PaymentTokenTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public void run() {
            sendPaymentToken(params);
        }
    }

    private class UploadTask implements Runnable {
        /**
         * Holds the optional image file and the extra form fields for uploadFile.
         */
        File file;
        Map<String, String> params;

        public UploadTask(File file, Map<String, String> params) {
            this.file = file;
            this.params = params;
        }

        @Override
        public void run() {
            uploadFile(file, params);
        }
    }

    private class JsonTask implements Runnable {
        /**
         * Held by reference and sent unchanged by postJson.
         */
        com.google.gson.JsonObject json;

        public JsonTask(com.google.gson.JsonObject json) {
            this.json = json;
        }

        @Override
        public void run() {
            postJson(json);
        }
    }

    // 取得
    private class FetchInfoTask implements Runnable {

        /**
         * Takes no arguments; fetchInfo reads its URL and the token from AppState when it runs.
         */
        public FetchInfoTask() {
        }

        @Override
        public void run() {
            fetchInfo();
        }
    }

    // 認証
    private void login(final String deviceId, final String email, final String password) {
        // Sends device_id, email and password as form fields together with whatever token is
        // currently stored; a 200 reply then replaces that token through parseAuthResponse.
        String url = AppState.loginUrl;
        Map<String, String> params = new HashMap<>();
        String name1 = "device_id";
        String name2 = "email";
        String name3 = "password";
        params.put(name1, deviceId);
        params.put(name2, email);
        params.put(name3, password);

        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                // The empty outcome and a transport failure both report a null code, so a listener
                // can tell them from server errors only by the null.
                loginCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseAuthResponse(response);
                if (code != null && code.equals("200")) {
                    loginCallback.onSuccess();
                } else {
                    loginCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                loginCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                // Error bodies go through the same parser and may also store credentials; an error
                // body whose code is 200 produces no callback at all.
                String code = parseAuthResponse(response);
                if (code != null && !code.equals("200")) {
                    loginCallback.onError(code);
                }
            }
        });
    }

    /**
     * Sends device_id and fb_token. The reply goes through parseAuthResponse, so a 200 reply with
     * auth_token entries in data also replaces the stored token and user id.
     */
    private void updateFbToken(final String deviceId, final String fbToken) {
        String url = AppState.fbTokenUrl;
        Map<String, String> params = new HashMap<>();
        String name1 = "device_id";
        String name2 = "fb_token";
        params.put(name1, deviceId);
        params.put(name2, fbToken);

        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                fbTokenCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseAuthResponse(response);
                if (code != null && code.equals("200")) {
                    fbTokenCallback.onSuccess();
                } else {
                    fbTokenCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                fbTokenCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                String code = parseAuthResponse(response);
                if (code != null && !code.equals("200")) {
                    fbTokenCallback.onError(code);
                }
            }
        });
    }

    /**
     * Sends only device_id; its replies are read with parseCodeMessage, which leaves the stored
     * token untouched.
     */
    private void unregisterDevice(final String deviceId) {
        String url = AppState.unregisterUrl;
        Map<String, String> params = new HashMap<>();
        String name1 = "device_id";
        params.put(name1, deviceId);

        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                unregisterCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseCodeMessage(response);
                if (code != null && code.equals("200")) {
                    unregisterCallback.onSuccess();
                } else {
                    unregisterCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                unregisterCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                String code = parseCodeMessage(response);
                if (code != null && !code.equals("200")) {
                    unregisterCallback.onError(code);
                }
            }
        });
    }

    // 投稿
    private void postParams(Map<String, String> params) {
        // Posts the caller's map exactly as given. Replies are read with parseAuthResponse, so the
        // stored token and user id are replaced when a 200 reply carries auth_token entries in
        // data.
        String url = AppState.paramsUrl;
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                paramsCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseAuthResponse(response);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    paramsCallback.onSuccess();
                } else {
                    paramsCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                paramsCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                String code = parseAuthResponse(response);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    paramsCallback.onError(code);
                }
            }
        });
    }

    /**
     * Sends only the email field; the listener receives success for code 200, otherwise the server
     * message or a parse error text as the code.
     */
    private void requestPasswordReset(final String email) {
        String url = AppState.emailResetUrl;
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                emailResetCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseCodeResponse(response);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    emailResetCallback.onSuccess();
                } else {
                    emailResetCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                emailResetCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                // The raw body is logged before parsing, then the parsed result after it.
                Log.i(logTag, "onBodyError  = " + response);
                String code = parseCodeResponse(response);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    emailResetCallback.onError(code);
                }
            }
        });
    }

    /**
     * Unlike the single-code listeners, JobCallback receives code, title and message separately;
     * failures pass the exception text as the message.
     */
    private void sendJobRequest(Map<String, String> params) {
        String url = AppState.jobUrl;
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                jobCallback.onError(null, null, null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                String code = parseTitleResponse(response, builder, titleBuilder, msgBuilder);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    jobCallback.onSuccess();
                } else {
                    String title = null;
                    // Example: a 202 reply with title "T" gives onError("202", "T", message),
                    // while a 400 reply gives onError("400", null, message).
                    if (code != null && code.equals("202")) {
                        title = titleBuilder.toString();
                    }
                    jobCallback.onError(code, title, msgBuilder.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                jobCallback.onError(null, null, error.toString());
            }

            @Override
            public void onError(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                Log.i(logTag, "onBodyError  = " + response);
                // Only msgBuilder is passed, so even a 202 error body reaches onError with a null
                // title.
                String code = parseTitleResponse(response, null, null, msgBuilder);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    jobCallback.onError(code, null, msgBuilder.toString());
                }
            }
        });
    }

    /**
     * job_id goes into the URL path and only amount is sent as a form field; other keys in the map
     * are not sent. Example: {job_id=42, amount=1000} posts amount=1000 to paymentUrl with 42
     * appended. A missing job_id is appended as the text null by string concatenation.
     */
    private void sendPayment(Map<String, String> params) {
        String jobId = params.get("job_id");
        String url = AppState.paymentUrl + jobId;
        Map<String, String> params2 = new HashMap<>();
        params2.put("amount", params.get("amount"));
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params2, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                paymentCallback.onError(null, null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                String code = parseDataResponse(response, builder, msgBuilder);
                if (code != null && code.equals("200")) {
                    // Defaults to empty text: if data is not a JSON object or lacks payment_token,
                    // onSuccess still fires, with an empty token.
                    String token = "";
                    try {
                        JSONObject mainObject = new JSONObject(builder.toString());
                        token = getJsonString(mainObject, "payment_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    paymentCallback.onSuccess(token);
                } else {
                    paymentCallback.onError(code, msgBuilder.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // The failure's text becomes the message, with a null code, matching the empty
                // case's null code.
                paymentCallback.onError(null, error.toString());
            }

            @Override
            public void onError(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                Log.i(logTag, "onBodyError  = " + response);
                String code = parseDataResponse(response, null, msgBuilder);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    paymentCallback.onError(code, msgBuilder.toString());
                }
            }
        });
    }

    /**
     * Builds the URL like sendPayment but from paymentTokenUrl, and forwards only payment_token; a
     * successful reply carries no data to the listener.
     */
    private void sendPaymentToken(Map<String, String> params) {
        String jobId = params.get("job_id");
        String url = AppState.paymentTokenUrl + jobId;
        Map<String, String> params2 = new HashMap<>();
        params2.put("payment_token", params.get("payment_token"));
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.submitForm(url, AppState.jobLists.authToken, params2, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                paymentTokenCallback.onError(null, null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                String code = parseDataOrError(response, builder, msgBuilder);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    paymentTokenCallback.onSuccess();
                } else {
                    paymentTokenCallback.onError(code, msgBuilder.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                paymentTokenCallback.onError(null, error.toString());
            }

            @Override
            public void onError(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                Log.i(logTag, "onBodyError  = " + response);
                String code = parseDataOrError(response, null, msgBuilder);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    paymentTokenCallback.onError(code, msgBuilder.toString());
                }
            }
        });
    }

    /**
     * When given, the file goes under the profile_img part; without one, null is passed for the
     * file map instead of an empty map. The params map supplies the other form fields through
     * sendForm, which, unlike submitForm, also takes files.
     */
    private void uploadFile(File file, Map<String, String> params) {
        String url = AppState.profileUrl;
        Map<String, File> files = new HashMap<>();
        if (file != null) {
            files.put("profile_img", file);
        } else {
            files = null;
        }
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.sendForm(url, AppState.jobLists.authToken, files, params, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                uploadCallback.onError(null, null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                // Only code and message matter here; builder stays empty for this parser.
                String code = parseMessageResponse(response, builder, msgBuilder);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    uploadCallback.onSuccess();
                } else {
                    uploadCallback.onError(code, msgBuilder.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                uploadCallback.onError(null, error.toString());
            }

            @Override
            public void onError(String response) {
                StringBuilder msgBuilder = new StringBuilder();
                Log.i(logTag, "onBodyError  = " + response);
                // Only msgBuilder is passed; the parser skips the null builder.
                String code = parseMessageResponse(response, null, msgBuilder);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    uploadCallback.onError(code, msgBuilder.toString());
                }
            }
        });
    }

    /**
     * Sends the Gson object to jsonUrl with putJson; results are "200" or the server message as
     * the code, with a null code on empty or failed replies.
     */
    private void postJson(com.google.gson.JsonObject json) {
        String url = AppState.jsonUrl;
        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.putJson(url, AppState.jobLists.authToken, json, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                jsonCallback.onError(null);
            }

            @Override
            public void onSuccess(String response) {
                String code = parseCodeFallback(response);
                Log.i(logTag, "onResponse  = " + code);
                if (code != null && code.equals("200")) {
                    jsonCallback.onSuccess();
                } else {
                    jsonCallback.onError(code);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                jsonCallback.onError(null);
            }

            @Override
            public void onError(String response) {
                Log.i(logTag, "onBodyError  = " + response);
                String code = parseCodeFallback(response);
                Log.i(logTag, "onBodyError  = " + code);
                if (code != null && !code.equals("200")) {
                    jsonCallback.onError(code);
                }
            }
        });
    }

    /**
     * Reads the same profile URL that uploadFile posts to, sending only the stored token.
     */
    private void fetchInfo() {
        String url = AppState.profileUrl;

        NetworkConnect networkConnect = new NetworkConnect();
        networkConnect.fetch(url, AppState.jobLists.authToken, new NetworkConnect.ResponseCallback() {

            @Override
            public void onEmpty() {
                infoCallback.onError(null, null);
            }

            @Override
            public void onSuccess(String response) {
                StringBuilder builder = new StringBuilder();
                StringBuilder msgBuilder = new StringBuilder();
                String code = parseListResponse(response, builder, msgBuilder);
                if (code != null && code.equals("200")) {
                    // builder holds the data elements' text joined together; a single element
                    // parses back to that object, while an empty array leaves builder empty,
                    // parsing throws, and onSuccess receives null.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(builder.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    infoCallback.onSuccess(json);
                } else {
                    infoCallback.onError(code, msgBuilder.toString());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                infoCallback.onError(null, error.toString());
            }

            @Override
            public void onError(String response) {
                StringBuilder msgBuilder = new StringBuilder();
                String code = parseListResponse(response, null, msgBuilder);
                // Unlike the other request methods, any non-null code is forwarded here, including
                // 200 in an error body.
                if (code != null) {
                    infoCallback.onError(code, msgBuilder.toString());
                }
            }
        });
    }

    // リスナー
    public interface LoginCallback {
        void onSuccess();
        /**
         * code is null for empty or failed replies, otherwise the server message or a JSON parse
         * error text.
         */
        void onError(String code);
    }

    public interface FbTokenCallback {
        void onSuccess();
        /**
         * Same meaning of code as LoginCallback.onError.
         */
        void onError(String code);
    }

    public interface UnregisterCallback {
        void onSuccess();
        /**
         * Same meaning of code as LoginCallback.onError.
         */
        void onError(String code);
    }

    public interface ParamsCallback {
        void onSuccess();
        /**
         * Same meaning of code as LoginCallback.onError.
         */
        void onError(String code);
    }

    public interface EmailResetCallback {
        void onSuccess();
        /**
         * Same meaning of code as LoginCallback.onError.
         */
        void onError(String code);
    }

    public interface InfoCallback {  // 取得
        /**
         * json may be null when the data section did not parse as a single object.
         */
        void onSuccess(JSONObject json);
        /**
         * code is the server's code, emptyText for a non-JSON body, or null on empty or failed
         * replies; msg is the server message, parse error text or failure text.
         */
        void onError(String code, String msg);
    }

    public interface JobCallback {  // 申請
        void onSuccess();
        /**
         * title is non-null only for a code 202 reply on the success path; code and msg follow
         * InfoCallback.onError.
         */
        void onError(String code, String title, String msg);
    }

    public interface PaymentCallback {
        /**
         * token may be empty text when the reply's data lacks payment_token.
         */
        void onSuccess(String token);
        void onError(String code, String msg);
    }

    public interface PaymentTokenCallback {
        /**
         * onSuccess carries nothing; onError follows InfoCallback.onError.
         */
        void onSuccess();
        void onError(String code, String msg);
    }

    public interface UploadCallback {  // 更新
        void onSuccess();
        /**
         * onSuccess carries nothing; onError follows InfoCallback.onError.
         */
        void onError(String code, String msg);
    }

    public interface JsonCallback {  // 更新
        void onSuccess();
        /**
         * Same meaning of code as LoginCallback.onError.
         */
        void onError(String code);
    }

    /**
     * The listener is stored before the thread starts, so the field is already set by the time any
     * NetworkConnect callback reads it.
     */
    public void submitLogin(String deviceId, String id, String password, LoginCallback listener) {  // リクエスト
        loginCallback = listener;

        // リクエスト
        startLogin(deviceId, id, password);
    }

    public void submitFbToken(String deviceId, String fb, FbTokenCallback listener) {  // リクエスト
        fbTokenCallback = listener;

        // リクエスト
        startFbToken(deviceId, fb);
    }

    public void submitUnregister(String deviceId, UnregisterCallback listener) {  // リクエスト
        unregisterCallback = listener;

        // リクエスト
        startUnregister(deviceId);
    }

    public void submitParams(Map<String, String> params, ParamsCallback listener) {  // リクエスト
        paramsCallback = listener;

        // リクエスト
        startPostParams(params);
    }

    public void submitEmailReset(String email, EmailResetCallback listener) {  // リクエスト
        emailResetCallback = listener;

        // リクエスト
        startEmailReset(email);
    }

    /**
     * params are sent unchanged; the listener may receive a title for code 202.
     */
    public void submitJob(Map<String, String> params, JobCallback listener) {  // リクエスト
        jobCallback = listener;

        // リクエスト
        startSendJob(params);
    }

    /**
     * sendPayment reads job_id and amount from params; other keys are ignored.
     */
    public void submitPayment(Map<String, String> params, PaymentCallback listener) {  // リクエスト
        paymentCallback = listener;

        // リクエスト
        startSendPayment(params);
    }

    /**
     * sendPaymentToken reads job_id and payment_token from params.
     */
    public void submitPaymentToken(Map<String, String> params, PaymentTokenCallback listener) {  // リクエスト
        paymentTokenCallback = listener;

        // リクエスト
        startPaymentToken(params);
    }

    /**
     * A null file is accepted, and only params are sent then.
     */
    public void submitFile(File file, Map<String, String> params, UploadCallback listener) {  // リクエスト
        uploadCallback = listener;

        // リクエスト
        startUploadFile(file, params);
    }

    public void submitJson(com.google.gson.JsonObject json, JsonCallback listener) {  // リクエスト
        jsonCallback = listener;

        // リクエスト
        startPostJson(json);
    }

    /**
     * Needs no input beyond the token already stored in AppState.
     */
    public void submitFetchInfo(InfoCallback listener) {  // リクエスト
        infoCallback = listener;

        // リクエスト
        startFetchInfo();
    }
}
