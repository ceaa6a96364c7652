/*
 * Tests WarrantyRepository's calls against the warranty side of BackendRule's server: history
 * lookup, activation of an indoor/outdoor pair, unit and customer lookup, and activation at the
 * phone's location. Every call answers through a listener that writes the shared volatile field
 * result. The test clears result, makes the call, then polls with await until a callback has set
 * it. result must therefore be null before each call, or the previous answer would end the wait at
 * once. signIn runs before each test: it logs in three ways, then registers the two serials with
 * the warranty server.
 */
package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.SettingsStore;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warranty server calls of the e-warranty screens. */
@RunWith(RobolectricTestRunner.class)
public class WarrantyRepositoryTest {
    /**
     * Starts and stops the backend around each test, so units activated in one test do not carry
     * over.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private static final String INDOOR = "2019F00000123";
    private static final String OUTDOOR = "2019C00000456";
    /**
     * Written by listener callbacks and polled by await; volatile makes each write visible to the
     * polling check.
     */
    private volatile Object result;

    @Before
    public void signIn() throws Exception {
        // The three logins run in order, each awaited before the next. Only the arrival of a
        // callback is awaited; "failed" or an error code would not stop the setup.
        new LoginPrefs(RuntimeEnvironment.getApplication(), "fay@example.com", "pw1", new LoginPrefs.PasswordLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        result = null;
        new LoginPrefs(RuntimeEnvironment.getApplication(), "fay@example.com", "pw1", new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        result = null;
        new ApiClient().submitLogin("fcm-1", "fay@example.com", "pw1", new ApiClient.LoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String code) { result = code; }
        });
        await(() -> result != null);
        // Both serials are known to the warranty server but not yet active. The tests activate
        // them as a pair, either through loadWarranty or through loadByLocation.
        backend.server.warranty.addWarrantyUnit(INDOOR, "AS-12", "Inverter 12000", "2019-05-01");
        backend.server.warranty.addWarrantyUnit(OUTDOOR, "AC-12", "Outdoor 12000", "2019-05-01");
        result = null;
    }

    /**
     * Turns the history answer into "code data", or into "error message", so the tests can check
     * the prefix.
     */
    private void history(String serial) throws Exception {
        result = null;
        new WarrantyRepository().loadWarrantyHistory(serial, new WarrantyRepository.HistoryListener() {
            public void onSuccess(String code, String data, String message) { result = code + " " + data; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
    }

    @Test
    public void lookUpActivateAndReadBack() throws Exception {
        history(INDOOR);
        // Before activation the indoor serial answers code 200 with data mentioning Indoor. An
        // unknown serial reaches onError instead.
        assertTrue(((String) result).startsWith("200") && ((String) result).contains("Indoor"));
        history("2019F99999999");
        assertTrue(((String) result).startsWith("error"));

        Map<String, String> pair = new HashMap<>();
        pair.put("indoor_serial", INDOOR);
        pair.put("outdoor_serial", OUTDOOR);
        result = null;
        // Sending both serials activates the pair. The result holds the indoor serial with two
        // warranties, and the server marks the indoor unit active.
        new WarrantyRepository().loadWarranty(pair, new WarrantyRepository.WarrantyListener() {
            public void onWarranty(SettingsStore.WarrantyResult r) { result = r; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        SettingsStore.WarrantyResult warranty = (SettingsStore.WarrantyResult) result;
        assertEquals(INDOOR, warranty.indoor.serial);
        assertEquals(2, warranty.indoor.warranties.size());
        assertTrue(backend.server.warranty.units.get(INDOOR).active());

        history(INDOOR);
        // After activation the history answer changes to code 202 and names the paired outdoor
        // serial.
        assertTrue(((String) result).startsWith("202") && ((String) result).contains(OUTDOOR));

        result = null;
        new WarrantyRepository().loadUnitBySerial(INDOOR, new WarrantyRepository.UnitListener() {
            public void onFound(AirSystemInfo.UnitInfo unit) { result = unit; }
            public void onNotFound() { result = "not found"; }
        });
        await(() -> result != null);
        assertEquals("Inverter 12000", ((AirSystemInfo.UnitInfo) result).zone);
        // Besides the callback, loadUnitBySerial leaves a session for the serial in
        // AppState.systemInfo.sessions.
        assertNotNull(AppState.systemInfo.sessions.get(INDOOR));

        result = null;
        new WarrantyRepository().loadCustomer(OUTDOOR, new WarrantyRepository.CustomerListener() {
            public void onFound(AirSystemInfo.UnitInfo unit) { result = unit; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        // Customer lookup by the outdoor serial also answers with a UnitInfo rather than an error.
        assertTrue(result instanceof AirSystemInfo.UnitInfo);
    }

    @Test
    public void activationAtThePlaceOfTheUnit() throws Exception {
        // The activation screens run inside DeviceManagement, which gives the phone's last fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix at 13.75, 100.5 is simulated and the permission granted before DeviceManagement
        // is created, so the activity has a location to hand over.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        Robolectric.buildActivity(DeviceManagement.class).create();
        // The pair is passed as "outdoor|indoor". Success returns the indoor unit, marks the
        // outdoor unit active and stores latitude "13.75" on the indoor one.
        new WarrantyRepository().loadByLocation(OUTDOOR + "|" + INDOOR, new WarrantyRepository.LocationListener2() {
            public void onFound(AirSystemInfo.UnitInfo unit) { result = unit; }
            public void onNotFound() { result = "not found"; }
        });
        await(() -> result != null);
        assertEquals(INDOOR, ((AirSystemInfo.UnitInfo) result).uid);
        assertTrue(backend.server.warranty.units.get(OUTDOOR).active());
        assertEquals("13.75", backend.server.warranty.units.get(INDOOR).latitude);

        result = null;
        // With an unknown indoor serial in the pair, loadByLocation reports onNotFound rather than
        // an error.
        new WarrantyRepository().loadByLocation(OUTDOOR + "|2019F99999999", new WarrantyRepository.LocationListener2() {
            public void onFound(AirSystemInfo.UnitInfo unit) { result = unit; }
            public void onNotFound() { result = "not found"; }
        });
        await(() -> result != null);
        assertEquals("not found", result);
    }
}
