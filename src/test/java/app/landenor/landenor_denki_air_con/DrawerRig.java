package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.PollingTimer;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Signs a customer in on the backend stand-in as the login screens do, and opens the drawer shell's pages. */
public class DrawerRig {
    private static volatile String result;
    private static ActivityController<DeviceManagement> controller;

    /** An account (legacy server) logged in on both servers; the push token "fcm-" + email goes with the token login. */
    public static void signIn(String email) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AppUtil.setLoginData(context, null);
        AppState.systemInfo.sessions.clear();
        AppState.systemInfo.units.clear();
        result = null;
        new LoginPrefs(context, email, "secret1", new LoginPrefs.PasswordLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        result = null;
        new LoginPrefs(context, email, "secret1", new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        assertEquals("ok", result);
        AppState.settings.fcmToken = "fcm-" + email;
        result = null;
        new ApiClient().submitLogin(AppState.settings.fcmToken, email, "secret1", new ApiClient.LoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String code) { result = "error " + code; }
        });
        await(() -> result != null);
        assertEquals("ok", result);
    }

    /** The shell as the login success screen starts it (no units found on the LAN), its first page shown. */
    public static DeviceManagement openShell() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManagement.class)
                .putStringArrayListExtra("IP_LIST", new ArrayList<String>());
        controller = Robolectric.buildActivity(DeviceManagement.class, intent).setup();
        await(() -> shell().getSupportFragmentManager().findFragmentByTag("0") != null);
        return shell();
    }

    /** The shell on screen (a recreated shell is a new instance). */
    public static DeviceManagement shell() {
        return controller.get();
    }

    /** The user comes back to the shell from a screen it opened. */
    public static void backToShell() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the unit connections the device list started, so that none outlives the test. */
    public static void closeShell() {
        for (PollingTimer unit : new ArrayList<PollingTimer>(UnitAirClient.airUnits)) {
            unit.reset();
            unit.stop();
        }
        UnitAirClient.airUnits.clear();
        UnitAirClient.pendingUnits.clear();
    }

    /** Taps the drawer entry; the page the shell builds for it. */
    public static Fragment openPage(DeviceManagement shell, int position) throws Exception {
        ListView drawer = shell.findViewById(R.id.listDrawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("" + position) != null);
        idle(50);
        return shell.getSupportFragmentManager().findFragmentByTag("" + position);
    }

    public static void idle(long millis) {
        BackendRule.idle(millis);
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
