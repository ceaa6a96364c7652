/*
 * Stands in for the maker's service-booking server (part of BackendServer): service types,
 * problems and prices, technicians, job requests with their cost lists and problem images, job
 * status changes (pushed to the customer's devices), appointments and history, cancel, rating,
 * favourite technicians, status history, technician profiles, and the job's payment token.
 */
package app.landenor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static app.landenor.standin.BackendAccounts.Account;
import static app.landenor.standin.BackendAccounts.badJwt;
import static app.landenor.standin.BackendServer.Reply;
import static app.landenor.standin.BackendServer.Req;
import static app.landenor.standin.BackendServer.api;
import static app.landenor.standin.BackendServer.list;
import static app.landenor.standin.BackendServer.obj;

public class BackendService {

    public static class Technician {
        public final String id;
        public String name, lastname, telephone, email = "", image = "", address = "", district = "", province = "",
                postalCode = "", latitude = "", longitude = "", certification = "", approvalDate = "", expiryDate = "",
                verify = "true";
        public boolean online = true;
        public double ratingSum;
        public int ratingCount;

        Technician(String id) {
            this.id = id;
        }
    }

    public static class Job {
        public final String id;
        public final Account customer;
        public String type, serial, symptom, appointment, telephone, latitude, longitude, techId = "",
                status = "1", paymentStatus = "0", paymentToken = "", rating = "", radius = "20", problemImages = "";
        public double cost;
        /** {item, cost, unit} rows of the cost list. */
        public JSONArray costItems = new JSONArray();
        /** {name_en, name_th, update_datetime_en, update_datetime_th} */
        public final List<JSONObject> history = new ArrayList<>();

        Job(String id, Account customer) {
            this.id = id;
            this.customer = customer;
        }
    }

