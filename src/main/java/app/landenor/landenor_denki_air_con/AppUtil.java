/*
 * Static helpers shared by the screens: network checks, token-server session state and boolean
 * flags kept in the APP_FLAGS preferences. The jobLists, settings and apiParams fields point at
 * the same instances that AppState holds, so a write through either class is seen through the
 * other. getCurrentNetwork and bindNetwork use a stored application context, so initializeApp or
 * setWifiSetupMode must have run first or they throw NullPointerException. setLoginData is the one
 * place here that clears the session's token, user id and profile bitmap, and it does so only when
 * given null.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.json.JSONObject;

import app.landenor.libs.ApiParams;
import app.landenor.libs.SettingsStore;

/**
 * App-wide helpers: start-up, network state, stored flags. The shared objects are AppState's.
 */
public class AppUtil {

    public static boolean appInitialized;
    public static boolean fbLoggedIn;
    /** With it set only drawer items 0, 3 and 5 open a page. */
    public static boolean restrictedMenu;

    /** The Wi-Fi network list of the home router; set by AppState.reloadAddresses(). */
    public static String ssidListUrl;

    public static final SettingsStore jobLists = AppState.jobLists;
    public static final AppState.Settings settings = AppState.settings;
    public static final ApiParams apiParams = AppState.apiParams;

    /**
     * Set by initializeApp and setWifiSetupMode, and read only by getCurrentNetwork and
     * bindNetwork.
     */
    private static Context appContext;

    public static void initializeApp(Context context) {
        // The application context is stored rather than the caller's, so the reference does not
        // depend on an activity's lifetime.
        appContext = context.getApplicationContext();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getSubnetPrefix(Context context, int parts) {
        return AppState.getIpPrefix(context, parts);
    }

    /** Job id and status of the last notice: the same values as AppState.getJobId/getJobAction. */
    public static String getEmail(Context context) {
        return AppState.getJobId(context);
    }

    public static String getStatus(Context context) {
        return AppState.getJobAction(context);
    }

    /** Sets the token server session; null (a refused token, a log-out) clears it. */
    public static void setLoginData(Context context, JSONObject data) {
        // Replaced whether or not data is null; a non-null object leaves the existing token and
        // user id as they were.
        AppState.settings.profileJson = data;
        if (data == null) {
            AppState.jobLists.authToken = null;
            AppState.jobLists.userId = null;
            AppState.settings.profileBitmap = null;
        }
    }

    public static void clearSession(Context context, JSONObject data) {
        // The same as setLoginData, so passing a non-null object sets the profile instead of
        // clearing anything.
        setLoginData(context, data);
    }

    private static SharedPreferences flags(Context context) {
        // All flags here share the APP_FLAGS file, apart from AppState's "refresh" flag in
        // APP_STATE.
        return context.getSharedPreferences("APP_FLAGS", Context.MODE_PRIVATE);
    }

    private static void setFlag(Context context, String name, boolean value) {
        // apply() writes to disk in the background, but the in-memory value is visible to
        // getBoolean straight away.
        flags(context).edit().putBoolean(name, value).apply();
    }

    public static boolean getRestoreFlag(Context context) {
        // False when the flag has never been written.
        return flags(context).getBoolean("restore", false);
    }

    public static void setRestoreFlag(Context context, boolean value) {
        setFlag(context, "restore", value);
    }

    public static void setStartupFlag(Context context, boolean value) {
        setFlag(context, "startup", value);
    }

    public static void setFirstRun(Context context, boolean value) {
        setFlag(context, "first_run", value);
    }

    public static void markChanged(Context context, boolean value) {
        setFlag(context, "changed", value);
    }

    public static void setConfigFlag(Context context, boolean value) {
        setFlag(context, "config", value);
    }

    public static void setWifiSetupMode(Context context, boolean value) {
        // Stores the context as well, so the network calls below also work when initializeApp was
        // not called.
        appContext = context.getApplicationContext();
        setFlag(context, "wifi_setup", value);
    }

    public static Network getCurrentNetwork() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork can return null when no network is active.
        return cm.getActiveNetwork();
    }

    public static void bindNetwork(Network network) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every socket the process opens afterwards goes through this network; passing null
        // removes the binding.
        cm.bindProcessToNetwork(network);
    }
}
