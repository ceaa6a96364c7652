/*
 * Stands in for the maker's account servers (part of BackendServer): accounts and logins on the
 * legacy server (cus_email / cus_token) and on the token API server (JWT), profile, password
 * change and reset, push tokens, the units of each account with their card list, each unit's
 * energy records and timer/schedule events, and the unit command relay.
 */
package app.landenor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static app.landenor.standin.BackendServer.Reply;
import static app.landenor.standin.BackendServer.Req;
import static app.landenor.standin.BackendServer.api;
import static app.landenor.standin.BackendServer.json;
import static app.landenor.standin.BackendServer.legacy;
import static app.landenor.standin.BackendServer.list;
import static app.landenor.standin.BackendServer.obj;

public class BackendAccounts {

    public static class Unit {
        /** The air_info fields: ip, name, serial, ssid, status, latitude, longitude, ind_conf, ver, iot. */
        public final Map<String, String> info = new LinkedHashMap<>();
        public String customFunction = "";
    }

    public static class Account {
        public final String id;
        public String email = "", password = "", token, fbId = "", fbToken = "";
        /** name, lastname, telephone, address, district, province, postal_code, latitude, longitude, profile, landenor_certification */
        public final Map<String, String> profile = new LinkedHashMap<>();
        public final Map<String, Unit> units = new LinkedHashMap<>();
        public final Set<String> pushTokens = new LinkedHashSet<>();
        public final Set<String> favouriteTechs = new LinkedHashSet<>();

        Account(String id) {
            this.id = id;
        }
    }

    static final String[] PROFILE = {"name", "lastname", "telephone", "address", "district", "province",
            "postal_code", "latitude", "longitude", "profile", "landenor_certification"};
    /** Form field of ManagementClient -> field of the event list. */
    static final String[][] EVENT = {{"air_timer", "time"}, {"utc_zone", "utc"}, {"latitude", "latitude"},
            {"longitude", "longitude"}, {"power_event", "power"}, {"energy_event", "energy"},
            {"set_temp_event", "set_temp"}, {"group_event", "group"}, {"enable_event", "enable"}, {"mgr_wd", "weekday"}};

    private final BackendServer s;
    /** Several ids may name one account (a Facebook sign-in merged into an existing account). */
    private final Map<String, Account> byId = new HashMap<>();
    private final List<Account> all = new ArrayList<>();
    /** serial -> mgr_id -> event fields; serial -> day (yyyy-MM-dd) -> {bill, hour} */
    public final Map<String, Map<String, Map<String, String>>> events = new HashMap<>();
    public final Map<String, TreeMap<String, double[]>> energy = new HashMap<>();
    private int nextId = 1, nextEvent = 1;

    BackendAccounts(BackendServer s) {
        this.s = s;
        s.route("/legacy/login", this::legacyLogin);
        s.route("/legacy/account", this::legacyRegister);
        s.route("/legacy/addAir", this::addAir);
        s.route("/legacy/deleteAir", this::deleteAir);
        s.route("/legacy/dailyEnergy", r -> energy(r, false));
        s.route("/legacy/monthlyEnergy", r -> energy(r, true));
        s.route("/legacy/customFunction", this::customFunction);
        s.route("/legacy/api", this::events);
        s.route("/legacy/getTimer", this::events);
        s.route("/push/register", this::registerPush);
        s.routeUnlocked("/relay/command", this::relay);
        s.route("/api/login", this::apiLogin);
        s.route("/api/fbToken", this::fbToken);
        s.route("/api/unregister", this::unregister);
        s.route("/api/params", this::signUp);
        s.route("/api/emailReset", this::emailReset);
        s.route("/api/profile", this::profile);
        s.route("/api/json", this::changePassword);
    }

    // ---------------------------------------------------------------- for tests and the other areas

    public Account account(String email) {
        synchronized (s) {
            for (Account a : all) {
                if (a.email.equalsIgnoreCase(email.trim())) {
                    return a;
                }
            }
            return null;
        }
    }

    Account byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Adds to a unit's energy record of one day (yyyy-MM-dd). */
    public void addEnergy(String serial, String day, double bill, double hour) {
        synchronized (s) {
            double[] rec = energy.computeIfAbsent(serial, k -> new TreeMap<>()).computeIfAbsent(day, k -> new double[2]);
            rec[0] += bill;
            rec[1] += hour;
        }
    }

    /** The account of the request's JWT, or null. */
    Account jwtUser(Req r) {
        return r.token == null ? null : byId(s.jwtSubject(r.token));
    }

