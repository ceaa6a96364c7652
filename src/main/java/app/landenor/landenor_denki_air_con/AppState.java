package app.landenor.landenor_denki_air_con;

/*
 * Shared state of the app and the addresses of every server and unit.
 *
 * Addresses come from one setting, Java system properties, re-read by reloadAddresses():
 *   landenor.host       (default 127.0.0.1)  host of every server and unit
 *   landenor.http.port  (default 8080)       the backend HTTP server
 *   landenor.unit.port  (default 8899)       the unit's TCP port (getPort, getServerPort)
 *   landenor.mqtt.port  (default 1883)       the MQTT broker
 *   landenor.udp.port   (default 7000)       easy setup (UDP)
 * getServerAddress is the unit's LAN address that setLocalIp/setAirIp set last, else the host.
 * Every URL is http://host:http.port + a path:
 *   account server   baseUrls[0..2] = /legacy, + loginPath "/login", accountPath "/account",
 *                    addAirPath "/addAir", deleteAirPath "/deleteAir", dailyEnergyPath "/dailyEnergy",
 *                    monthlyEnergyPath "/monthlyEnergy", customFunctionPath "/customFunction",
 *                    apiPath "/api", GET_TIMER "/getTimer"  (i.e. /legacy/login, ...)
 *   token server     /api/<field name without "Url">: /api/login, /api/fbToken, /api/unregister,
 *                    /api/params, /api/emailReset, /api/job, /api/payment/<job>,
 *                    /api/paymentToken/<job>, /api/profile, /api/json; AppUtil.ssidListUrl /api/ssidList
 *   service server   /service/<field name without "Url">: /service/techCount, /service/technician,
 *                    ... (an id is appended to some, e.g. /service/jobDetail/<id>)
 *   warranty server  baseUrl = /warranty, + unitByLocationPath "/unitByLocation",
 *                    unitInfoPath "/unitInfo", customerUnitPath "/customerUnit";
 *                    warrantyRequestPath = /warranty/warrantyRequest,
 *                    warrantyHistoryPath = /warranty/warrantyHistory (full URLs)
 *   push register    registerBaseUrl + registerPath = /push/register
 *   unit relay       serverUrls[i] + commandPath = /relay/command
 * NetworkConnect sends the token server's token as "Authorization: Bearer <token>".
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.ApiParams;
import app.landenor.libs.SettingsStore;

public class AppState {

    private static String host;
    private static int httpPort;
    private static int unitPort;
    private static int mqttPort;
    private static int udpPort;

    public static String[] baseUrls;
    public static String[] serverUrls;
    public static String loginPath = "/login";
    public static String accountPath = "/account";
    public static String addAirPath = "/addAir";
    public static String deleteAirPath = "/deleteAir";
    public static String dailyEnergyPath = "/dailyEnergy";
    public static String monthlyEnergyPath = "/monthlyEnergy";
    public static String customFunctionPath = "/customFunction";
    public static String apiPath = "/api";
    public static String GET_TIMER = "/getTimer";
    public static String commandPath = "/command";

    public static String baseUrl;
    public static String unitByLocationPath = "/unitByLocation";
    public static String unitInfoPath = "/unitInfo";
    public static String customerUnitPath = "/customerUnit";
    public static String warrantyRequestPath;
    public static String warrantyHistoryPath;

    public static String registerBaseUrl;
    public static String registerPath = "/register";

    public static String loginUrl, fbTokenUrl, unregisterUrl, paramsUrl, emailResetUrl, jobUrl,
            paymentUrl, paymentTokenUrl, profileUrl, jsonUrl;

    public static String techCountUrl, technicianUrl, statusUrl, cancelJobUrl, cancelAppointmentUrl,
            statusHistoryUrl, jobDetailUrl, serviceCostsUrl, jobRequestUrl, jobsUrl, serviceNamesUrl,
            techProfileUrl, jobSubmitUrl, actionUrl, jobNotifyUrl, appointmentsUrl, serviceTypesUrl;

    /** Re-reads the address setting and rebuilds every URL from it; no unit LAN address is set. */
    public static void reloadAddresses() {
        airIp = null;
        host = System.getProperty("landenor.host", "127.0.0.1");
        httpPort = Integer.parseInt(System.getProperty("landenor.http.port", "8080"));
        unitPort = Integer.parseInt(System.getProperty("landenor.unit.port", "8899"));
        mqttPort = Integer.parseInt(System.getProperty("landenor.mqtt.port", "1883"));
        udpPort = Integer.parseInt(System.getProperty("landenor.udp.port", "7000"));
        String http = getHttpBase();

        String legacy = http + "/legacy";
        baseUrls = new String[]{legacy, legacy, legacy};
        String relay = http + "/relay";
        serverUrls = new String[]{relay, relay, relay};

        String warranty = http + "/warranty";
        baseUrl = warranty;
        warrantyRequestPath = warranty + "/warrantyRequest";
        warrantyHistoryPath = warranty + "/warrantyHistory";

        registerBaseUrl = http + "/push";

        String api = http + "/api";
        loginUrl = api + "/login";
        fbTokenUrl = api + "/fbToken";
        unregisterUrl = api + "/unregister";
        paramsUrl = api + "/params";
        emailResetUrl = api + "/emailReset";
        jobUrl = api + "/job";
        paymentUrl = api + "/payment/";
        paymentTokenUrl = api + "/paymentToken/";
        profileUrl = api + "/profile";
        jsonUrl = api + "/json";
        AppUtil.ssidListUrl = api + "/ssidList";

        String service = http + "/service";
        techCountUrl = service + "/techCount";
        technicianUrl = service + "/technician";
        statusUrl = service + "/status";
        cancelJobUrl = service + "/cancelJob/";
        cancelAppointmentUrl = service + "/cancelAppointment/";
        statusHistoryUrl = service + "/statusHistory/";
        jobDetailUrl = service + "/jobDetail/";
        serviceCostsUrl = service + "/serviceCosts/";
        jobRequestUrl = service + "/jobRequest";
        jobsUrl = service + "/jobs/";
        serviceNamesUrl = service + "/serviceNames";
        techProfileUrl = service + "/techProfile/";
        jobSubmitUrl = service + "/jobSubmit/";
        actionUrl = service + "/action/";
        jobNotifyUrl = service + "/jobNotify/";
        appointmentsUrl = service + "/appointments/";
        serviceTypesUrl = service + "/serviceTypes";
    }

    public static String getHost() {
        return host;
    }

    public static String getHttpBase() {
        return "http://" + host + ":" + httpPort;
    }

    public static int getMqttPort() {
        return mqttPort;
    }

    public static int getUdpPort() {
        return udpPort;
    }

    /** TCP port of the units. */
    public static int getPort() {
        return unitPort;
    }

    public static String getServerAddress() {
        return airIp != null ? airIp : host;
    }

    public static int getServerPort() {
        return unitPort;
    }

    public static final String fontPath = "fonts/app_font.ttf";

    /** True while the phone is joined to a unit's own hotspot (no login). */
    public static boolean adHoc;
    public static boolean markNewAirOnline;
    public static boolean bg;
    public static int featureFlags;
    public static int tempUnitFlags;
    public static int modelType;
    public static int baseTemp;
    public static int userMode;

    /**
     * The signed-in user (set by LoginPrefs), the account's units (sessions),
     * their energy records (catalog) and the unit infos (findUnit/addUnit).
     */
    public static final AirSystemInfo systemInfo = new AirSystemInfo();
    public static final ApiParams apiParams = new ApiParams();
    public static final SettingsStore jobLists = new SettingsStore();
    public static final Settings settings = new Settings();
    public static final State state = new State();
    public static final ServiceJob serviceJob = new ServiceJob();
    public static final WarrantyCache warrantyCache = new WarrantyCache();
    public static final BrokerLogin brokerLogin = new BrokerLogin();

    /** Push token and the user's profile from the token server. */
    public static class Settings {
        public String fcmToken;
        public JSONObject profileJson;
        public Bitmap profileBitmap;

        /** A profile field as text, or "" when there is no profile or no such field. */
        public String getValue(String key) {
            if (profileJson == null) return "";
            return profileJson.optString(key, "");
        }
    }

    public static class State {
        public Map<String, Object> values = new HashMap<>();

        public class Record {
        }
    }

    public static class ServiceJob {
        public JobItem currentJobItem;
        public ArrayList<JobItem> jobItems = new ArrayList<>();

        public class JobItem {
        }
    }

    public static class WarrantyCache {
        public SettingsStore.WarrantyResult lastResult;
    }

    public static class BrokerLogin {
        public String userName = "landenor";
        public String password = "landenor";
    }

    /** After a sync of the selected unit: its settings follow the state just received. */
    public static void updateUnit(AirStatus status) {
        status.applyStatus();
    }

    /** After a status frame from the broker: the unit's frame blocks follow the frame just received. */
    public static void updateUnitFromMqtt(AirStatus status) {
        status.applySecondaryStatus();
    }

    private static String airIp;

    /** Address of the unit being looked for on the local network. */
    public static void setAirIp(String ip) {
        airIp = ip;
    }

    public static void setLocalIp(String ip) {
        airIp = ip;
    }

    /** The first parts of the phone's Wi-Fi address, e.g. "192.168.31" for 3. */
    public static String getIpPrefix(Context context, int parts) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String[] octets = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()).split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < parts && i < octets.length; i++) {
            if (i > 0) prefix.append('.');
            prefix.append(octets[i]);
        }
        return prefix.toString();
    }

    public static String getLocalIpPrefix(Context context, int parts) {
        return getIpPrefix(context, parts);
    }

    private static SharedPreferences appPrefs(Context context) {
        return context.getSharedPreferences("APP_STATE", Context.MODE_PRIVATE);
    }

    /** Marks the unit list for reloading after a unit was added or deleted. */
    public static void setRefreshNeeded(Context context, boolean refresh) {
        appPrefs(context).edit().putBoolean("refresh", refresh).apply();
    }

    public static boolean isRefreshNeeded(Context context) {
        return appPrefs(context).getBoolean("refresh", false);
    }

    public static void setRefreshFlag(Context context, boolean refresh) {
        setRefreshNeeded(context, refresh);
    }

    public static boolean getRefreshFlag(Context context) {
        return isRefreshNeeded(context);
    }

    /** The customer id, the subject of the token server's token. */
    public static String getCustomerId(Context context) {
        return jobLists.userId;
    }

    /** The job id and status of the last notice (JOB_PREFS, written by MainActivity). */
    public static String getJobId(Context context) {
        return context.getSharedPreferences("JOB_PREFS", Context.MODE_PRIVATE).getString("job_id", "");
    }

    public static String getJobAction(Context context) {
        return context.getSharedPreferences("JOB_PREFS", Context.MODE_PRIVATE).getString("status", "");
    }

    /** Makes the resources' current language the default and, if save, the stored language. */
    public static void applyLocale(Context context, boolean save) {
        Locale locale = context.getResources().getConfiguration().locale;
        Locale.setDefault(locale);
        if (save) {
            String code = "TEXT_EN";
            if (locale.getLanguage().equals("th")) code = "TEXT_TH";
            else if (locale.getLanguage().equals("ja")) code = "TEXT_JP";
            else if (locale.getLanguage().equals("vi")) code = "TEXT_VI";
            context.getSharedPreferences("LANGUAGE_CONFIG", Context.MODE_PRIVATE).edit()
                    .putString("language_config", code).apply();
        }
    }

    // Last, so that AppUtil (which reads the objects above) sees them set.
    static {
        reloadAddresses();
    }
}
