/*
 * Wraps HttpURLConnection for blocking requests: post writes the form built by encodeForm and
 * reads the answer with readBody, get only reads, and postForm and request simply call post. Any
 * exception is printed and turned into "", so callers cannot tell a failed connection from an
 * empty body. encodeForm and readBody have package access, and NetworkConnect reuses them. Each
 * call can block for up to 10 seconds to connect and 20 seconds to read.
 */
package app.landenor.libs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls. post, postForm and request send the parameters as an url-encoded form, get
 * fetches a page; each returns the reply body (also of an error status); a failed connection gives "".
 */
public class HttpClient {

    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(encodeForm(params).getBytes("UTF-8"));
            out.close();
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static String postForm(String url, Map<String, String> params) {
        return post(url, params);
    }

    public static String request(String url, Map<String, String> params) {
        return post(url, params);
    }

    static String encodeForm(Map<String, String> params) throws java.io.UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined with '&' in the map's iteration order. A null map gives "", and
                // a null value is sent as an empty one; for example, {a=1, b=null} gives "a=1&b=".
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    static String readBody(HttpURLConnection conn) throws java.io.IOException {
        // Codes of 400 and above are read from the error stream, so their body is returned too. A
        // missing error stream gives "".
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
        in.close();
        return body.toString("UTF-8");
    }
}
