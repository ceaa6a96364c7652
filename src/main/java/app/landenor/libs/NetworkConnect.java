/*
 * Runs HTTP requests off the main thread and reports the results on it. fetch, submitForm,
 * sendForm, putJson and postJson each build a method, a content type and a body and hand them to
 * start. start opens the connection on a new thread, adds the Bearer header when a token is given,
 * writes the body, and posts the callback through one Handler on the main looper. Errors while
 * building a body, and any exception inside start, reach the callback through deliverFailure, so
 * every request ends in one callback. The multipart body, files included, is built in memory
 * before it is sent.
 */
package app.landenor.libs;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Asynchronous calls of the token, service and warranty servers. Each request runs on its own
 * thread; the token goes in the "Authorization: Bearer" header, and the callback is delivered on
 * the main looper: onSuccess for a 2xx reply with a body, onEmpty for a 2xx reply without one,
 * onError with the body of any other status, onFailure when no reply came.
 */
public class NetworkConnect {

    /**
     * These methods run on the main thread; start chooses which one from the status code and the
     * body length.
     */
    public interface ResponseCallback {
        void onEmpty();

        void onSuccess(String response);

        void onFailure(Throwable error);

        void onError(String response);
    }

    private static final String BOUNDARY = "----LandenorFormBoundary";
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread posts them,
     * including deliverFailure called from the request thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkConnect() {
    }

    public void fetch(String url, String token, ResponseCallback callback) {
        start("GET", url, token, null, null, callback);
    }

    public void submitForm(String url, String token, Map<String, String> params, ResponseCallback callback) {
        try {
            start("POST", url, token, "application/x-www-form-urlencoded; charset=UTF-8",
                    HttpClient.encodeForm(params).getBytes("UTF-8"), callback);
        } catch (java.io.UnsupportedEncodingException e) {
            deliverFailure(callback, e);
        }
    }

    public void sendForm(String url, String token, Map<String, File> files, Map<String, String> params, ResponseCallback callback) {
        try {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            // Text fields come first, each as its own part; a null value is sent as an empty one.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue())
                            + "\r\n").getBytes("UTF-8"));
                }
            }
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    // Each file is copied whole into the body in 4096-byte reads. A missing or
                    // unreadable file throws and ends in onFailure before any request is made.
                    InputStream in = new FileInputStream(entry.getValue());
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
                    in.close();
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing boundary, with its trailing "--", ends the multipart body after all
            // parts.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            start("POST", url, token, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), callback);
        } catch (java.io.IOException e) {
            deliverFailure(callback, e);
        }
    }

    public void putJson(String url, String token, JsonObject json, ResponseCallback callback) {
        sendJson("PUT", url, token, json, callback);
    }

    public void postJson(String url, String token, JsonObject json, ResponseCallback callback) {
        sendJson("POST", url, token, json, callback);
    }

    private void sendJson(String method, String url, String token, JsonObject json, ResponseCallback callback) {
        try {
            // A null object is sent as the empty JSON object "{}".
            byte[] body = (json == null ? "{}" : json.toString()).getBytes("UTF-8");
            start(method, url, token, "application/json; charset=UTF-8", body, callback);
        } catch (java.io.UnsupportedEncodingException e) {
            deliverFailure(callback, e);
        }
    }

    private void start(final String method, final String url, final String token, final String contentType,
                       final byte[] body, final ResponseCallback callback) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod(method);
                    // A null or empty token sends no Authorization header, so calls without a
                    // token use the same path.
                    if (token != null && token.length() > 0) {
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    // Only requests with a body switch to output and set Content-Type. fetch
                    // passes null and sends a bare GET.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", contentType);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // The status is read before the body, and readBody takes the error stream for
                    // codes of 400 and above.
                    final int status = conn.getResponseCode();
                    final String response = HttpClient.readBody(conn);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The status decides first: 204 with no body gives onEmpty, 200 with
                            // text gives onSuccess, and any 3xx or 4xx gives onError with whatever
                            // body was read, possibly "".
                            if (status < 200 || status >= 300) {
                                callback.onError(response);
                            } else if (response.length() == 0) {
                                callback.onEmpty();
                            } else {
                                callback.onSuccess(response);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Connection failures, timeouts and read errors land here and are delivered as
                    // onFailure.
                    deliverFailure(callback, e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }.start();
    }

    private void deliverFailure(final ResponseCallback callback, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
