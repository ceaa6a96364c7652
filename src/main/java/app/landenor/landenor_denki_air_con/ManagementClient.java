/*
 * Sends schedule events for the current air unit to a server chosen by country, and reports
 * results through one of four callback interfaces. Each constructor but the first stores one
 * callback and at once starts a worker thread running the matching task. AddTimerTask and
 * LocationSetTask post a full event with mgr_delete "0", DeleteTimerTask posts it with "1", and
 * FetchLocationTask reads the event list back. Every task builds its URL from the LoginPrefs
 * country code and takes the unit serial from DeviceHolder.filterService.status. The
 * single-argument constructor only serves the TIME_EDIT preference pair.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.AirStatus;
import app.landenor.libs.HttpClient;
import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

public class ManagementClient {

    private String logTag = "Management";

    /**
     * Used by the preference methods and by each task to build LoginPrefs.
     */
    Context context;

    /**
     * Only the field matching the constructor used is set; each task calls its own field, which
     * only its own constructor fills.
     */
    private AddCallback addCallback;
    private DeleteCallback deleteCallback;
    private LocationCallback locationCallback;
    private TimerCallback timerCallback;

    public interface AddCallback {
        public void onSuccess(JSONObject serverResponse);
        public void onFailure(String errorMessage);
    }

    public interface DeleteCallback {
        public void onSuccess(JSONObject serverResponse);
        public void onFailure(String errorMessage);
    }

    public interface LocationCallback {
        public void onLocation(ScheduleData scd);
    }

    public interface TimerCallback {
        public void onSuccess(JSONObject serverResponse);
        public void onFailure(String errorMessage);
    }

    /**
     * Starts no request; used for setTimeEdit and isTimeEdit.
     */
    public ManagementClient(Context context) {
        this.context = context;
        this.addCallback = null;
        this.deleteCallback = null;
        this.locationCallback = null;
        this.timerCallback = null;
    }

    /**
     * The request starts inside the constructor, so the callback may fire on the worker thread
     * before the caller has stored the new object.
     */
    public ManagementClient(Context context, ScheduleData timerData, AddCallback callback) {
        this.context = context;
        this.addCallback = callback;
        this.deleteCallback = null;
        this.locationCallback = null;
        this.timerCallback = null;
        startAdd(timerData);
    }

    public ManagementClient(Context context, ScheduleData timerData, DeleteCallback callback) {
        this.context = context;
        this.addCallback = null;
        this.deleteCallback = callback;
        this.locationCallback = null;
        this.timerCallback = null;
        startDelete(timerData);
    }

    /**
     * If the account has no server link, the callback gets null synchronously on the caller's
     * thread before the constructor returns; otherwise it is called later from a worker thread.
     */
    public ManagementClient(Context context, LocationCallback callback) {
        this.context = context;
        this.addCallback = null;
        this.deleteCallback = null;
        this.locationCallback = callback;
        this.timerCallback = null;
        startFetchLocation();
    }

    public ManagementClient(Context context, ScheduleData timerData, TimerCallback callback) {
        this.context = context;
        this.addCallback = null;
        this.deleteCallback = null;
        this.locationCallback = null;
        this.timerCallback = callback;
        startLocationSet(timerData);
    }

    private void startAdd(ScheduleData timerData) {
        AddTimerTask r = new AddTimerTask(timerData);
        Thread thread = new Thread(r);
        thread.start();
    }

    private void startLocationSet(ScheduleData timerData) {
        LocationSetTask r = new LocationSetTask(timerData);
        Thread thread = new Thread(r);
        thread.start();
    }

    private void startFetchLocation() {
        // Needs both a non-null status and serverAccount set; if either is missing, the network
        // call is skipped.
        if (DeviceHolder.filterService.status != null && DeviceHolder.filterService.status.serverAccount) {
            FetchLocationTask r = new FetchLocationTask();
            Thread thread = new Thread(r);
            thread.start();
        }else {
            locationCallback.onLocation(null);
        }
    }

    private void startDelete(ScheduleData timerData) {
        DeleteTimerTask r = new DeleteTimerTask(timerData);
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * commit writes synchronously, so a following isTimeEdit on any instance sees the new value.
     */
    public void setTimeEdit(boolean b) {
        SharedPreferences preferences = context.getSharedPreferences("MANAGE_TIME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("TIME_EDIT", b);
        editor.commit();
    }

    public boolean isTimeEdit() {
        SharedPreferences preferences = context.getSharedPreferences("MANAGE_TIME", Context.MODE_PRIVATE);
        // Returns false until setTimeEdit has been called at least once.
        return preferences.getBoolean("TIME_EDIT", false);
    }

    /**
     * Reports success only when the server code is "MGR_EVENT_SUCCESS"; any other code passes the
     * server's message to onFailure.
     */
    public class AddTimerTask implements Runnable {

        ScheduleData timerData;

        public AddTimerTask(ScheduleData timerData) {
            this.timerData = timerData;
        }

        public void run() {

            LoginPrefs accountManager = new LoginPrefs(context);
            int accountCountryCode = accountManager.getCountryCode();
            // Unknown country codes fall back to the first server
            if (accountCountryCode > 2) {
                accountCountryCode = 0;
            }

            // The index comes from the clamped country code: a stored code of 5 becomes 0 and
            // selects baseUrls[0], while 1 selects baseUrls[1].
            String serviceUrl = AppState.baseUrls[accountCountryCode] + AppState.apiPath;
            // Read when the thread runs, not at construction, so the serial is that of whichever
            // unit is current at that moment; add, set and delete do not check it for null.
            AirStatus airStatus = DeviceHolder.filterService.status;

            Map<String, String> postData = new HashMap<>();
            postData.put("cus_email", AppState.systemInfo.email);
            postData.put("cus_token", AppState.systemInfo.token);
            postData.put("air_serial", airStatus.identity.serial);
            postData.put("mgr_id", timerData.mgrId);
            postData.put("air_timer", timerData.time);
            postData.put("utc_zone", timerData.utcZone);
            postData.put("latitude", timerData.latitude);
            postData.put("longitude", timerData.longitude);
            postData.put("power_event", timerData.powerEvent);
            postData.put("energy_event", timerData.energyEvent);
            postData.put("set_temp_event", timerData.setTempEvent);
            postData.put("group_event", timerData.groupEvent);
            postData.put("enable_event", timerData.enableEvent);
            postData.put("mgr_wd", timerData.weekday);

            // Sets this request apart from DeleteTimerTask, which sends the same fields with "1".
            postData.put("mgr_delete", "0");

            Log.d(logTag + " add", "time = " + timerData.time);
            Log.d(logTag + " add", "utc = " + timerData.utcZone);
            Log.d(logTag + " add", "latitude = " + timerData.latitude);
            Log.d(logTag + " add", "longitude = " + timerData.longitude);
            Log.d(logTag + " add", "power = " + timerData.powerEvent);
            Log.d(logTag + " add", "energy = " + timerData.energyEvent);
            Log.d(logTag + " add", "set_temp = " + timerData.setTempEvent);
            Log.d(logTag + " add", "group = " + timerData.groupEvent);
            Log.d(logTag + " add", "enable = " + timerData.enableEvent);
            Log.d(logTag + " add", "weekday = " + timerData.weekday);
            Log.d(logTag + " add", "delete = 0");

            // A blocking call, which is why every request runs on its own thread rather than the
            // caller's.
            String response = HttpClient.postForm(serviceUrl, postData);
            Log.d(logTag, response);

            try {
                JSONObject jObject = new JSONObject(response);
                String code = jObject.getString("code");
                // Read before the code is checked, so a reply with the success code but no
                // "message" key throws and reaches onFailure with the parse error text.
                String message = jObject.getString("message");
                if (code.equals("MGR_EVENT_SUCCESS")) {
                    addCallback.onSuccess(jObject);
                }else {
                    addCallback.onFailure(message);
                }
            }catch (JSONException e) {
                Log.d(logTag, "GetTimer=" + e.getMessage());
                addCallback.onFailure(e.getMessage());
            }

        }
    }
    /**
     * Looks for the event whose time is "-" and returns its fields as one ScheduleData.
     */
    public class FetchLocationTask implements Runnable {
        public FetchLocationTask() {
        }

        public void run() {
            LoginPrefs accountManager = new LoginPrefs(context);
            int accountCountryCode = accountManager.getCountryCode();
            if (accountCountryCode > 2) {
                accountCountryCode = 0;
            }
            String serviceUrl = AppState.baseUrls[accountCountryCode] + AppState.apiPath;
            AirStatus airStatus = DeviceHolder.filterService.status;
            Map<String, String> postData = new HashMap<>();
            postData.put("cus_email", AppState.systemInfo.email);
            postData.put("cus_token", AppState.systemInfo.token);
            postData.put("air_serial", airStatus.identity.serial);
            String response = HttpClient.postForm(serviceUrl, postData);
            Log.d(logTag, response);
            try {
                JSONObject object = new JSONObject(response);
                String code = object.getString("code");
                if (code.equals("MGR_EVENT_SUCCESS")) {
                    // optJSONArray yields null when "event" is missing or not an array; the loop
                    // then does not run and the callback gets an empty ScheduleData.
                    JSONArray array = object.optJSONArray("event");
                    // Collects the location. When several events have time "-", later ones
                    // overwrite earlier ones, so the last match wins: with times "07:30", "-",
                    // "22:00", only the second event fills data.
                    ScheduleData data = new ScheduleData();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject e = array.getJSONObject(i);
                        // Only its time field is used, to test the event.
                        ScheduleData scheduleData = new ScheduleData();
                        scheduleData.time = e.getString("time");
                        // An event without a time ("-") holds the location setting
                        if (scheduleData.time.equals("-")) {
                            // Every key must be present; one missing key throws JSONException and
                            // the whole fetch reports null.
                            data.mgrId = e.getString("mgr_id");
                            data.time = e.getString("time");
                            data.utcZone = e.getString("utc");
                            data.latitude = e.getString("latitude");
                            data.longitude = e.getString("longitude");
                            data.powerEvent = e.getString("power");
                            data.energyEvent = e.getString("energy");
                            data.setTempEvent = e.getString("set_temp");
                            data.groupEvent = e.getString("group");
                            data.enableEvent = e.getString("enable");
                            data.weekday = e.getString("weekday");
                        }
                    }
                    // Runs on MGR_EVENT_SUCCESS; any other code or a parse error passes null
                    // instead
                    locationCallback.onLocation(data);
                }else {
                    locationCallback.onLocation(null);
                }
            } catch (JSONException e) {
                Log.d(logTag, "GetLocation=" + e.getMessage());
                locationCallback.onLocation(null);
            }
        }
    }

    /**
     * Posts the same form as AddTimerTask, mgr_delete "0" included; only the callback and the log
     * tag differ.
     */
    public class LocationSetTask implements Runnable {

        ScheduleData timerData;

        public LocationSetTask(ScheduleData timerData) {
            this.timerData = timerData;
        }

        public void run() {

            LoginPrefs accountManager = new LoginPrefs(context);
            int accountCountryCode = accountManager.getCountryCode();
            if (accountCountryCode > 2) {
                accountCountryCode = 0;
            }

            String serviceUrl = AppState.baseUrls[accountCountryCode] + AppState.apiPath;
            AirStatus airStatus = DeviceHolder.filterService.status;

            Map<String, String> postData = new HashMap<>();
            postData.put("cus_email", AppState.systemInfo.email);
            postData.put("cus_token", AppState.systemInfo.token);
            postData.put("air_serial", airStatus.identity.serial);
            postData.put("mgr_id", timerData.mgrId);
            postData.put("air_timer", timerData.time);
            postData.put("utc_zone", timerData.utcZone);
            postData.put("latitude", timerData.latitude);
            postData.put("longitude", timerData.longitude);
            postData.put("power_event", timerData.powerEvent);
            postData.put("energy_event", timerData.energyEvent);
            postData.put("set_temp_event", timerData.setTempEvent);
            postData.put("group_event", timerData.groupEvent);
            postData.put("enable_event", timerData.enableEvent);
            postData.put("mgr_wd", timerData.weekday);

            postData.put("mgr_delete", "0");

            Log.d(logTag + "Location", "time = " + timerData.time);
            Log.d(logTag + "Location", "utc = " + timerData.utcZone);
            Log.d(logTag + "Location", "latitude = " + timerData.latitude);
            Log.d(logTag + "Location", "longitude = " + timerData.longitude);
            Log.d(logTag + "Location", "power = " + timerData.powerEvent);
            Log.d(logTag + "Location", "energy = " + timerData.energyEvent);
            Log.d(logTag + "Location", "set_temp = " + timerData.setTempEvent);
            Log.d(logTag + "Location", "group = " + timerData.groupEvent);
            Log.d(logTag + "Location", "enable = " + timerData.enableEvent);
            Log.d(logTag + "Location", "weekday = " + timerData.weekday);
            Log.d(logTag + "Location", "delete = 0");

            String response = HttpClient.postForm(serviceUrl, postData);
            Log.d(logTag, response);

            try {
                JSONObject jObject = new JSONObject(response);
                String code = jObject.getString("code");
                // As in AddTimerTask, a missing "message" sends even a success code to onFailure.
                String message = jObject.getString("message");
                if (code.equals("MGR_EVENT_SUCCESS")) {
                    timerCallback.onSuccess(jObject);
                }else {
                    timerCallback.onFailure(message);
                }
            }catch (JSONException e) {
                Log.d(logTag, "GetTimer=" + e.getMessage());
                timerCallback.onFailure(e.getMessage());
            }

        }
    }

    /**
     * Posts the whole event again, not only its mgr_id, with mgr_delete set to "1".
     */
    public class DeleteTimerTask implements Runnable {

        ScheduleData timerData;

        public DeleteTimerTask(ScheduleData timerData) {
            this.timerData = timerData;
        }

        public void run() {

            LoginPrefs accountManager = new LoginPrefs(context);
            int accountCountryCode = accountManager.getCountryCode();
            if (accountCountryCode > 2) {
                accountCountryCode = 0;
            }

            String serviceUrl = AppState.baseUrls[accountCountryCode] + AppState.apiPath;
            AirStatus airStatus = DeviceHolder.filterService.status;

            Map<String, String> postData = new HashMap<>();
            postData.put("cus_email", AppState.systemInfo.email);
            postData.put("cus_token", AppState.systemInfo.token);
            postData.put("air_serial", airStatus.identity.serial);
            postData.put("mgr_id", timerData.mgrId);
            postData.put("air_timer", timerData.time);
            postData.put("utc_zone", timerData.utcZone);
            postData.put("latitude", timerData.latitude);
            postData.put("longitude", timerData.longitude);
            postData.put("power_event", timerData.powerEvent);
            postData.put("energy_event", timerData.energyEvent);
            postData.put("set_temp_event", timerData.setTempEvent);
            postData.put("group_event", timerData.groupEvent);
            postData.put("enable_event", timerData.enableEvent);
            postData.put("mgr_wd", timerData.weekday);

            postData.put("mgr_delete", "1");

            Log.d(logTag + "delete", "time = " + timerData.time);
            Log.d(logTag + "delete", "utc = " + timerData.utcZone);
            Log.d(logTag + "delete", "latitude = " + timerData.latitude);
            Log.d(logTag + "delete", "longitude = " + timerData.longitude);
            Log.d(logTag + "delete", "power = " + timerData.powerEvent);
            Log.d(logTag + "delete", "energy = " + timerData.energyEvent);
            Log.d(logTag + "delete", "set_temp = " + timerData.setTempEvent);
            Log.d(logTag + "delete", "group = " + timerData.groupEvent);
            Log.d(logTag + "delete", "enable = " + timerData.enableEvent);
            // weekday is sent as mgr_wd but, unlike in the other tasks, not logged.
            Log.d(logTag + "delete", "delete = 1");

            String response = HttpClient.postForm(serviceUrl, postData);
            Log.d(logTag, response);

            try {
                JSONObject jObject = new JSONObject(response);
                String code = jObject.getString("code");
                String message = jObject.getString("message");
                // Success is judged only by code; onSuccess receives the whole parsed reply.
                if (code.equals("MGR_EVENT_SUCCESS")) {
                    deleteCallback.onSuccess(jObject);
                }else {
                    deleteCallback.onFailure(message);
                }
            }catch (JSONException e) {
                Log.d(logTag, "GetTimer=" + e.getMessage());
                deleteCallback.onFailure(e.getMessage());
            }

        }
    }
}
