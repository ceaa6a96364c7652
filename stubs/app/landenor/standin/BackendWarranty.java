/*
 * Stands in for the maker's warranty server (part of BackendServer): the units it knows by serial
 * (the fifth character gives the kind: F indoor, C outdoor, A air purifier), their lookup, the
 * warranty activation of an indoor unit with its outdoor unit (by token, or by customer with the
 * place), and the warranty terms that the activation date gives.
 */
package app.landenor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static app.landenor.standin.BackendAccounts.Account;
import static app.landenor.standin.BackendAccounts.badJwt;
import static app.landenor.standin.BackendAccounts.badToken;
import static app.landenor.standin.BackendServer.Reply;
import static app.landenor.standin.BackendServer.Req;
import static app.landenor.standin.BackendServer.api;
import static app.landenor.standin.BackendServer.legacy;
import static app.landenor.standin.BackendServer.list;
import static app.landenor.standin.BackendServer.obj;

public class BackendWarranty {

    public static class WarrantyUnit {
        public final String serial, kind;
        public String productType = "Wall type", productModel, productName, productionDay, image = "",
                pair = "", activeDate = "", activeTime = "00:00:00", ownerId = "", latitude = "", longitude = "";

        WarrantyUnit(String serial, String kind) {
            this.serial = serial;
            this.kind = kind;
        }

        public boolean active() {
            return !activeDate.isEmpty();
        }
    }

    /** warranty_id, title, days, e-warranty days, category */
    static final String[][] TERMS = {{"1", "Parts", "365", "365", "parts"}, {"2", "Compressor", "1825", "1825", "compressor"}};

    private final BackendServer s;
    public final Map<String, WarrantyUnit> units = new LinkedHashMap<>();

    BackendWarranty(BackendServer s) {
        this.s = s;
        s.route("/warranty/warrantyHistory", this::lookup);
        s.route("/warranty/warrantyRequest", this::activate);
        s.route("/warranty/unitByLocation", this::activateAt);
        s.route("/warranty/unitInfo", r -> unitInfo(r, false));
        s.route("/warranty/customerUnit", r -> unitInfo(r, true));
    }

    /** Makes a unit known to the server; its kind comes from the serial's fifth character. */
    public WarrantyUnit addWarrantyUnit(String serial, String productModel, String productName, String productionDay) {
        char c = Character.toUpperCase(serial.charAt(4));
        String kind = c == 'F' ? "Indoor" : c == 'C' ? "Outdoor" : c == 'A' ? "Air Purifier" : null;
        if (kind == null) {
            throw new IllegalArgumentException("unknown unit kind in " + serial);
        }
        synchronized (s) {
            WarrantyUnit u = new WarrantyUnit(serial, kind);
            u.productModel = productModel;
            u.productName = productName;
            u.productionDay = productionDay;
            units.put(serial, u);
            return u;
        }
    }

