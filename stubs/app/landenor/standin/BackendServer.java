/*
 * Stands in for the maker's servers: the legacy account server (accounts, units, energy, timers and
 * schedules, push tokens, the unit command relay), the token API server (logins with JWT tokens,
 * profile, payment tokens, version check), the service-booking server and the warranty server.
 * One in-memory HTTP server (the JDK's com.sun.net.httpserver) on the loopback host of the address
 * setting (system properties landenor.host / landenor.http.port); it does the work from its input.
 */
package app.landenor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    /** The unit stand-in plugs in here: it runs a relayed command and answers the unit's state. */
    public interface UnitRelay {
        /** Returns hex strings under "indoor", "outdoor" and "energy", or null when the unit does not answer. */
        Map<String, String> command(String serial, String command);
    }

    /** Delivers a push message to the app (the push stand-in plugs in here). */
    public interface PushSink {
        void deliver(Push push);
    }

    public static class Push {
        public final String to, title, body;
        public final Map<String, String> data;

        Push(String to, String title, String body, Map<String, String> data) {
            this.to = to;
            this.title = title;
            this.body = body;
            this.data = data;
        }
    }

    public static class Mail {
        public final String to, subject, text;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    static class Req {
        String method, path, id = "", token, body = "";
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static class Reply {
        final int http;
        final String type;
        final byte[] bytes;

        Reply(int http, String type, byte[] bytes) {
            this.http = http;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> unlocked = new HashSet<>();
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();

    // Each area registers its routes when made, so these come after the fields above.
    public final BackendAccounts accounts = new BackendAccounts(this);
    public final BackendService service = new BackendService(this);
    public final BackendWarranty warranty = new BackendWarranty(this);
    public final List<Push> pushes = Collections.synchronizedList(new ArrayList<Push>());
    public final List<Mail> mails = Collections.synchronizedList(new ArrayList<Mail>());
    public final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<String, byte[]>());
    public final List<String> ssids = Collections.synchronizedList(new ArrayList<String>());
    public volatile String latestVersion = "1.0.0";
    public volatile UnitRelay unitRelay;
    public volatile PushSink pushSink;

    private HttpServer http;
    private ExecutorService executor;
    private String host;

    public BackendServer() {
        random.nextBytes(secret);
        route("/api/job", r -> checkVersion(r));
        route("/api/ssidList", r -> {
            synchronized (ssids) {
                return json(200, obj("networks", new JSONArray(ssids)));
            }
        });
        route("/application/controllers/v1/", this::image);
        route("/images/", this::image);
    }

    public static void main(String[] args) throws IOException {
        int port = new BackendServer().start();
        System.out.println("Backend stand-in on " + System.getProperty("landenor.host", "127.0.0.1") + ":" + port);
    }

    /** Starts on the port of the address setting. */
    public int start() throws IOException {
        return start(Integer.parseInt(System.getProperty("landenor.http.port", "8080")));
    }

    /** Starts on the given port (0 for any free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        host = System.getProperty("landenor.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** http://host:port of this server, for the URLs it hands out. */
    public String baseUrl() {
        return "http://" + host + ":" + (http == null ? 0 : http.getAddress().getPort());
    }

    // ---------------------------------------------------------------- routing

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** A route whose handler takes the lock itself (it waits on the unit). */
    void routeUnlocked(String path, Handler h) {
        routes.put(path, h);
        unlocked.add(path);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply rep;
        try {
            Req r = parse(ex);
            String key = find(r);
            if (key == null) {
                rep = api("404", "No such endpoint: " + r.path, null);
            } else if (unlocked.contains(key)) {
                rep = routes.get(key).handle(r);
            } else {
                synchronized (this) {
                    rep = routes.get(key).handle(r);
                }
            }
        } catch (Exception e) {
            rep = api("500", String.valueOf(e), null);
        }
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.http, rep.bytes.length == 0 ? -1 : rep.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(rep.bytes);
        }
    }

    /** The longest route that the path starts with; what follows it (an id) goes to r.id. */
    private String find(Req r) {
        String best = null;
        for (String k : routes.keySet()) {
            if (!r.path.startsWith(k) || (best != null && best.length() >= k.length())) {
                continue;
            }
            String rest = r.path.substring(k.length());
            if (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
            if (rest.isEmpty() || k.endsWith("/") || rest.matches("[0-9][^/]*")) {
                best = k;
                r.id = rest;
            }
        }
        return best;
    }

    private static Req parse(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        form(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                multipart(body, m.group(1), r);
            }
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            if (r.body.trim().startsWith("{")) {
                JSONObject o = new JSONObject(r.body);
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!o.isNull(k)) {
                        r.params.put(k, o.getString(k));
                    }
                }
            } else {
                form(r.body, r.params);
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            auth = ex.getRequestHeaders().getFirst("token");
        }
        if (auth == null) {
            auth = r.params.get("token");
        }
        if (auth != null) {
            r.token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth.trim();
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void multipart(byte[] b, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(b, delim, start);
            int he = indexOf(b, headEnd, start);
            if (next < 0 || he < 0 || he > next) {
                break;
            }
            String head = new String(b, start, he - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name != null && file != null) {
                r.files.put(name, data);
                r.fileNames.put(name, file);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- replies

    static Reply json(int http, Object o) {
        return new Reply(http, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Legacy server reply: {status, code, message, data}; HTTP 200 whatever the outcome. */
    static Reply legacy(boolean ok, String code, String message, Object data) {
        return json(200, obj("status", ok ? "200" : "400", "code", code, "message", message, "data", data));
    }

    /** API reply: {status, code, message, data}; the code is also the HTTP status; data defaults to []. */
    static Reply api(String code, String message, Object data) {
        return json(Integer.parseInt(code), obj("status", code, "code", code, "message", message,
                "data", data == null ? new JSONArray() : data));
    }

    /** A JSON object of key, value pairs; null values are left out. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.putOpt((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray list(JSONObject... items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- tokens

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private byte[] sign(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A signed three-part JWT whose sub is the user id, valid for 30 days. */
    String issueJwt(String userId) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = obj("sub", userId, "iat", now, "exp", now + 30L * 86400);
        String part = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return part + "." + b64(sign(part));
    }

    /** The sub of a valid, unexpired token of this server, else null. */
    String jwtSubject(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]), sign(parts[0] + "." + parts[1]))) {
                return null;
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return payload.getLong("exp") * 1000 < System.currentTimeMillis() ? null : payload.getString("sub");
        } catch (Exception e) {
            return null;
        }
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- pushes, version, images

    /** Records a push and hands it to the push sink; called outside the server lock. */
    void push(List<Push> out) {
        for (Push p : out) {
            pushes.add(p);
            PushSink sink = pushSink;
            if (sink != null) {
                sink.deliver(p);
            }
        }
    }

    private Reply checkVersion(Req r) {
        String version = r.p("version");
        if (compareVersions(version, latestVersion) >= 0) {
            return api("200", "Up to date", null);
        }
        return json(202, obj("status", "202", "code", "202", "title", "Update available",
                "message", "Version " + latestVersion + " of the app is available.", "data", new JSONArray()));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Stores an uploaded image under a new name and returns the name. */
    String storeImage(String prefix, String fileName, byte[] data) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".png";
        String name = prefix + "_" + randomHex(4) + ext;
        images.put(name, data);
        return name;
    }

    private Reply image(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        byte[] data = images.get(name);
        if (data == null) {
            data = images.get(name + ".png");
        }
        if (data == null) {
            return api("404", "No such image: " + name, null);
        }
        return new Reply(200, name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "image/png", data);
    }
}