    /** The account of cus_token, which must also match cus_email or cus_id when they are sent. */
    Account legacyUser(Req r) {
        String token = r.p("cus_token");
        for (Account a : all) {
            if (!token.isEmpty() && a.token.equals(token)
                    && (!r.params.containsKey("cus_email") || a.email.equalsIgnoreCase(r.p("cus_email")))
                    && (!r.params.containsKey("cus_id") || byId(r.p("cus_id")) == a)) {
                return a;
            }
        }
        return null;
    }

    static Reply badToken() {
        return legacy(false, "INVALID_TOKEN", "Invalid email or token.", null);
    }

    static Reply badJwt() {
        return api("405", "Invalid or expired token.", null);
    }

    private Account create(String email) {
        Account a = new Account(String.valueOf(nextId++));
        a.email = email;
        a.token = s.randomHex(16);
        for (String k : PROFILE) {
            a.profile.put(k, "");
        }
        byId.put(a.id, a);
        all.add(a);
        return a;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private JSONObject user(Account a, boolean withUnits) {
        JSONObject o = obj("cus_id", a.id, "cus_email", a.email, "cus_name", a.profile.get("name"),
                "cus_lastname", a.profile.get("lastname"), "cus_telephone", a.profile.get("telephone"),
                "cus_token", a.token, "cus_fb_token", a.fbToken, "cus_fb_id", a.fbId);
        return withUnits ? merge(o, "air_info", airInfo(a)) : o;
    }

    private static JSONObject merge(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray airInfo(Account a) {
        JSONArray list = new JSONArray();
        for (Unit u : a.units.values()) {
            list.put(new JSONObject(u.info));
        }
        return list;
    }

    // ---------------------------------------------------------------- legacy account server

    private Reply legacyLogin(Req r) {
        String email = r.p("cus_email");
        if (r.params.containsKey("cus_fb_id")) {
            Account a = null;
            for (Account x : all) {
                if (!r.p("cus_fb_id").isEmpty() && x.fbId.equals(r.p("cus_fb_id"))) {
                    a = x;
                }
            }
            if (a == null) {
                return legacy(false, "USER_NOT_EXISTS", "Please register account.", null);
            }
            link(a, r.p("cus_fb_token"));
            return legacy(true, "LOGIN_SUCCESS", "Login success", user(a, true));
        }
        if (email.isEmpty()) {
            return legacy(false, "MISSING_EMAIL", "Email is required.", null);
        }
        if (r.p("cus_password").isEmpty()) {
            return legacy(false, "MISSING_PASSWORD", "Password is required.", null);
        }
        Account a = account(email);
        if (a == null) {
            return legacy(false, "USER_NOT_EXISTS", "No account with this email.", null);
        }
        if (a.password.isEmpty() || !a.password.equals(r.p("cus_password"))) {
            return legacy(false, "LOGIN_FAILED", "Wrong email or password.", null);
        }
        return legacy(true, "LOGIN_SUCCESS", "Login success", user(a, true));
    }

    /**
     * Gives the account this Facebook token. An account that the token API made for the token
     * (it has no email yet) becomes this one: its ids name this account from now on.
     */
    private void link(Account a, String fbToken) {
        for (Account x : new ArrayList<>(all)) {
            if (x != a && x.email.isEmpty() && !fbToken.isEmpty() && x.fbToken.equals(fbToken)) {
                all.remove(x);
                a.pushTokens.addAll(x.pushTokens);
                for (Map.Entry<String, Account> e : byId.entrySet()) {
                    if (e.getValue() == x) {
                        e.setValue(a);
                    }
                }
            }
        }
        a.fbToken = fbToken;
    }

    /** Registers an account by password, or by Facebook id and token (linking it to the account of that token or email). */
    private Reply legacyRegister(Req r) {
        String email = r.p("cus_email");
        if (email.isEmpty()) {
            return legacy(false, "MISSING_EMAIL", "Email is required.", null);
        }
        if (!validEmail(email)) {
            return legacy(false, "INVALID_EMAIL", "Email is not valid.", null);
        }
        Account a = account(email);
        if (r.params.containsKey("cus_fb_id")) {
            String fbToken = r.p("cus_fb_token");
            for (Account x : all) {
                if (a == null && x.email.isEmpty() && !fbToken.isEmpty() && x.fbToken.equals(fbToken)) {
                    a = x;
                    a.email = email;
                }
            }
            if (a == null) {
                a = create(email);
            }
            link(a, fbToken);
            a.fbId = r.p("cus_fb_id");
        } else {
            String password = r.p("cus_password");
            if (password.isEmpty()) {
                return legacy(false, "MISSING_PASSWORD", "Password is required.", null);
            }
            if (a != null && !a.password.equals(password)) {
                return legacy(false, "REGISTRATION_FAILED", "This email is already registered.", null);
            }
            if (a == null) {
                a = create(email);
                a.password = password;
            }
        }
        return legacy(true, "SUCCESS", "Registered", user(a, false));
    }

    private Reply addAir(Req r) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        String serial = r.p("air_serial");
        if (serial.isEmpty()) {
            return legacy(false, "MISSING_SERIAL", "Serial is required.", null);
        }
        Unit u = a.units.get(serial);
        if (u == null) {
            u = new Unit();
            for (String k : new String[]{"ip", "name", "serial", "ssid", "status", "latitude", "longitude", "ind_conf", "ver"}) {
                u.info.put(k, "");
            }
            u.info.put("iot", "1");
            a.units.put(serial, u);
        }
        u.info.put("serial", serial);
        u.info.put("name", r.p("air_name"));
        u.info.put("status", "Online");
        return legacy(true, "ADD_AIR_SUCCESS", "Unit added", obj("air_info", airInfo(a)));
    }

    private Reply deleteAir(Req r) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        if (a.units.remove(r.p("air_serial")) == null) {
            return legacy(false, "AIR_NOT_FOUND", "This unit is not on the account.", null);
        }
        return legacy(true, "AIR_DEL_SUCCESS", "Unit deleted", obj("air_info", airInfo(a)));
    }

