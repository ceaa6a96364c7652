/*
 * Calls the account server through LoginPrefs, whose constructors start a request chosen by the
 * callback type passed in, and through DeviceRegistrar. Each test then checks the answer as well
 * as what the backend and AppState.systemInfo hold afterwards. Each helper clears result, starts
 * one call and polls until a callback writes it, so result always belongs to the latest call.
 * Within a test the calls build on one another: registration, then login, then calls that use the
 * session the login stored.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account server calls of the login, sign-up, unit, energy and card screens, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class LoginPrefsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Volatile so that a write from the callback's thread is seen by the polling loop; null means
     * that no answer has come yet.
     */
    private volatile String result;

    private void register(String email, String password) throws Exception {
        result = null;
        new LoginPrefs(context, email, password, new LoginPrefs.PasswordLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
    }

    private void login(String email, String password) throws Exception {
        result = null;
        new LoginPrefs(context, email, password, new LoginPrefs.EmailLoginCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
    }

    @Test
    public void registerThenLoginRefusesAWrongPassword() throws Exception {
        register("dan@example.com", "pw1");
        assertEquals("ok", result);
        BackendAccounts.Account account = backend.server.accounts.account("dan@example.com");
        assertEquals("pw1", account.password);
        // A second registration of the same email is refused even with another password.
        register("dan@example.com", "other");
        assertEquals("failed", result);

        login("dan@example.com", "bad");
        assertEquals("failed", result);
        // A refused login leaves systemInfo.email empty and saves no login.
        assertEquals("", AppState.systemInfo.email);
        assertFalse(new LoginPrefs(context).isLoggedIn());

        login("dan@example.com", "pw1");
        assertEquals("ok", result);
        assertEquals("dan@example.com", AppState.systemInfo.email);
        // A good login copies the account's token into systemInfo, and the saved preferences keep
        // both the user and the password.
        assertEquals(account.token, AppState.systemInfo.token);
        LoginPrefs prefs = new LoginPrefs(context);
        assertTrue(prefs.isLoggedIn());
        assertEquals("dan@example.com", prefs.getSavedUser());
        assertEquals("pw1", prefs.getSavedArg0());
    }

    @Test
    public void addUnitCardListEnergyAndDelete() throws Exception {
        register("eve@example.com", "pw1");
        login("eve@example.com", "pw1");
        BackendAccounts.Account account = backend.server.accounts.account("eve@example.com");

        result = null;
        // This overload adds a unit, name first and serial second: the server stores the name in
        // the unit's info map, and the app opens a session keyed by the serial.
        new LoginPrefs(context, "Living room", "SER0001", new LoginPrefs.AddAirCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        assertEquals("ok", result);
        assertEquals("Living room", account.units.get("SER0001").info.get("name"));
        assertNotNull(AppState.systemInfo.sessions.get("SER0001"));

        LoginPrefs.CustomFunctionCallback cards = new LoginPrefs.CustomFunctionCallback() {
            public void onSuccess(String functions) { result = functions; }
            public void onError(String message) { result = "error " + message; }
        };
        result = null;
        // A non-null function list is written to the server; passing null instead reads the stored
        // list back through onSuccess.
        new LoginPrefs(context, "SER0001", "mode,fan,swing", cards);
        await(() -> result != null);
        assertEquals("mode,fan,swing", account.units.get("SER0001").customFunction);
        result = null;
        new LoginPrefs(context, "SER0001", null, cards);
        await(() -> result != null);
        assertEquals("mode,fan,swing", result);

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // 12.5 kWh on today's date comes back as the text "12.50", keyed by the yyyy-MM-dd day in
        // the daily entries and by its first seven characters, yyyy-MM, in the monthly ones.
        backend.server.accounts.addEnergy("SER0001", today, 12.5, 3);
        result = null;
        new LoginPrefs(context, "SER0001", new LoginPrefs.DailyEnergyCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        assertEquals("12.50", AppState.systemInfo.catalog.primaryEntries.get(today).key);
        assertEquals("kWh", AppState.systemInfo.catalog.subtitle);
        result = null;
        new LoginPrefs(context, "SER0001", new LoginPrefs.MonthlyEnergyCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        assertEquals("12.50", AppState.systemInfo.catalog.secondaryEntries.get(today.substring(0, 7)).key);

        result = null;
        // Deleting removes the unit on the server and its session in the app.
        new LoginPrefs(context, "SER0001", new LoginPrefs.DeleteAirCallback() {
            public void onSuccess() { result = "ok"; }
            public void onError(String message) { result = "error " + message; }
        });
        await(() -> result != null);
        assertEquals("ok", result);
        assertFalse(account.units.containsKey("SER0001"));
        assertNull(AppState.systemInfo.sessions.get("SER0001"));
    }

    private void registerPush(String token) throws Exception {
        result = null;
        new DeviceRegistrar().register(token, new DeviceRegistrar.RegisterCallback() {
            public void onSuccess() { result = "ok"; }
            public void onFailure(String message) { result = "error " + message; }
        });
        await(() -> result != null);
    }

    @Test
    public void pushTokenIsRegisteredForTheSignedInUser() throws Exception {
        register("gus@example.com", "pw1");
        login("gus@example.com", "pw1");
        registerPush("push-1");
        assertEquals("ok", result);
        assertTrue(backend.server.accounts.account("gus@example.com").pushTokens.contains("push-1"));

        // Replacing the session token with one the server never issued makes the push registration
        // fail, so the call depends on that token.
        AppState.systemInfo.token = "stale";
        registerPush("push-2");
        assertTrue(result.startsWith("error"));
    }

    @Test
    public void facebookLoginRegistersThenSignsIn() throws Exception {
        // Sets a Facebook account and a token valid for one hour before the listener-only overload
        // runs. The server then holds an account under that email with the Facebook id, and the
        // app takes the email.
        FacebookSdk.setSignInAccount("fb-77", "Hana Sato", "hana@example.com");
        AccessToken.setCurrentAccessToken(new AccessToken("fbtok-1", "app", "fb-77", null, null, null,
                new Date(System.currentTimeMillis() + 3600000), new Date()));
        result = null;
        new LoginPrefs(context, new LoginPrefs.FbLoginListener() {
            public void onSuccess() { result = "ok"; }
            public void onFailure() { result = "failed"; }
        });
        await(() -> result != null);
        assertEquals("ok", result);
        assertEquals("fb-77", backend.server.accounts.account("hana@example.com").fbId);
        assertEquals("hana@example.com", AppState.systemInfo.email);
        // Clearing both afterwards keeps the Facebook sign-in from carrying over into other tests.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setSignInAccount(null, null, null);
    }
}
