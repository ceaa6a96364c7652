/*
 * Checks that a model 8 unit on the account, with nothing found on the LAN, is driven over MQTT
 * through an embedded Moquette broker. It also holds the sign-in and device-list setup that
 * LocalAirConnectionTest uses. Each test starts the broker first, because startBroker also
 * publishes its port through landenor.mqtt.port; then come the unit's MQTT side and the device
 * list. State the app sets on the main looper is only seen through idleUntil. stop resets every
 * client before the broker and unit go down.
 */
package app.landenor.libs;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.standin.UnitStandIn;
import io.moquette.broker.Server;

/** Remote control of an account unit with model 6 or more through the MQTT broker, from the device list. */
@RunWith(RobolectricTestRunner.class)
public class MqttAirConnectionTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private Server broker;
    private UnitStandIn unit;

    /** The embedded broker on a free loopback port, given to the app through the address setting. */
    public static Server startBroker() throws Exception {
        Server broker = new Server();
        Properties p = new Properties();
        p.setProperty("host", AppState.getHost());
        // A ServerSocket on port 0 gets a free port number from the system. It is closed at once
        // so the broker can bind that same number.
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        p.setProperty("port", String.valueOf(port));
        // Anonymous clients, no persistence and no telemetry keep the broker within the test.
        // netty.epoll set to false keeps Netty off its native epoll transport.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        broker.startServer(p);
        // The port reaches the app the same way the unit port does in the TCP tests: a system
        // property, then reloadAddresses.
        System.setProperty("landenor.mqtt.port", String.valueOf(port));
        AppState.reloadAddresses();
        return broker;
    }

    /** Runs the main looper (where the app's handlers live) until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric runs tasks posted to the main looper only when the test idles it, so
            // each round drains that queue before sleeping 20 ms. Like waitUntil, this returns
            // quietly on timeout.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Signs in and adds the unit as the app does, then opens the device list (drawer page 0) with nothing
     * found on the LAN; returns the client the list made for the unit.
     */
    static PollingTimer openDeviceList(String serial, String model) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppState.systemInfo.sessions.clear();  // a fresh process
        Map<String, String> form = new HashMap<>();
        form.put("cus_email", "owner@example.com");
        form.put("cus_password", "secret1");
        HttpClient.post(AppState.baseUrls[0] + AppState.accountPath, form);
        // done is a one-element array so the anonymous callbacks can write to it. It holds ok or
        // failed after sign-in, then added or the error message after adding the unit.
        final String[] done = {null};
        new LoginPrefs(app, "owner@example.com", "secret1", new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { done[0] = "ok"; }
            public void onFailure() { done[0] = "failed"; }
        });
        await(() -> done[0] != null);
        new LoginPrefs(app, "Hall", serial, new LoginPrefs.AddAirCallback() {
            public void onSuccess() { done[0] = "added"; }
            public void onError(String message) { done[0] = message; }
        });
        // The second wait is for done to change from ok. If sign-in had failed, done already holds
        // failed, so the wait ends at once and the assertion shows it.
        await(() -> !"ok".equals(done[0]));
        assertEquals("added", done[0]);
        // The model a scan on the LAN once read from the unit stays on the account's unit (null: never seen).
        if (model != null)
            ((AirStatus) AppState.systemInfo.sessions.get(serial)).identity.modelNumber = model;
        // An empty IP_LIST means no unit was found on the LAN, so any client the list makes for
        // the unit goes through the account.
        Robolectric.buildActivity(DeviceManagement.class, new Intent(app, DeviceManagement.class)
                .putStringArrayListExtra("IP_LIST", new ArrayList<String>())).setup();
        // Waits for the list to put exactly one client into the static UnitAirClient.airUnits;
        // that client is the one returned.
        idleUntil(() -> UnitAirClient.airUnits.size() == 1, 8000);
        assertEquals(1, UnitAirClient.airUnits.size());
        return UnitAirClient.airUnits.get(0);
    }

    @After
    public void stop() {
        // airUnits is static and outlives each test, so every client is reset and the list
        // emptied. The looper is then idled so anything still posted to it runs before the unit
        // and broker shut down.
        for (PollingTimer client : UnitAirClient.airUnits)
            client.reset();
        UnitAirClient.airUnits.clear();
        shadowOf(Looper.getMainLooper()).idle();
        if (unit != null)
            unit.close();
        if (broker != null)
            broker.stopServer();
    }

    @Test
    public void statusComesFromTheUnitAndACommandChangesIt() throws Exception {
        broker = startBroker();
        unit = new UnitStandIn("SN00A1000801", "Hall", "0000", 8);
        unit.startMqtt();
        PollingTimer client = openDeviceList("SN00A1000801", "8");
        // With model 8 recorded on the account's unit, the list made an MqttAirConnection.
        assertTrue(client instanceof MqttAirConnection);
        final AirStatus status = client.status;
        idleUntil(() -> status.airInfoReceived, 8000);
        assertTrue(status.airInfoReceived);
        assertEquals(50, status.modeSettings.getSlot2());

        // receiveByte(62) changes slot 2 from 50 to 62 on the unit, and the status follows.
        client.receiveByte((byte) 62);
        idleUntil(() -> status.modeSettings.getSlot2() == 62, 8000);
        assertEquals(62, unit.slot(2));
        assertEquals(62, status.modeSettings.getSlot2());
    }

    @Test
    public void theUnitsPm25FilterLevelsOzoneTypeAndCapacityReachTheStatus() throws Exception {
        broker = startBroker();
        unit = new UnitStandIn("SN00A1000801", "Hall", "0000", 8);
        // These values are set before startMqtt, ahead of any status the unit sends. The
        // assertions map register 0x2006 to word 84, 0x1027 to slot 27, 0x1017 to timer word 14,
        // and filter levels 2 and 3 to slots 92 and 93.
        unit.setRegister(0x2006, 35);       // PM2.5
        unit.setRegister(0x1027, 2);        // ozone type
        unit.setRegister(0x1017, 18);       // capacity, kBTU
        unit.setFilterLevel(2, 70);         // HEPA
        unit.setFilterLevel(3, 40);         // UFT
        unit.startMqtt();
        final AirStatus status = openDeviceList("SN00A1000801", "8").status;
        idleUntil(() -> status.airInfoReceived, 8000);
        assertTrue(status.airInfoReceived);
        assertEquals(35, status.modeSettings.getWord84());
        assertEquals(2, status.modeSettings.getSlot27());
        assertEquals(18, status.timerSettings.getWord14());
        assertEquals(70, status.modeSettings.getSlot92());
        assertEquals(40, status.modeSettings.getSlot93());
    }
}
