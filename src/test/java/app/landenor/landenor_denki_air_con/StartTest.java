/*
 * Drives the app's first screens under Robolectric through the ShellFlow helpers (launch, next,
 * idle, show, register) and checks which activity each step starts. The online test walks
 * MainActivity's licence page, then the agreement screen, whose checkbox gates Continue, and ends
 * at login. The offline test removes the active network, so MainActivity finishes straight into
 * login. The third test brings up BackendRule, a unit on a port of its own and an MQTT broker,
 * registers an account that holds the unit, and taps through to DeviceManagement. Its finally
 * block stops the unit, the broker and the backend, so a failed step still shuts them down.
 */
package app.landenor.landenor_denki_air_con;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.landenor.libs.MqttAirConnectionTest;
import app.landenor.standin.UnitStandIn;
import io.moquette.broker.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: permissions, the saved language, the licence and agreement, or login at once offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineStartShowsTheLicenceThenTheAgreementThenLogin() throws Exception {
        // The language is saved before launch so MainActivity finds TEXT_JP when it is created;
        // the locale check below expects it as language "ja".
        app().getSharedPreferences("LANGUAGE_CONFIG", 0).edit().putString("language_config", "TEXT_JP").commit();
        MainActivity main = launch(launcherIntent());
        // MainActivity asks for the whole PERMISSIONS array at start with request code 1. The two
        // lists are compared element by element, so the order of the request must match the array.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        assertEquals("ja", main.getResources().getConfiguration().locale.getLanguage());
        // A visible scroll view marks the online start. The licence there is the asset page loaded
        // into webView1.
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());
        assertEquals("file:///android_asset/worksheet/license_agreement.html",
                shadowOf((WebView) main.findViewById(R.id.webView1)).getLastLoadedUrl());

        ((Button) main.findViewById(R.id.btnAccept)).performClick();
        // Accepting finishes MainActivity, and next() takes the activity it started, here the
        // agreement screen.
        assertTrue(main.isFinishing());
        AccessLicenseAgreement agreement = next(AccessLicenseAgreement.class);
        Button next = agreement.findViewById(R.id.btnContinue);
        // Continue starts disabled and is enabled only by checking chbAccept; the test checks both
        // states before tapping it.
        assertFalse(next.isEnabled());
        ((CheckBox) agreement.findViewById(R.id.chbAccept)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        next(Core2019AccessLoginFirstState.class);
    }

    @Test
    public void offlineStartOpensLoginAtOnce() throws Exception {
        // A null active network is what makes this start offline. MainActivity then finishes at
        // once with the licence scroll view GONE.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = launch(launcherIntent());
        assertTrue(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        next(Core2019AccessLoginFirstState.class);
    }

    /** The start command (README): the stand-ins on loopback, then the way a user reaches the device list. */
    @Test
    public void startCommandWalksToTheDeviceList() throws Throwable {
        // BackendRule is driven by hand with before() and after() rather than as a @Rule, so its
        // start and stop are ordered with the unit and broker inside one try/finally.
        BackendRule backend = new BackendRule();
        backend.before();
        UnitStandIn unit = new UnitStandIn("6E000000030000", "Living", "1234", 3);
        // start(0) returns the port the unit got. The property must be set before
        // reloadAddresses(), or AppState would keep the old unit address.
        System.setProperty("landenor.unit.port", String.valueOf(unit.start(0)));
        AppState.reloadAddresses();
        // Requests to the backend that are meant for the unit are handed to unit::relay.
        backend.server.unitRelay = unit::relay;
        Server broker = MqttAirConnectionTest.startBroker();
        unit.startMqtt();
        try {
            register("ann@example.com", "secret1");
            // The account already has the unit, as the device editor adds it.
            java.util.Map<String, String> add = new java.util.HashMap<>();
            add.put("cus_email", "ann@example.com");
            add.put("cus_token", backend.server.accounts.account("ann@example.com").token);
            add.put("air_name", "Living");
            add.put("air_serial", unit.serial);
            // The add-unit post uses the token that the backend issued to the account at
            // registration, so the account already lists the unit before the app logs in.
            app.landenor.libs.HttpClient.post(AppState.baseUrls[0] + AppState.addAirPath, add);
            MainActivity main = launch(launcherIntent());
            show("start", main);
            ((Button) main.findViewById(R.id.btnAccept)).performClick();
            AccessLicenseAgreement agreement = next(AccessLicenseAgreement.class);
            show("licence", agreement);
            ((CheckBox) agreement.findViewById(R.id.chbAccept)).setChecked(true);
            ((Button) agreement.findViewById(R.id.btnContinue)).performClick();
            Core2019AccessLoginFirstState login = next(Core2019AccessLoginFirstState.class);
            ((EditText) login.findViewById(R.id.editTxtEmail)).setText("ann@example.com");
            ((EditText) login.findViewById(R.id.editTxtPassword)).setText("secret1");
            show("login", login);
            ((Button) login.findViewById(R.id.btnEnterLogin)).performClick();
            AccessLoginSuccess success = next(AccessLoginSuccess.class);
            show("logged in", success);
            // Gives AccessLoginSuccess 5000 ms of idle time before DeviceManagement is expected as
            // the next activity.
            idle(5000);
            DeviceManagement shell = next(DeviceManagement.class);
            // The device list fragment, tagged "0", arrives asynchronously. await polls until it
            // exists, and the short idle after it lets its views settle before the screenshot.
            BackendRule.await(() -> shell.getSupportFragmentManager().findFragmentByTag("0") != null);
            idle(100);
            show("device list", shell);
            // Reaching the device list is proved by the title matching the first entry of
            // slide_menu_array.
            assertEquals(shell.getResources().getStringArray(R.array.slide_menu_array)[0],
                    ((TextView) shell.findViewById(R.id.txtTitle)).getText().toString());
        } finally {
            // Runs even when a step above fails, so the unit, the broker and the backend are
            // always stopped.
            unit.close();
            broker.stopServer();
            backend.after();
        }
    }
}
