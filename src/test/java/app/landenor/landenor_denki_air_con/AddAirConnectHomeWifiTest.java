package app.landenor.landenor_denki_air_con;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home Wi-Fi picker: the server's SSID list and the scan, units' own access points left out. */
@RunWith(RobolectricTestRunner.class)
public class AddAirConnectHomeWifiTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Builds a WPA2 scan entry; level is the signal in dBm, so -20 is stronger than -70.
     */
    private static ScanResult ap(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    /** Runs the main looper until a dialog with a list of networks is up. */
    private static CharSequence[] awaitNetworkList(AlertDialog before) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != before && d.isShowing() && shadowOf(d).getItems() != null)
                return shadowOf(d).getItems();
            Thread.sleep(10);
        }
        throw new AssertionError("no network list in 10 s");
    }

    @Test
    public void serverListMatchedWithTheScanStrongestFirst() throws Exception {
        backend.server.ssids.addAll(Arrays.asList("HomeNet", "Office"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        scan.add(ap("HomeNet", "10:00:00:00:00:01", -70));
        scan.add(ap("Office", "10:00:00:00:00:02", -40));
        scan.add(ap("HomeNet", "10:00:00:00:00:03", -50));
        // The two entries whose BSSIDs start with 70:68:79, at -30 and -20, appear in neither of
        // the lists checked below.
        scan.add(ap("UNIT-SN0001", "70:68:79:00:00:01", -30));
        scan.add(ap("HomeNet", "70:68:79:00:00:02", -20));
        scan.add(ap("Cafe", "10:00:00:00:00:04", -60));
        shadowOf(wifi).setScanResults(scan);

        AddAirConnectHomeWifi activity = Robolectric.setupActivity(AddAirConnectHomeWifi.class);

        // The server's networks that the scan hears, in the server's order, each strongest first.
        CharSequence[] offered = awaitNetworkList(null);
        // Traced: the server lists HomeNet and Office. HomeNet is heard at -50 and -70 (the -20
        // one is left out), and Office at -40, giving HomeNet, HomeNet, Office.
        assertArrayEquals(new CharSequence[]{"HomeNet", "HomeNet", "Office"}, offered);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(first).clickOnItem(0);

        // Tapping the SSID field lists every network heard, strongest first.
        activity.findViewById(R.id.editTxtEnterSSID).performClick();
        // Traced by strength: Office -40, HomeNet -50, Cafe -60, HomeNet -70; Cafe (not on the
        // server's list) is included here.
        assertArrayEquals(new CharSequence[]{"Office", "HomeNet", "Cafe", "HomeNet"}, awaitNetworkList(first));
        // Item 2 is Cafe; its BSSID, ending in 04, is what the parcel passed to AddAirConfig must
        // carry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        ((EditText) activity.findViewById(R.id.editTxtEnterPassword)).setText("secret-99");
        activity.findViewById(R.id.btnSubmit).performClick();
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAirConfig.class.getName(), config.getComponent().getClassName());
        assertEquals("Cafe", config.getStringExtra("CONFIG_SSID"));
        assertEquals("secret-99", config.getStringExtra("CONFIG_PASS"));
        AddAirConfig.ScanResultParcel picked = config.getParcelableExtra("CONFIG_RESULT");
        assertNotNull(picked);
        assertEquals("10:00:00:00:00:04", picked.getScanResult().BSSID);
    }
}
