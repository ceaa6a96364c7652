package app.landenor.landenor_denki_air_con;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.adapters.DeviceEditAdapter;
import app.landenor.standin.UnitStandIn;

import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LAN discovery: the ping sweep of the phone's Wi-Fi /24 and the neighbour table find the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {
    private final UnitStandIn unit = new UnitStandIn("6E00000003001", "Living", "1234", 3);
    @Rule
    public LanRule lan = new LanRule(unit);
    private ServiceController<UnitAirClient> client;

    @After
    public void stop() {
        DrawerRig.closeShell();
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        if (client != null) client.destroy();
    }

    /** Waits as the user does: the main thread's clock goes on (the sync service's timer runs on it). */
    private static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("not in 20 s", System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(20);
        }
    }

    @Test
    public void loginSuccessScanFindsTheUnitAndOpensTheDeviceListWithItsAddress() throws Exception {
        register("ann@example.com", "secret1");
        login("ann@example.com", "secret1");
        // The sweep runs while the success screen shows; the device list opens 5 s later.
        Thread.sleep(4500);
        idle(5000);
        DeviceManagement shell = next(DeviceManagement.class);
        assertTrue(shell.getIntent().getStringArrayListExtra("IP_LIST").contains(lan.unitIp));
        // The device list queries the addresses; its scan note goes when it is done.
        until(() -> shell.findViewById(R.id.txtScan) != null
                && shell.findViewById(R.id.txtScan).getVisibility() == android.view.View.INVISIBLE);
    }

    @Test
    public void afterTheWifiPushTheEditorRescanFindsTheNewUnit() throws Exception {
        // A new process: no units of an earlier session; the login screen starts the sync service.
        AppState.systemInfo.sessions.clear();
        UnitAirClient.airUnits.clear();
        client = Robolectric.buildService(UnitAirClient.class).create();
        client.get().startWorker();
        ActivityController<DeviceEdit> editor = Robolectric.buildActivity(DeviceEdit.class).setup();
        ListView more = editor.get().findViewById(R.id.listMore);
        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        assertEquals(AddAirVideoTutorial.class.getName(), takeStarted().getComponent().getClassName());

        android.net.wifi.ScanResult home = new android.net.wifi.ScanResult();
        home.SSID = "HomeNet";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        Intent intent = new Intent(app(), AddAirConfig.class).putExtra("CONFIG_SSID", "HomeNet")
                .putExtra("CONFIG_PASS", "wifi-pass").putExtra("CONFIG_RESULT", new AddAirConfig.ScanResultParcel(home));
        // On the unit's own access point the address setting is the unit's; then back on the home Wi-Fi.
        String lanHost = AppState.getHost();
        System.setProperty("landenor.host", lan.unitIp);
        AppState.reloadAddresses();
        Robolectric.buildActivity(AddAirConfig.class, intent).setup();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        until(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        assertEquals("STA", unit.text(0x3100));
        System.setProperty("landenor.host", lanHost);
        AppState.reloadAddresses();

        // The user comes back to the editor, which scans the LAN again.
        editor.pause().stop().restart().start().resume();
        ListView found = editor.get().findViewById(R.id.listNewAir);
        until(() -> found.getAdapter().getCount() == 1
                && unit.serial.equals(((DeviceEditAdapter) found.getAdapter()).getDevice(0).status.identity.serial));
    }
}
