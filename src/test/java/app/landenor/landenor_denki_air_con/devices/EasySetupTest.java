package app.landenor.landenor_denki_air_con.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Duration;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.UnitStandIn;

/** Easy setup over UDP: the frame reaches the stand-in unit, which decodes it from the datagram lengths. */
@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {
    private UnitStandIn unit;

    @Before
    public void start() throws Exception {
        // The app sends from local port 7000, so the unit listens on another free port.
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // It can bind port 7000 only once no other build on this machine holds it.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            try (DatagramSocket app = new DatagramSocket(7000)) {
                break;
            } catch (SocketException held) {
                Thread.sleep(200);
            }
        }
        System.setProperty("landenor.udp.port", String.valueOf(port));
        AppState.reloadAddresses();
        unit = new UnitStandIn("SN0042", "Bedroom", "1234", 3);
        unit.startUdp();
    }

    @After
    public void stop() {
        unit.close();
        System.clearProperty("landenor.udp.port");
        AppState.reloadAddresses();
    }

    @Test
    public void frameWithSsidPasswordAndSerialReachesTheUnit() throws Exception {
        // As the e-warranty scan starts it: the scanned serial under the key "serail".
        Intent intent = new Intent().putExtra("serail", "SN0042");
        ActivityController<EasySetup_Main> controller = Robolectric.buildActivity(EasySetup_Main.class, intent).setup();
        EasySetup_Main activity = controller.get();

        ((EditText) activity.findViewById(R.id.editTxtEnterSSID)).setText("HomeNet");
        ((EditText) activity.findViewById(R.id.editTxtEnterPassword)).setText("pass-1234");
        activity.findViewById(R.id.btnSubmit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long end = System.currentTimeMillis() + 15000;
        while (unit.easySetup == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertArrayEquals(new String[]{"HomeNet", "pass-1234", "SN0042"}, unit.easySetup);

        // After 50 s the screen stops sending and closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertTrue(EasySetup_Main.setupFinished);
        assertTrue(activity.isFinishing());
    }
}
