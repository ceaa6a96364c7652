/*
 * Starts a UnitStandIn on a free TCP port, points AppState at it through the landenor.unit.port
 * system property, and runs UnitAirClient under Robolectric with its worker started. Each test
 * selects a fresh AirStatus with period 5, waits until the first read sets airInfoReceived and the
 * serial, and then checks the decoded fields. The Wi-Fi test also raises three change flags and
 * expects them to be cleared once the unit's text registers 0x3100 to 0x3102 hold the new values.
 */
package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.libs.AirStatus;
import app.landenor.standin.UnitStandIn;

/** Background sync of the selected unit: register poll and the Wi-Fi set-up writes. */
@RunWith(RobolectricTestRunner.class)
public class UnitAirClientTest {
    private UnitStandIn unit;
    private ServiceController<UnitAirClient> controller;

    @Before
    public void start() throws Exception {
        unit = new UnitStandIn("SN0040", "Garage", "9999", 4);
        // start(0) lets the system pick a free port; reloadAddresses comes after setProperty so
        // AppState reads the new port.
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        AppState.reloadAddresses();
        // As the login screen binds it and starts its worker.
        controller = Robolectric.buildService(UnitAirClient.class).create();
        controller.get().startWorker();
    }

    @After
    public void stop() {
        // Resets the static selection to null with period 20, so the next test starts with no unit
        // selected.
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        controller.destroy();
        unit.close();
    }

    /** Lets the main looper run, as in the app, where the client's sync timer ticks. */
    private static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the paused main looper's clock by 100 ms, so tasks the client has posted
            // for later come due; a plain idle would not move time forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void theUnitIsReadAndTheWifiSettingsAreWritten() throws Exception {
        // As AddAirConfig selects the unit it sets up.
        final AirStatus air = new AirStatus();
        UnitAirClient.setAirInfoWithPeriod(air, 5);
        // Waits on both conditions, because airInfoReceived alone could come from a read before
        // the serial is filled.
        waitUntil(() -> air.airInfoReceived && air.identity.serial.equals("SN0040"), 5000);
        assertTrue(air.airInfoReceived);
        assertEquals("SN0040", air.identity.serial);
        // The name is a fixed-size byte field padded after the text, so it is trimmed before
        // comparing.
        assertEquals("Garage", new String(air.modeSettings.getName()).trim());
        assertEquals(4, air.modeSettings.getSlot80());

        // Each flag marks one field to write; the client clears a flag once its write is done.
        air.routerSsidChanged = true;
        air.routerPasswordChanged = true;
        air.networkModeChanged = true;
        air.multiCommandFlag = true;
        air.errorData.setString32("HomeNet".getBytes());
        air.errorData.setString64("wifi-pass".getBytes());
        air.errorData.setString0("STA".getBytes());
        // The command string is empty; the result is checked through the cleared flags and the
        // unit's registers.
        air.sendRawCommand("");
        waitUntil(() -> !air.routerSsidChanged && !air.routerPasswordChanged && !air.networkModeChanged, 5000);
        assertFalse(air.routerSsidChanged || air.routerPasswordChanged || air.networkModeChanged);
        assertEquals("HomeNet", unit.text(0x3101));
        assertEquals("wifi-pass", unit.text(0x3102));
        assertEquals("STA", unit.text(0x3100));
    }

    @Test
    public void aSystemPowerOf900WattsIsReadAs900() throws Exception {
        // 900 = 0x0384: the low byte is 0x84.
        unit.setRegister(0x2001, 900);
        final AirStatus air = new AirStatus();
        UnitAirClient.setAirInfoWithPeriod(air, 5);
        waitUntil(() -> air.airInfoReceived && air.identity.serial.equals("SN0040"), 5000);
        assertTrue(air.airInfoReceived);
        // Checks that both bytes are combined: reading only the low byte 0x84 would give 132
        // instead of 900.
        assertEquals(900, air.timerState.getWord26());
    }
}