    static final String[][] STATUS = {{"1", "Waiting for a technician", "รอช่างรับงาน"},
            {"2", "Technicians notified", "แจ้งช่างแล้ว"}, {"3", "Accepted", "ช่างรับงานแล้ว"},
            {"4", "Completed", "เสร็จสิ้น"}, {"5", "Cancelled", "ยกเลิก"}, {"6", "No technician", "ไม่มีช่างรับงาน"},
            {"9", "Awaiting payment", "รอชำระเงิน"}};
    /** type_code, job type, name_en, name_th */
    static final String[][] TYPES = {{"1", "cleaning", "Cleaning", "ล้างแอร์"}, {"2", "repair", "Repair", "ซ่อมแอร์"},
            {"3", "repair", "Repair and cleaning", "ซ่อมและล้างแอร์"}};
    static final String[][] PROBLEMS = {{"Not cooling", "ไม่เย็น"}, {"Water leaking", "น้ำหยด"}, {"Noisy", "มีเสียงดัง"},
            {"Bad smell", "มีกลิ่นเหม็น"}, {"Does not turn on", "เปิดไม่ติด"}, {"Remote not working", "รีโมทใช้ไม่ได้"}};
    static final String[][] SERVICES = {{"1", "Standard cleaning", "ล้างแอร์ธรรมดา"}, {"2", "Deep cleaning", "ล้างแอร์ใหญ่"}};
    static final String[] THAI_MONTHS = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.",
            "ต.ค.", "พ.ย.", "ธ.ค."};

    private final BackendServer s;
    public final Map<String, Technician> technicians = new LinkedHashMap<>();
    public final Map<String, Job> jobs = new LinkedHashMap<>();
    private int nextTech = 1, nextJob = 1001;

    BackendService(BackendServer s) {
        this.s = s;
        s.route("/service/techCount", r -> {
            int online = 0;
            for (Technician t : technicians.values()) {
                online += t.online ? 1 : 0;
            }
            return api("200", "Technicians", list(obj("total", "" + technicians.size(), "online", "" + online)));
        });
        s.route("/service/serviceTypes", r -> {
            JSONArray a = new JSONArray();
            for (String[] t : TYPES) {
                a.put(obj("name_en", t[2], "name_th", t[3], "type_code", t[0]));
            }
            return api("200", "Service types", a);
        });
        s.route("/service/serviceNames", r -> {
            JSONArray a = new JSONArray();
            for (String[] p : PROBLEMS) {
                a.put(obj("name_en", p[0], "name_th", p[1]));
            }
            return api("200", "Problems", a);
        });
        s.route("/service/serviceCosts", this::prices);
        s.route("/service/technician", this::favourites);
        s.route("/service/techProfile", this::techProfile);
        s.route("/service/jobRequest", this::jobRequest);
        s.route("/service/jobSubmit", this::costList);
        s.route("/service/jobNotify", this::notifyTechnicians);
        s.route("/service/cancelJob", r -> cancel(r, "5", "1", "2"));
        s.route("/service/cancelAppointment", r -> cancel(r, "5", "1", "2", "3"));
        s.route("/service/action", r -> {
            Reply rep = cancel(r, "6", "1", "2");
            if (rep.http == 200) {
                s.mails.add(new BackendServer.Mail("operator", "No technician for job " + r.id, "Job " + r.id + " found no technician."));
            }
            return rep;
        });
        s.route("/service/jobs", r -> bookings(r, "4", "5", "6", "9"));
        s.route("/service/appointments", r -> bookings(r, "1", "2", "3"));
        s.route("/service/jobDetail", this::jobDetail);
        s.route("/service/statusHistory", r -> {
            Job j = ownJob(r);
            return j == null ? noJob(r) : api("200", "Status history", new JSONArray(j.history));
        });
        s.route("/service/status", this::rate);
        s.route("/api/payment", this::payment);
        s.route("/api/paymentToken", this::paymentToken);
    }

    // ---------------------------------------------------------------- for tests

    public String addTechnician(String name, String lastname, String telephone, boolean online) {
        synchronized (s) {
            Technician t = new Technician(String.valueOf(nextTech++));
            t.name = name;
            t.lastname = lastname;
            t.telephone = telephone;
            t.online = online;
            technicians.put(t.id, t);
            return t.id;
        }
    }

    /** The technician takes the job; the customer's devices get a push {job_id, status: accept}. */
    public void acceptJob(String jobId, String techId) {
        List<BackendServer.Push> out;
        synchronized (s) {
            Job j = jobs.get(jobId);
            if (j == null || !technicians.containsKey(techId) || !(j.status.equals("1") || j.status.equals("2"))) {
                throw new IllegalStateException("job " + jobId + " cannot be accepted");
            }
            j.techId = techId;
            setStatus(j, "3");
            out = pushes(j, "accept", "Technician accepted", technicians.get(techId).name + " accepted job " + jobId);
        }
        s.push(out);
    }

    /** The technician finishes the job (unpaid); the customer's devices get a push {job_id, status: complete}. */
    public void completeJob(String jobId) {
        List<BackendServer.Push> out;
        synchronized (s) {
            Job j = jobs.get(jobId);
            if (j == null || !j.status.equals("3")) {
                throw new IllegalStateException("job " + jobId + " is not accepted");
            }
            setStatus(j, "4");
            out = pushes(j, "complete", "Job complete", "Job " + jobId + " is complete");
        }
        s.push(out);
    }

    private List<BackendServer.Push> pushes(Job j, String status, String title, String body) {
        List<BackendServer.Push> out = new ArrayList<>();
        for (String token : j.customer.pushTokens) {
            Map<String, String> data = new HashMap<>();
            data.put("job_id", j.id);
            data.put("status", status);
            out.add(new BackendServer.Push(token, title, body, data));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static String[] status(String code) {
        for (String[] st : STATUS) {
            if (st[0].equals(code)) {
                return st;
            }
        }
        return new String[]{code, code, code};
    }

    private static String[] type(String code) {
        for (String[] t : TYPES) {
            if (t[0].equals(code)) {
                return t;
            }
        }
        return null;
    }

    private static String thai(Calendar c, boolean withTime) {
        String d = c.get(Calendar.DAY_OF_MONTH) + " " + THAI_MONTHS[c.get(Calendar.MONTH)] + " " + (c.get(Calendar.YEAR) + 543);
        return withTime ? d + new SimpleDateFormat(" HH:mm", Locale.US).format(c.getTime()) : d;
    }

    private void setStatus(Job j, String code) {
        j.status = code;
        String[] st = status(code);
        Calendar now = Calendar.getInstance();
        j.history.add(obj("name_en", st[1], "name_th", st[2],
                "update_datetime_en", new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(now.getTime()),
                "update_datetime_th", thai(now, true)));
    }

    private Job ownJob(Req r) {
        Account a = s.accounts.jwtUser(r);
        Job j = jobs.get(r.id);
        return a == null || j == null || j.customer != a ? null : j;
    }

    private Reply noJob(Req r) {
        return s.accounts.jwtUser(r) == null ? badJwt() : api("404", "No such job.", null);
    }

    private static boolean in(String value, String... set) {
        for (String v : set) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private int onlineCount(String techId) {
        int n = 0;
        for (Technician t : technicians.values()) {
            n += t.online && (techId.isEmpty() || t.id.equals(techId)) ? 1 : 0;
        }
        return n;
    }

    private JSONObject booking(Job j) throws ParseException {
        Technician t = technicians.get(j.techId);
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(j.appointment));
        String[] st = status(j.status), ty = type(j.type);
        return obj("job_id", j.id, "tech_id", j.techId,
                "appointment_date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime()),
                "appointment_date_en", new SimpleDateFormat("dd MMM yyyy", Locale.US).format(c.getTime()),
                "appointment_date_th", thai(c, false),
                "appointment_time", new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime()),
                "status_code", j.status, "job_type_en", ty[1], "job_type_th", ty[3],
                "job_status_en", st[1], "job_status_th", st[2],
                "name", t == null ? "" : t.name, "lastname", t == null ? "" : t.lastname, "radius", j.radius,
                "latitude", j.latitude, "longitude", j.longitude, "image", t == null ? "" : t.image.replaceFirst("\\.png$", ""),
                "telephone", t == null ? "" : t.telephone, "serial", j.serial, "symptom", j.symptom,
                "my_tech", t != null && j.customer.favouriteTechs.contains(t.id) ? "true" : "false",
                "verify", t == null ? "false" : t.verify, "payment_status", j.paymentStatus,
                "service_cost", money(j.cost), "service_unit", "THB");
    }

    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    private static String rating(Technician t) {
        return t.ratingCount == 0 ? "0" : String.format(Locale.US, "%.1f", t.ratingSum / t.ratingCount);
    }

    // ---------------------------------------------------------------- endpoints

    /** Cleaning prices for a unit of the given BTU. */
    private Reply prices(Req r) {
        int btu = r.id.matches("[0-9]+") ? Integer.parseInt(r.id) : 0;
        int base = btu <= 12000 ? 500 : btu <= 18000 ? 600 : btu <= 24000 ? 800 : 1000;
        JSONArray a = new JSONArray();
        for (String[] sv : SERVICES) {
            a.put(obj("service_id", sv[0], "service_name_en", sv[1], "service_name_th", sv[2],
                    "cost", "" + (sv[0].equals("1") ? base : base * 2 + 300), "unit", "THB"));
        }
        return api("200", "Prices for " + btu + " BTU", a);
    }

    /** GET lists the favourite technicians; PUT {tech_id} adds or removes one. */
    private Reply favourites(Req r) {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        JSONArray out = new JSONArray();
        if (!r.method.equals("GET")) {
            String id = r.p("tech_id");
            if (!technicians.containsKey(id)) {
                return api("404", "No such technician.", null);
            }
            boolean fav = a.favouriteTechs.add(id) || !a.favouriteTechs.remove(id);
            return api("200", fav ? "Favourite added" : "Favourite removed", list(obj("tech_id", id, "my_tech", "" + fav)));
        }
        for (String id : a.favouriteTechs) {
            out.put(obj("tech_id", id));
        }
        return api("200", "Favourite technicians", out);
    }

    private Reply techProfile(Req r) {
        Technician t = technicians.get(r.id);
        if (s.accounts.jwtUser(r) == null) {
            return badJwt();
        }
        if (t == null) {
            return api("404", "No such technician.", null);
        }
        return api("200", "Technician", list(obj("name", t.name, "lastname", t.lastname, "telephone", t.telephone,
                "email", t.email, "profile_img", t.image, "address", t.address, "district", t.district,
                "province", t.province, "postal_code", t.postalCode, "latitude", t.latitude, "longitude", t.longitude,
                "landenor_certification", t.certification, "approval_date", t.approvalDate,
                "expiry_date", t.expiryDate, "verify", t.verify, "rating", rating(t), "rating_count", "" + t.ratingCount)));
    }

    private Reply jobRequest(Req r) {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        if (type(r.p("type")) == null) {
            return api("400", "Unknown service type.", null);
        }
        if (r.p("serial").isEmpty()) {
            return api("400", "No unit selected.", null);
        }
        if (r.p("telephone").isEmpty()) {
            return api("400", "Telephone is required.", null);
        }
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(r.p("appointment_datetime"));
        } catch (ParseException e) {
            return api("400", "Appointment date is not valid.", null);
        }
        if (!r.p("tech_id").isEmpty() && !technicians.containsKey(r.p("tech_id"))) {
            return api("404", "No such technician.", null);
        }
        Job j = new Job(String.valueOf(nextJob++), a);
        j.type = r.p("type");
        j.serial = r.p("serial");
        j.symptom = r.p("symptom");
        j.appointment = r.p("appointment_datetime");
        j.telephone = r.p("telephone");
        j.latitude = r.p("latitude");
        j.longitude = r.p("longitude");
        StringBuilder images = new StringBuilder();
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            images.append(images.length() == 0 ? "" : ",").append(s.storeImage("problem" + j.id, r.fileNames.get(f.getKey()), f.getValue()));
        }
        j.problemImages = images.toString();
        jobs.put(j.id, j);
        setStatus(j, "1");
        return api("200", "Job requested", list(obj("notify", "" + onlineCount(r.p("tech_id")), "job_id", j.id)));
    }

    /** The job's cost list: a JSON object holding an array of items, each with a price (or cost). */
    private Reply costList(Req r) throws Exception {
        Job j = ownJob(r);
        if (j == null) {
            return noJob(r);
        }
        if (!in(j.status, "1", "2", "3")) {
            return api("400", "The job is closed.", null);
        }
        JSONObject body = new JSONObject(r.body.trim().isEmpty() ? "{}" : r.body);
        JSONArray items = body.optJSONArray("items");
        for (java.util.Iterator<String> it = body.keys(); items == null && it.hasNext(); ) {
            items = body.optJSONArray(it.next());
        }
        if (items == null || items.length() == 0) {
            return api("400", "No service items.", null);
        }
        JSONArray rows = new JSONArray();
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String price = it.optString("price", it.optString("cost", "0"));
            String name = it.optString("nameEn", it.optString("serviceNameEn", it.optString("item", "")));
            String id = it.optString("priceId", it.optString("serviceId", it.optString("id", "")));
            for (String[] sv : SERVICES) {
                name = name.isEmpty() && sv[0].equals(id) ? sv[1] : name;
            }
            String serial = it.optString("serial", "");
            rows.put(obj("item", (name.isEmpty() ? "Service" : name) + (serial.isEmpty() ? "" : " (" + serial + ")"), "cost", price, "unit", "THB"));
            total += Double.parseDouble(price.isEmpty() ? "0" : price);
        }
        j.costItems = rows;
        j.cost = total;
        return api("200", "Cost list saved", null);
    }

    /** Widens the search for the customer's latest waiting job. */
    private Reply notifyTechnicians(Req r) {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        Job last = null;
        for (Job j : jobs.values()) {
            last = j.customer == a && in(j.status, "1", "2") ? j : last;
        }
        if (last == null) {
            return api("404", "No job is waiting for a technician.", null);
        }
        last.radius = "30";
        if (last.status.equals("1")) {
            setStatus(last, "2");
        }
        return api("200", "Technicians notified", list(obj("notify", "" + onlineCount(""), "job_id", last.id)));
    }

    private Reply cancel(Req r, String to, String... from) {
        Job j = ownJob(r);
        if (j == null) {
            return noJob(r);
        }
        if (!in(j.status, from)) {
            return api("400", "The job cannot be cancelled now.", null);
        }
        setStatus(j, to);
        return api("200", status(to)[1], list(obj("job_id", j.id, "status_code", to)));
    }

    private Reply bookings(Req r, String... statuses) throws ParseException {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        JSONArray out = new JSONArray();
        for (Job j : jobs.values()) {
            if (j.customer == a && in(j.status, statuses)) {
                out.put(booking(j));
            }
        }
        return api("200", "Bookings", out);
    }

    private Reply jobDetail(Req r) throws Exception {
        Job j = ownJob(r);
        if (j == null) {
            return noJob(r);
        }
        Technician t = technicians.get(j.techId);
        JSONObject o = booking(j);
        Map<String, String> p = j.customer.profile;
        String[][] more = {{"profile_picture", t == null ? "" : t.image}, {"problem_img", j.problemImages},
                {"rating", t == null ? "0" : rating(t)}, {"rating_count", t == null ? "0" : "" + t.ratingCount},
                {"comment", j.rating.isEmpty() ? "" : "Rated " + j.rating}, {"install_total", money(j.cost)},
                {"install_total_unit", "THB"}, {"address", p.get("address")}, {"district", p.get("district")},
                {"province", p.get("province")}, {"postal_code", p.get("postal_code")}};
        for (String[] kv : more) {
            o.put(kv[0], kv[1]);
        }
        o.put("install_list", j.costItems);
        return api("200", "Job detail", list(o));
    }

    /** Rates the job named by job_id, else the customer's latest completed job that has no rating. */
    private Reply rate(Req r) {
        Account a = s.accounts.jwtUser(r);
        if (a == null) {
            return badJwt();
        }
        double value;
        try {
            value = Double.parseDouble(r.p("rating"));
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value <= 0 || value > 5) {
            return api("400", "Rating must be from 1 to 5.", null);
        }
        Job job = null;
        for (Job j : jobs.values()) {
            boolean named = r.p("job_id").isEmpty() || r.p("job_id").equals(j.id);
            job = j.customer == a && named && in(j.status, "4", "9") && j.rating.isEmpty() ? j : job;
        }
        if (job == null) {
            return api("404", "No completed job to rate.", null);
        }
        job.rating = r.p("rating");
        Technician t = technicians.get(job.techId);
        if (t != null) {
            t.ratingSum += value;
            t.ratingCount++;
        }
        return api("200", "Thank you for rating", null);
    }

    private Reply payment(Req r) throws Exception {
        Job j = ownJob(r);
        if (j == null) {
            return noJob(r);
        }
        if (!in(j.status, "4", "9") || j.paymentStatus.equals("1")) {
            return api("400", "This job is not awaiting payment.", null);
        }
        double amount;
        try {
            amount = Double.parseDouble(r.p("amount"));
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (Math.abs(amount - j.cost) > 0.005) {
            return api("400", "The amount does not match the job's cost.", null);
        }
        j.paymentToken = s.randomHex(16);
        return api("200", "Payment token", obj("payment_token", j.paymentToken));
    }

    private Reply paymentToken(Req r) {
        Job j = ownJob(r);
        if (j == null) {
            return noJob(r);
        }
        if (j.paymentToken.isEmpty() || !j.paymentToken.equals(r.p("payment_token"))) {
            return api("400", "Unknown payment token.", null);
        }
        j.paymentStatus = "1";
        j.paymentToken = "";
        return api("200", "Payment recorded", obj("job_id", j.id, "payment_status", "1"));
    }
}
