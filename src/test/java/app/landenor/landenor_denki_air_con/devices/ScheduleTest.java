/*
 * Drives the schedule screens of a signed-in unit under Robolectric against the backend of
 * BackendRule, checking both the rows the app lists and the event records the server stores. Each
 * test seeds the unit's server events and opens the schedule card on the control pager. It then
 * starts the full schedule screen from the intent its More button records and creates or changes
 * timers through add, setTime and done. The helpers find views again through the screen's static
 * buttons on every call, because the screen rebuilds after a save. done blocks until the server
 * and the list agree, and the default time zone is pinned per test so stored times and offsets are
 * predictable.
 */
package app.landenor.landenor_denki_air_con.devices;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.R;

/** The timers of a unit: listed from the server, added, edited, switched and deleted from the schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The default zone found before the test; it is put back after the test so later tests do not
     * run in the pinned zone.
     */
    private TimeZone zone;

    @Before
    public void zone() {
        zone = TimeZone.getDefault();
        // A fixed +07:00 zone, so the local times typed in the editor are stored unchanged and
        // every new event carries utc "+07:00", as asserted below. A test may replace this zone,
        // and restore still brings back the saved one.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private Map<String, Map<String, String>> serverEvents() {
        // The map is read under the server's lock and copied, so a caller can iterate it while the
        // server thread keeps writing. The copy keeps the server's insertion order, which the
        // tests use to pick events by index: 0 for "70", 1 for "71", then each added timer.
        synchronized (backend.server) {
            return new LinkedHashMap<>(backend.server.accounts.events.get("SNS001"));
        }
    }

    /**
     * Builds one stored event in the field layout the server keeps. longitude reuses the lat
     * argument, and utc, group, enable and weekday are fixed, so every seeded event starts
     * enabled.
     */
    private static Map<String, String> event(String id, String time, String lat, String power, String energy, String temp) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("mgr_id", id);
        e.put("time", time);
        e.put("utc", "+07:00");
        e.put("latitude", lat);
        e.put("longitude", lat);
        e.put("power", power);
        e.put("energy", energy);
        e.put("set_temp", temp);
        e.put("group", "-");
        e.put("enable", "1");
        e.put("weekday", "190");
        return e;
    }

    /** The list of the schedule screen now showing (the screen rebuilds itself after each save). */
    private static ListView screenList() {
        // Looked up from the static add button's root view on each call rather than kept, since a
        // save replaces the screen and an old reference would point at a detached list.
        return (ListView) ControlMore_Schedule.addButton.getRootView().findViewById(R.id.listViewTime);
    }

    private static View row(int i) {
        // Idling the main looper first lets pending adapter changes lay out. getChildAt counts
        // only laid-out children, so the index matches the list position only while every row fits
        // on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screenList().getChildAt(i);
    }

    private static String rowText(int i) {
        View r = row(i);
        // Joins a row's time and action texts, for example "6:05 PM Turn ON" for the event stored
        // at 18:05.
        return ((TextView) r.findViewById(R.id.txtTimerValue)).getText() + " " + ((TextView) r.findViewById(R.id.txtAction)).getText();
    }

    /** Add, then one of the three timer kinds from the type dialog. */
    private static void add(int button) {
        ControlMore_Schedule.addButton.performClick();
        // The latest dialog is the timer-type chooser the add button just opened; button picks
        // Turn On, Turn Off or Set Temperature.
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View editor() {
        // Returns null once the editor layout has left the view tree, which done relies on to know
        // the editor has closed.
        return ControlMore_Schedule.addButton.getRootView().findViewById(R.id.layoutLinearTimerSetting);
    }

    private static void setTime(String hour, String minute) {
        ((EditText) editor().findViewById(R.id.editTxtHour)).setText(hour);
        ((EditText) editor().findViewById(R.id.editTxtMin)).setText(minute);
    }

    /** Done saves the editor; the screen comes back once the server has the timer. */
    private void done(int expectedCount) throws Exception {
        ControlMore_Schedule.doneButton.performClick();
        // expectedCount counts every server event, including the location event the list leaves
        // out, so the list must hold one fewer. After the first add, 3 events on the server give 2
        // rows.
        await(() -> serverEvents().size() == expectedCount && editor() == null
                && ControlMore_Schedule.timerAdapter.getCount() == expectedCount - 1);
    }

    @Test
    public void listAddEditSwitchAndDeleteTimers() throws Exception {
        ControlPagerRig rig = new ControlPagerRig(backend);
        rig.signIn("sam@example.com", "SNS001", "Schedule");
        Map<String, Map<String, String>> stored = new LinkedHashMap<>();
        // A stored time of day of 18:05 with a zeroed date part; it is listed as 6:05 PM.
        stored.put("70", event("70", "0000-00-00 18:05:00", "-", "ON", "-", "-"));
        // A location event (GPS schedule) is not a timer and stays off the list.
        stored.put("71", event("71", "-", "13.75", "ON", "-", "-"));
        // Seeded after sign-in but before the schedule card opens, so the card's fetch reads these
        // two events.
        backend.server.accounts.events.put("SNS001", stored);

        // The schedule card on the control pager lists the unit's timers from the server.
        rig.openMorePage("Schedule");
        final ListView cardList = (ListView) rig.host.findViewById(R.id.listViewTime);
        // Only timer "70" is counted.
        await(() -> cardList.getAdapter().getCount() == 1);

        rig.host.findViewById(R.id.btnScheduleMore).performClick();
        Intent started = shadowOf(rig.host).getNextStartedActivity();
        // Robolectric records the started intent without running it, so the screen is built from
        // that intent here.
        Robolectric.buildActivity(ControlMore_Schedule.class, started).setup();
        await(() -> ControlMore_Schedule.timerAdapter.getCount() == 1);
        assertEquals("6:05 PM Turn ON", rowText(0));

        // Turn On at 7:30 AM on Monday and Wednesday.
        add(R.id.btnTurnOn);
        setTime("07", "30");
        ((CheckBox) editor().findViewById(R.id.chkMon)).setChecked(true);
        ((CheckBox) editor().findViewById(R.id.chkWed)).setChecked(true);
        done(3);
        List<Map<String, String>> events = new ArrayList<>(serverEvents().values());
        Map<String, String> on = events.get(2);
        assertEquals("0000-00-00 07:30:00", on.get("time"));
        assertEquals("ON", on.get("power"));
        // The weekday value the server gets for Monday and Wednesday ticked; it differs from the
        // "190" of the seeded events.
        assertEquals("138", on.get("weekday"));
        assertEquals("+07:00", on.get("utc"));
        // The new timer is the second row, after the seeded 6:05 PM one.
        assertEquals("7:30 AM Turn ON", rowText(1));

        // Turn Off at 11:15 PM, every day unticked.
        add(R.id.btnTurnOff);
        setTime("11", "15");
        editor().findViewById(R.id.btnPM).performClick();
        // After the two PM taps, the 11:15 typed in is sent as 23:15, so PM is in force when Done
        // is pressed.
        editor().findViewById(R.id.btnPM).performClick();
        done(4);
        Map<String, String> off = new ArrayList<>(serverEvents().values()).get(3);
        assertEquals("0000-00-00 23:15:00", off.get("time"));
        assertEquals("OFF", off.get("power"));
        assertEquals("-", off.get("energy"));
        assertEquals("11:15 PM Turn OFF", rowText(2));

        // Set Temperature to 25.0 at 6:00 AM.
        add(R.id.btnSettemp);
        setTime("06", "00");
        ((SeekBar) editor().findViewById(R.id.seekBarTimerSettemp)).setProgress(20);
        done(5);
        Map<String, String> temp = new ArrayList<>(serverEvents().values()).get(4);
        // Bar progress 20 is sent as set_temp "25.0" and shown the same way on the row.
        assertEquals("25.0", temp.get("set_temp"));
        assertEquals("-", temp.get("power"));
        assertEquals("6:00 AM Set temperature 25.0°c", rowText(3));

        // Edit the first timer: same id, new time.
        ControlMore_Schedule.editButton.performClick();
        // In edit mode each row shows its edit button; row 0 is the seeded timer "70".
        row(0).findViewById(R.id.imBtnSelectEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor shows hours on a 12-hour face, so 18:05 opens as "06". Typing 08:45 keeps PM
        // and stores 20:45 under the same key "70", which is why done still expects 5 events.
        assertEquals("06", ((EditText) editor().findViewById(R.id.editTxtHour)).getText().toString());
        setTime("08", "45");
        done(5);
        assertEquals("0000-00-00 20:45:00", serverEvents().get("70").get("time"));
        assertEquals("8:45 PM Turn ON", rowText(0));

        // Disable, then enable the Turn Off timer.
        ControlMore_Schedule.doneButton.performClick();
        // The key the server gave the Turn Off timer, taken from its stored record.
        final String offId = off.get("mgr_id");
        ((CheckBox) row(2).findViewById(R.id.chkTimerActive)).performClick();
        // Each tap on the row's active box is sent to the server, which stores enable "0" and then
        // "1". The box's own state is checked only after the server has the change.
        await(() -> serverEvents().get(offId).get("enable").equals("0"));
        assertFalse(((CheckBox) row(2).findViewById(R.id.chkTimerActive)).isChecked());
        ((CheckBox) row(2).findViewById(R.id.chkTimerActive)).performClick();
        await(() -> serverEvents().get(offId).get("enable").equals("1"));
        assertTrue(((CheckBox) row(2).findViewById(R.id.chkTimerActive)).isChecked());

        // Delete the Set Temperature timer.
        ControlMore_Schedule.editButton.performClick();
        // Row 3 is the Set Temperature timer; after the delete, 4 events remain on the server and
        // 3 rows on the list.
        row(3).findViewById(R.id.imBtnDelete).performClick();
        await(() -> serverEvents().size() == 4 && ControlMore_Schedule.timerAdapter.getCount() == 3);
        assertFalse(serverEvents().containsKey(temp.get("mgr_id")));
    }

    /** The schedule screen of a unit whose server events hold only a location event (off the list). */
    private void openSchedule() throws Exception {
        ControlPagerRig rig = new ControlPagerRig(backend);
        rig.signIn("sam@example.com", "SNS001", "Schedule");
        Map<String, Map<String, String>> stored = new LinkedHashMap<>();
        stored.put("71", event("71", "-", "13.75", "ON", "-", "-"));
        backend.server.accounts.events.put("SNS001", stored);
        rig.openMorePage("Schedule");
        rig.host.findViewById(R.id.btnScheduleMore).performClick();
        Robolectric.buildActivity(ControlMore_Schedule.class, shadowOf(rig.host).getNextStartedActivity()).setup();
        // With only the location event seeded the list is empty, so the tests below expect 2
        // events after their first save.
        await(() -> ControlMore_Schedule.timerAdapter.getCount() == 0);
    }

    @Test
    public void aTimerSavedInAZoneWithANamedAbbreviationSendsItsOffset() throws Exception {
        // Replaces the pinned +07:00 zone for this test only; the @Before method has already saved
        // the original default, which is still restored after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        openSchedule();
        add(R.id.btnTurnOn);
        setTime("07", "30");
        done(2);
        // For this named zone the offset is expected in numeric form, "-05:00".
        assertEquals("-05:00", new ArrayList<>(serverEvents().values()).get(1).get("utc"));
    }

    @Test
    public void energySavingLeftAtTheBarsStartSendsAnOffsetOfOne() throws Exception {
        openSchedule();
        add(R.id.btnTurnOn);
        setTime("07", "30");
        // Energy saving is ticked with its bar left at the start.
        editor().findViewById(R.id.chkEnergySavingEnable).performClick();
        done(2);
        // No model is read here, so the base is 0 and the offset is added: "A0+1".
        assertEquals("A0+1", new ArrayList<>(serverEvents().values()).get(1).get("energy"));
    }

    @Test
    public void aTurnOnTimerSendsItsSetTemperatureAndKeepsItAndEnergySavingWhenEdited() throws Exception {
        openSchedule();
        add(R.id.btnTurnOn);
        setTime("07", "30");
        // Set temperature is enabled on a Turn On timer, so its record carries both power "ON" and
        // a set_temp.
        editor().findViewById(R.id.chkSettempEnable).performClick();
        ((SeekBar) editor().findViewById(R.id.seekBarTimerSettemp)).setProgress(20);
        done(2);
        Map<String, String> on = new ArrayList<>(serverEvents().values()).get(1);
        assertEquals("ON", on.get("power"));
        assertEquals("25.0", on.get("set_temp"));
        add(R.id.btnTurnOn);
        setTime("08", "30");
        editor().findViewById(R.id.chkEnergySavingEnable).performClick();
        ((SeekBar) editor().findViewById(R.id.seekBarTimerOffsetTemp)).setProgress(2);
        done(3);

        // Only the time of each is changed.
        for (int i = 0; i < 2; i++) {
            ControlMore_Schedule.editButton.performClick();
            row(i).findViewById(R.id.imBtnSelectEdit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            setTime("09", i + "5");
            done(3);
        }
        List<Map<String, String>> events = new ArrayList<>(serverEvents().values());
        assertEquals("0000-00-00 09:05:00", events.get(1).get("time"));
        assertEquals("25.0", events.get(1).get("set_temp"));
        assertEquals("0000-00-00 09:15:00", events.get(2).get("time"));
        // Both records keep the values set when they were added, though only their times were
        // changed.
        assertEquals("A0+3", events.get(2).get("energy"));
    }
}