    private Reply energy(Req r, boolean monthly) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        String serial = r.p("air_serial");
        if (!a.units.containsKey(serial)) {
            return legacy(false, "AIR_NOT_FOUND", "This unit is not on the account.", null);
        }
        TreeMap<String, double[]> sums = new TreeMap<>();
        TreeMap<String, double[]> days = energy.get(serial);
        if (days != null) {
            for (Map.Entry<String, double[]> e : days.entrySet()) {
                double[] sum = sums.computeIfAbsent(monthly ? e.getKey().substring(0, 7) : e.getKey(), k -> new double[2]);
                sum[0] += e.getValue()[0];
                sum[1] += e.getValue()[1];
            }
        }
        JSONObject records = new JSONObject();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            merge(records, e.getKey(), obj("bill", String.format(Locale.US, "%.2f", e.getValue()[0]),
                    "hour", String.format(Locale.US, "%.2f", e.getValue()[1])));
        }
        return legacy(true, "SUCCESS", "Energy", obj("serial", serial, "unit", "kWh", "currency", "THB", "energy", records));
    }

    private Reply customFunction(Req r) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        Unit u = a.units.get(r.p("air_serial"));
        if (u == null) {
            return legacy(false, "AIR_NOT_FOUND", "This unit is not on the account.", null);
        }
        if (!r.p("cus_function").isEmpty()) {
            u.customFunction = r.p("cus_function");
        }
        return legacy(true, "SUCCESS", "Custom function", obj("air_serial", r.p("air_serial"), "cus_function", u.customFunction));
    }

    /** Timer and schedule events: mgr_delete 0 saves (new id when none), 1 deletes, absent lists. */
    private Reply events(Req r) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        String serial = r.p("air_serial"), id = r.p("mgr_id"), message = "Events";
        if (!a.units.containsKey(serial)) {
            return legacy(false, "AIR_NOT_FOUND", "This unit is not on the account.", null);
        }
        Map<String, Map<String, String>> unitEvents = events.computeIfAbsent(serial, k -> new LinkedHashMap<>());
        if (r.p("mgr_delete").equals("1")) {
            if (unitEvents.remove(id) == null) {
                return legacy(false, "MGR_EVENT_NOT_FOUND", "No such event.", null);
            }
            message = "Event deleted";
        } else if (r.p("mgr_delete").equals("0")) {
            if (id.isEmpty() || id.equals("null")) {
                id = String.valueOf(nextEvent++);
            }
            Map<String, String> e = new LinkedHashMap<>();
            e.put("mgr_id", id);
            for (String[] f : EVENT) {
                e.put(f[1], r.p(f[0]).isEmpty() || r.p(f[0]).equals("null") ? "-" : r.p(f[0]));
            }
            unitEvents.put(id, e);
            message = "Event saved";
        }
        JSONArray list = new JSONArray();
        for (Map<String, String> e : unitEvents.values()) {
            list.put(new JSONObject(e));
        }
        return json(200, obj("status", "200", "code", "MGR_EVENT_SUCCESS", "message", message, "mgr_id", id, "event", list));
    }

    private Reply registerPush(Req r) {
        Account a = legacyUser(r);
        if (a == null) {
            return badToken();
        }
        if (r.p("device_token").isEmpty()) {
            return legacy(false, "MISSING_TOKEN", "Device token is required.", null);
        }
        a.pushTokens.add(r.p("device_token"));
        return legacy(true, "SUCCESS", "Device registered", null);
    }

    /** Hands a command to the unit stand-in and answers the unit's state; waits outside the server lock. */
    private Reply relay(Req r) {
        String serial = r.p("air_serial");
        synchronized (s) {
            Account a = legacyUser(r);
            if (a == null) {
                return badToken();
            }
            if (!a.units.containsKey(serial)) {
                return legacy(false, "AIR_NOT_FOUND", "This unit is not on the account.", null);
            }
        }
        BackendServer.UnitRelay relay = s.unitRelay;
        Map<String, String> state = relay == null ? null : relay.command(serial, r.p("air_command"));
        if (state == null) {
            return legacy(false, "CMD_FAILED", "The unit does not answer.", null);
        }
        return legacy(true, "CMD_SUCCESS", "Command sent", obj("air_serial", serial, "indoor", state.get("indoor"),
                "outdoor", state.get("outdoor"), "energy", state.get("energy")));
    }

    // ---------------------------------------------------------------- token API server

    private Reply signedIn(Account a, String deviceId) throws Exception {
        if (!deviceId.isEmpty()) {
            a.pushTokens.add(deviceId);
        }
        return api("200", "Login success", list(obj("auth_token", s.issueJwt(a.id))));
    }

    private Reply apiLogin(Req r) throws Exception {
        if (r.p("email").isEmpty() || r.p("password").isEmpty()) {
            return api("400", "Email and password are required.", null);
        }
        Account a = account(r.p("email"));
        if (a == null || a.password.isEmpty() || !a.password.equals(r.p("password"))) {
            return api("401", "Invalid email or password.", null);
        }
        return signedIn(a, r.p("device_id"));
    }

    /** A Facebook token names the account it was linked to; a new one gets an account that the legacy register completes. */
    private Reply fbToken(Req r) throws Exception {
        String token = r.p("fb_token");
        if (token.isEmpty()) {
            return api("400", "Facebook token is required.", null);
        }
        Account a = null;
        for (Account x : all) {
            if (x.fbToken.equals(token)) {
                a = x;
            }
        }
        if (a == null) {
            a = create("");
            a.fbToken = token;
        }
        return signedIn(a, r.p("device_id"));
    }

    private Reply unregister(Req r) {
        Account a = jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        a.pushTokens.remove(r.p("device_id"));
        return api("200", "Device unregistered", null);
    }

    private Reply signUp(Req r) throws Exception {
        String email = r.p("email");
        if (email.isEmpty() || r.p("password").isEmpty()) {
            return api("400", "Email and password are required.", null);
        }
        if (!validEmail(email)) {
            return api("400", "Email is not valid.", null);
        }
        Account a = account(email);
        // An old customer (legacy account, same password) completes the profile of that account.
        if (a != null && !(r.p("old_cus").equals("true") && a.password.equals(r.p("password")))) {
            return api("400", "This email is already registered.", null);
        }
        if (a == null) {
            a = create(email);
            a.password = r.p("password");
        }
        a.profile.put("name", r.p("name"));
        a.profile.put("lastname", r.p("lastname"));
        a.profile.put("telephone", r.p("telephone"));
        return signedIn(a, r.p("device_id"));
    }

    /** Sets a new password and mails it. */
    private Reply emailReset(Req r) {
        Account a = r.p("email").isEmpty() ? null : account(r.p("email"));
        if (a == null) {
            return api("404", "No account with this email.", null);
        }
        a.password = s.randomHex(4);
        s.mails.add(new BackendServer.Mail(a.email, "Password reset", "Your new password is " + a.password));
        return api("200", "A new password was sent to " + a.email, null);
    }

    /** GET reads the profile; POST/PUT writes the fields sent and the profile_img file. */
    private Reply profile(Req r) {
        Account a = jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        if (!r.method.equals("GET")) {
            if (r.params.containsKey("tel")) {
                a.profile.put("telephone", r.p("tel"));
            }
            for (String k : PROFILE) {
                if (r.params.containsKey(k) && !k.equals("profile")) {
                    a.profile.put(k, r.p(k));
                }
            }
            byte[] img = r.files.get("profile_img");
            if (img != null) {
                a.profile.put("profile", s.storeImage("profile" + a.id, r.fileNames.get("profile_img"), img));
            }
            return api("200", "Profile updated", null);
        }
        JSONObject o = obj("cus_id", a.id, "email", a.email);
        for (Map.Entry<String, String> e : a.profile.entrySet()) {
            merge(o, e.getKey(), e.getValue());
        }
        return api("200", "Profile", list(o));
    }

    private Reply changePassword(Req r) {
        Account a = jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        if (r.p("cus_password").isEmpty()) {
            return api("400", "Password is required.", null);
        }
        a.password = r.p("cus_password");
        return api("200", "Password changed", null);
    }
}