    private static String after(String date, int days) throws Exception {
        if (date.isEmpty()) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(date));
        c.add(Calendar.DAY_OF_MONTH, days);
        return f.format(c.getTime());
    }

    /** The legacy server's form of a day after the activation: with the activation's time of day. */
    private static String stamp(WarrantyUnit u, int days) throws Exception {
        String day = after(u.activeDate, days);
        return day.isEmpty() ? "" : day + " " + u.activeTime;
    }

    /** null when fine, else the error message. */
    private String check(WarrantyUnit in, WarrantyUnit out, String inSerial, String outSerial) {
        if (in == null) {
            return "Serial number " + inSerial + " not found.";
        }
        if (in.kind.equals("Outdoor")) {
            return "Serial number " + inSerial + " is not an indoor unit.";
        }
        if (!outSerial.isEmpty() && (out == null || !out.kind.equals("Outdoor"))) {
            return "Serial number " + outSerial + " is not a known outdoor unit.";
        }
        if (out != null && in.active() && !in.pair.equals(out.serial)) {
            return "Serial number " + inSerial + " was activated with another outdoor unit.";
        }
        return null;
    }

    /** Activates the indoor unit (and its outdoor unit) once; later calls keep the first date. */
    private void activate(WarrantyUnit in, WarrantyUnit out, Account a, String latitude, String longitude) {
        String[] now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()).split(" ");
        for (WarrantyUnit u : new WarrantyUnit[]{in, out}) {
            if (u != null && !u.active()) {
                u.activeDate = now[0];
                u.activeTime = now[1];
                u.ownerId = a.id;
                u.latitude = latitude;
                u.longitude = longitude;
                u.pair = u == in ? (out == null ? "" : out.serial) : in.serial;
            }
        }
    }

    private JSONObject entry(WarrantyUnit u) throws Exception {
        JSONArray terms = new JSONArray();
        for (String[] t : TERMS) {
            int days = Integer.parseInt(t[2]), extra = Integer.parseInt(t[3]);
            terms.put(obj("warranty_id", t[0], "warranty_title", t[1], "warranty_days", t[2], "e_warranty_days", t[3],
                    "default_warranty", after(u.activeDate, days), "e_warranty", after(u.activeDate, days + extra),
                    "all_warranty_days", "" + (days + extra), "warranty_category", t[4]));
        }
        return obj("serial", u.serial, "unit", u.kind, "type", u.productType, "production_day", u.productionDay,
                "product_model", u.productModel, "product_name", u.productName, "active_status", u.active() ? "1" : "0",
                "active_date", u.activeDate, "warranty_info", terms);
    }

    /** The legacy server's unit object. */
    private JSONObject legacyUnit(WarrantyUnit u) throws Exception {
        return obj("unit", u.kind.equals("Outdoor") ? "outdoor" : "indoor", "type", u.productType,
                "model_name", u.productName, "model_no", u.productModel,
                "image", u.image.isEmpty() ? "" : s.baseUrl() + "/images/" + u.image,
                "default_warranty", "1 year", "e_warranty", u.active() ? "2 years" : "", "active_date", stamp(u, 0),
                "parts_warranty", stamp(u, 730), "comp_warranty", stamp(u, 3650),
                "latitude", u.latitude, "longitude", u.longitude, "iot", u.kind.equals("Outdoor") ? "0" : "1");
    }

    // ---------------------------------------------------------------- token API

    /** 200 with the unit's kind when not yet activated, 202 with both serials when it is. */
    private Reply lookup(Req r) {
        if (s.accounts.jwtUser(r) == null) {
            return badJwt();
        }
        WarrantyUnit u = units.get(r.p("serial"));
        if (u == null) {
            return api("400", "Serial number " + r.p("serial") + " not found.", null);
        }
        if (!u.active()) {
            return api("200", "Not activated", list(obj("serial", u.serial, "type", u.kind)));
        }
        boolean outdoor = u.kind.equals("Outdoor");
        return api("202", "Already activated", list(obj("indoor_serial", outdoor ? u.pair : u.serial,
                "outdoor_serial", outdoor ? u.serial : u.pair)));
    }

    private Reply activate(Req r) throws Exception {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        String inSerial = r.p("indoor_serial"), outSerial = r.p("outdoor_serial");
        WarrantyUnit in = units.get(inSerial), out = units.get(outSerial);
        String error = check(in, out, inSerial, outSerial);
        if (error != null) {
            return api("400", error, null);
        }
        activate(in, out, a, "", "");
        JSONArray data = list(entry(in));
        if (!in.pair.isEmpty() && units.containsKey(in.pair)) {
            data.put(entry(units.get(in.pair)));
        }
        return api("200", "Warranty activated", data);
    }

    // ---------------------------------------------------------------- legacy server (cus_id, cus_token)

    /** serial is "OUTDOOR|INDOOR" or an indoor serial alone; activates at the given place. */
    private Reply activateAt(Req r) throws Exception {
        Account a = s.accounts.legacyUser(r);
        if (a == null) {
            return badToken();
        }
        String[] parts = r.p("serial").split("\\|");
        String inSerial = parts[parts.length - 1], outSerial = parts.length > 1 ? parts[0] : "";
        WarrantyUnit in = units.get(inSerial), out = units.get(outSerial);
        String error = check(in, out, inSerial, outSerial);
        if (error != null) {
            return legacy(false, "NOT_FOUND", error, null);
        }
        activate(in, out, a, r.p("latitude"), r.p("longitude"));
        JSONObject data = obj(in.serial, legacyUnit(in));
        if (out != null) {
            data.put(out.serial, legacyUnit(out));
        }
        return legacy(true, "SUCCESS", "Warranty activated", data);
    }

    /** The unit, and with pair also the unit it was activated with, keyed by serial. */
    private Reply unitInfo(Req r, boolean pair) throws Exception {
        if (s.accounts.legacyUser(r) == null) {
            return badToken();
        }
        WarrantyUnit u = units.get(r.p("serial"));
        if (u == null) {
            return legacy(false, "NOT_FOUND", "Serial number " + r.p("serial") + " not found.", null);
        }
        JSONObject data = obj(u.serial, legacyUnit(u));
        if (pair && units.containsKey(u.pair)) {
            data.put(u.pair, legacyUnit(units.get(u.pair)));
        }
        return legacy(true, "SUCCESS", "Unit", data);
    }
}
