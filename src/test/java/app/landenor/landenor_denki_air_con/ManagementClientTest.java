/*
 * Runs the timer, location and event requests of ManagementClient against the backend that
 * BackendRule supplies, then checks what the server stored for unit SER0042. Each request reports
 * through a callback that writes the shared volatile result field, and await polls until that
 * field is non-null. For that reason result is reset to null before every request; otherwise the
 * wait would pass at once on the previous reply. The setup registers, logs in and adds the unit,
 * then places that unit's session status in DeviceHolder.filterService before any test body runs.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.landenor.landenor_denki_air_con.devices.DeviceHolder;
import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.ScheduleData;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The timer and schedule calls of the timer, schedule and location screens. */
@RunWith(RobolectricTestRunner.class)
public class ManagementClientTest {
    /**
     * JUnit builds a fresh test instance per test method, so each test gets its own rule; its
     * server field is also read directly to check the stored events.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the callbacks may run on another thread while await reads the field from
     * the test thread.
     */
    private volatile Object result;

    @Before
    public void signInWithAUnit() throws Exception {
        new LoginPrefs(context, "hal@example.com", "pw1", new LoginPrefs.PasswordLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        // Either callback ends the wait; a failed login is not asserted here and only shows up in
        // later steps.
        await(() -> result != null);
        // Cleared so the next await waits for the next call's callback rather than seeing this
        // one's "ok".
        result = null;
        new LoginPrefs(context, "hal@example.com", "pw1", new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        result = null;
        // Adds the unit named "Bedroom" with serial SER0042; onError stores the message, so a
        // failure also ends the wait.
        new LoginPrefs(context, "Bedroom", "SER0042", new LoginPrefs.AddAirCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String message) { result = message; }
        });
        await(() -> result != null);
        DeviceHolder.filterService = new PollingTimer();
        // The cast assumes the session stored under the serial is an AirStatus; if the unit was
        // not added, status is set to null.
        DeviceHolder.filterService.status = (AirStatus) AppState.systemInfo.sessions.get("SER0042");
    }

    /**
     * Builds an event for the unit in which only the id, time and enable flag vary; an empty id
     * asks the server to create a new event and assign its mgr_id.
     */
    private ScheduleData timer(String id, String time, String enable) {
        ScheduleData t = new ScheduleData();
        t.mgrId = id;
        t.time = time;
        t.utcZone = "+07:00";
        t.latitude = "-";
        t.longitude = "-";
        t.powerEvent = "1";
        t.energyEvent = "0";
        t.setTempEvent = "25";
        t.groupEvent = "0";
        t.enableEvent = enable;
        t.weekday = "1111100";
        return t;
    }

    /**
     * On success result holds the server's JSON reply, and on failure the message String.
     */
    private void save(ScheduleData t) throws Exception {
        result = null;
        new ManagementClient(context, t, new ManagementClient.AddCallback() {
            public void onSuccess(JSONObject reply) { result = reply; }
            public void onFailure(String message) { result = message; }
        });
        await(() -> result != null);
    }

    /**
     * The backend's stored events for SER0042, keyed by event id, each a map from field name to
     * value.
     */
    private Map<String, Map<String, String>> events() {
        return backend.server.accounts.events.get("SER0042");
    }

    @Test
    public void createEditEnableAndDeleteATimer() throws Exception {
        save(timer("", "07:30", "1"));
        // The first save passed an empty id, so the id used for the later edits comes from the
        // reply's mgr_id field.
        String id = ((JSONObject) result).getString("mgr_id");
        assertEquals("07:30", events().get(id).get("time"));

        save(timer(id, "08:15", "1"));
        save(timer(id, "08:15", "0"));
        // Both later saves reuse the id, so they update in place: one event remains, holding the
        // last time "08:15" and enable "0".
        assertEquals(1, events().size());
        assertEquals("08:15", events().get(id).get("time"));
        assertEquals("0", events().get(id).get("enable"));

        result = null;
        new ManagementClient(context, timer(id, "08:15", "0"), new ManagementClient.DeleteCallback() {
            public void onSuccess(JSONObject reply) { result = reply; }
            public void onFailure(String message) { result = message; }
        });
        await(() -> result != null);
        assertTrue(events().isEmpty());
        result = null;
        // A second delete of the same id fails, and its message arrives in result as a String.
        new ManagementClient(context, timer(id, "08:15", "0"), new ManagementClient.DeleteCallback() {
            public void onSuccess(JSONObject reply) { result = reply; }
            public void onFailure(String message) { result = message; }
        });
        await(() -> result != null);
        assertEquals("No such event.", result);
    }

    @Test
    public void locationEventIsStoredAndFoundAmongTheTimers() throws Exception {
        save(timer("", "07:30", "1"));
        // Location event: time "-" with real coordinates, sent through the TimerCallback form of
        // the constructor.
        ScheduleData place = timer("", "-", "1");
        place.latitude = "13.75";
        place.longitude = "100.5";
        result = null;
        new ManagementClient(context, place, new ManagementClient.TimerCallback() {
            public void onSuccess(JSONObject reply) { result = reply; }
            public void onFailure(String message) { result = message; }
        });
        await(() -> result != null);
        // Two entries: the earlier timer and the location event, stored in the same map.
        assertEquals(2, events().size());

        result = null;
        // The constructor that takes only a LocationCallback returns one event; the test expects
        // the one with latitude 13.75, not the timer whose latitude is "-".
        new ManagementClient(context, new ManagementClient.LocationCallback() {
            public void onLocation(ScheduleData data) { result = data; }
        });
        await(() -> result != null);
        assertEquals("13.75", ((ScheduleData) result).latitude);
    }
}
