/*
 * Drives the login screen under Robolectric against the backend from BackendRule, using the
 * ShellFlow helpers openLogin, next, started and idle to follow which activity each action opens.
 * Each test checks the screen it reaches and the state left in AppState or in the backend's
 * accounts. The @After hook clears the Facebook sign-in account set with
 * FacebookSdk.setSignInAccount, so it does not carry over into later tests.
 */
package app.landenor.landenor_denki_air_con;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The login screen: e-mail login in two stages, auto-login, Facebook, ad-hoc mode. */
@RunWith(RobolectricTestRunner.class)
public class AccessLoginTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @After
    public void noFacebookAccount() {
        FacebookSdk.setSignInAccount(null, null, null);
    }

    /**
     * Fills both fields before clicking, because the click reads them at that moment.
     */
    private void login(Core2019AccessLoginFirstState screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.editTxtEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.editTxtPassword)).setText(password);
        ((Button) screen.findViewById(R.id.btnEnterLogin)).performClick();
    }

    @Test
    public void emailLoginInTwoStagesThenAutoLoginWithTheSavedCredentials() throws Exception {
        ShellFlow.register("ann@example.com", "secret1");
        login(openLogin(), "ann@example.com", "secret1");
        AccessLoginSuccess success = next(AccessLoginSuccess.class);
        assertTrue(((TextView) success.findViewById(R.id.txtWelcome)).getText().toString().contains("ann@example.com"));
        // The token server got the push token with the login (stage two).
        assertTrue(backend.server.accounts.account("ann@example.com").pushTokens.contains(AppState.settings.fcmToken));

        // With the token cleared, reopening the login screen has to log in again from the saved
        // credentials and set a new token.
        AppState.jobLists.authToken = null;
        openLogin();
        next(AccessLoginSuccess.class);
        assertNotNull(AppState.jobLists.authToken);
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        ShellFlow.register("ann@example.com", "secret1");
        login(openLogin(), "ann@example.com", "wrong");
        // Waits until the progress dialog has been replaced, because the error dialog only appears
        // after the backend answers.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Please login again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // started() being null means no activity was opened after the failed login.
        assertNull(started());
    }

    @Test
    public void facebookLoginThroughTheSignInService() throws Exception {
        // With an account set, the Facebook button signs in and the backend account gets fbId
        // "1001".
        FacebookSdk.setSignInAccount("1001", "Ann Lee", "ann@example.com");
        Core2019AccessLoginFirstState screen = openLogin();
        ((LoginButton) screen.findViewById(R.id.btnLoginWithFacebook)).performClick();
        next(AccessLoginSuccess.class);
        BackendAccounts.Account account = backend.server.accounts.account("ann@example.com");
        assertEquals("1001", account.fbId);
        assertEquals("ann@example.com", AppState.systemInfo.email);
    }

    @Test
    public void facebookLoginWithoutAnAccountIsCancelled() throws Exception {
        Core2019AccessLoginFirstState screen = openLogin();
        ((LoginButton) screen.findViewById(R.id.btnLoginWithFacebook)).performClick();
        // With no account set, the click is cancelled; after idling no activity has been started.
        idle(100);
        assertNull(started());
    }

    @Test
    public void onTheUnitsHotspotTheAppSkipsLogin() throws Exception {
        // Makes Wi-Fi the connected active network and sets the SSID of the unit's own hotspot,
        // which the screen checks when it opens.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(app().getSystemService(WifiManager.class).getConnectionInfo()).setSSID("Landenor Denki Inverter");

        openLogin();
        AlertDialog adHoc = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ad-Hoc Mode", ((TextView) shadowOf(adHoc).getCustomTitleView()).getText().toString());
        // The neutral button picks ad-hoc mode, which sets AppState.adHoc and goes on to the
        // success screen without a login.
        adHoc.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertTrue(AppState.adHoc);
        next(AccessLoginSuccess.class);
    }
}
