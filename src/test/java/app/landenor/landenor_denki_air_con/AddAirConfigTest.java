package app.landenor.landenor_denki_air_con;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.standin.UnitStandIn;

/** Pushing the home Wi-Fi to a new unit over TCP, then rejoining the home network. */
@RunWith(RobolectricTestRunner.class)
public class AddAirConfigTest {
    private UnitStandIn unit;
    private ServiceController<UnitAirClient> client;

    @Before
    public void start() throws Exception {
        unit = new UnitStandIn("SN0077", "Study", "4321", 3);
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        AppState.reloadAddresses();
        // As the login screen binds the sync service and starts its worker.
        client = Robolectric.buildService(UnitAirClient.class).create();
        // The worker is started on the created service before any screen opens, as the login
        // screen does.
        client.get().startWorker();
    }

    @After
    public void stop() {
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        client.destroy();
        unit.close();
        System.clearProperty("landenor.unit.port");
        AppState.reloadAddresses();
    }

    /**
     * Each pass advances the main looper by 100 ms of virtual time and sleeps 20 ms of real time
     * so the socket threads can make progress. A 32 s delay in the app therefore takes about 320
     * passes. The loop stops quietly when the budget runs out, so callers assert afterwards.
     */
    private static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void ssidPasswordAndStaReachTheUnitThenThePhoneRejoinsHome() throws Exception {
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "10:00:00:00:00:01";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // As the home Wi-Fi picker starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAirConfig.class)
                .putExtra("CONFIG_SSID", "HomeNet")
                .putExtra("CONFIG_PASS", "wifi-pass")
                .putExtra("CONFIG_RESULT", new AddAirConfig.ScanResultParcel(home));
        AddAirConfig activity = Robolectric.buildActivity(AddAirConfig.class, intent).setup().get();

        // The wait is on the "STA" value at 0x3100; once it appears, the SSID and password at the
        // two following addresses are checked.
        idleUntil(() -> unit.text(0x3100).equals("STA"), 10000);
        assertEquals("HomeNet", unit.text(0x3101));
        assertEquals("wifi-pass", unit.text(0x3102));
        assertEquals("STA", unit.text(0x3100));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifi);
        // Rejoining home means exactly one saved configuration with the SSID and key in quotes and
        // WPA-PSK key management, enabled with its boolean flag true.
        idleUntil(() -> shadowWifi.getLastEnabledNetwork() != null, 10000);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"HomeNet\"", joined.SSID);
        assertEquals("\"wifi-pass\"", joined.preSharedKey);
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowWifi.wasConfigurationSaved());
        assertTrue(shadowWifi.getLastEnabledNetwork().second);

        // The screen closes itself 32 s later.
        idleUntil(activity::isFinishing, 45000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoNetworkPickedTheUnitGetsTheWifiAndTheScreenStillCloses() throws Exception {
        // As the home Wi-Fi picker starts it when Submit is tapped with no network picked from its list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAirConfig.class)
                .putExtra("CONFIG_SSID", "HomeNet")
                .putExtra("CONFIG_PASS", "wifi-pass")
                .putExtra("CONFIG_RESULT", new AddAirConfig.ScanResultParcel((ScanResult) null));
        AddAirConfig activity = Robolectric.buildActivity(AddAirConfig.class, intent).setup().get();

        idleUntil(() -> unit.text(0x3100).equals("STA"), 10000);
        assertEquals("HomeNet", unit.text(0x3101));
        assertEquals("wifi-pass", unit.text(0x3102));

        // The rejoin attempts give up after about 5 s and the screen closes 32 s later.
        idleUntil(activity::isFinishing, 60000);
        assertTrue(activity.isFinishing());
    }
}
