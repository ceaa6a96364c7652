/*
 * Exercises ApiClient's server calls end to end against the backend that BackendRule starts on a
 * loopback port for each test. Each call takes a callback that writes "ok" or "error <code>" into
 * a shared one-slot array. BackendRule.await runs the main looper until that slot is filled, and
 * the test then checks both the string and the account the server recorded. Calls within a test
 * reuse the slot in sequence, so it must be cleared before each new call, or await returns at once
 * on the previous answer.
 */
package app.landenor.landenor_denki_air_con;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.landenor.libs.HttpClient;
import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The token server calls of the sign-up, login, account and device management screens. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Single answer slot for every callback; it is an array so anonymous callbacks can assign into
     * it. null means no answer yet, which is exactly what each await polls for.
     */
    private final String[] result = new String[1];

    /**
     * Clears the slot before handing out the callback, so the following await waits for this
     * call's answer rather than the last one.
     */
    private ApiClient.LoginCallback loginResult() {
        result[0] = null;
        return new ApiClient.LoginCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        };
    }

    /**
     * Registers an account through submitParams with fixed profile fields plus the given email,
     * password and device id. The caller reads result[0] to see the outcome.
     */
    private void signUp(String email, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "Ann");
        params.put("lastname", "Lee");
        params.put("email", email);
        params.put("telephone", "0812345678");
        params.put("password", password);
        params.put("device_id", "fcm-1");
        params.put("old_cus", "false");
        new ApiClient().submitParams(params, new ApiClient.ParamsCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        });
        // signUp does not clear the slot itself, so it is only called while result[0] is still
        // null, as on a fresh test instance's first call.
        await(() -> result[0] != null);
    }

    @Test
    public void signUpLoginResetAndLogout() throws Exception {
        signUp("ann@example.com", "secret1");
        assertEquals("ok", result[0]);
        BackendAccounts.Account account = backend.server.accounts.account("ann@example.com");
        assertEquals("Ann", account.profile.get("name"));

        // A wrong password must fail and must not attach the push token "fcm-2" to the account.
        new ApiClient().submitLogin("fcm-2", "ann@example.com", "wrong", loginResult());
        await(() -> result[0] != null);
        assertTrue(result[0].startsWith("error"));
        assertFalse(account.pushTokens.contains("fcm-2"));

        new ApiClient().submitLogin("fcm-2", "ann@example.com", "secret1", loginResult());
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        // A successful login stores the server's account id in AppState as the customer id, and
        // adds the device id to the account's push tokens.
        assertEquals(account.id, AppState.getCustomerId(RuntimeEnvironment.getApplication()));
        assertTrue(account.pushTokens.contains("fcm-2"));

        result[0] = null;
        new ApiClient().submitEmailReset("ann@example.com", new ApiClient.EmailResetCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        });
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        // The reset mail the server recorded must contain the account's current password.
        assertTrue(backend.server.mails.get(0).text.contains(account.password));

        result[0] = null;
        // Unregistering with the same device id removes that push token from the account again.
        new ApiClient().submitUnregister("fcm-2", new ApiClient.UnregisterCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        });
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertFalse(account.pushTokens.contains("fcm-2"));
    }

    /**
     * Sends a Facebook token with a device id and waits; the outcome lands in result[0] like the
     * other calls.
     */
    private void fbToken(String deviceId, String token) throws Exception {
        result[0] = null;
        new ApiClient().submitFbToken(deviceId, token, new ApiClient.FbTokenCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        });
        await(() -> result[0] != null);
    }

    @Test
    public void facebookTokenSignsInToTheSameAccount() throws Exception {
        fbToken("fcm-3", "fb-token-1");
        assertEquals("ok", result[0]);
        String first = AppState.jobLists.userId;
        // Cleared so the second sign-in has to set the user id afresh. An equal id afterwards then
        // shows that the same token reached the same account, not a leftover value.
        AppState.jobLists.userId = null;
        fbToken("fcm-4", "fb-token-1");
        assertEquals(first, AppState.jobLists.userId);
        // An empty token must be refused.
        fbToken("fcm-4", "");
        assertTrue(result[0].startsWith("error"));
    }

    @Test
    public void profilePasswordVersionAndSsids() throws Exception {
        signUp("bo@example.com", "secret1");
        BackendAccounts.Account account = backend.server.accounts.account("bo@example.com");
        // Separate slot for the fetched JSON, because this onSuccess carries data. On error only
        // result[0] is set, so the await on info[0] fails by its 10 s limit.
        final JSONObject[] info = new JSONObject[1];
        new ApiClient().submitFetchInfo(new ApiClient.InfoCallback() {
            public void onSuccess(JSONObject json) { info[0] = json; }
            public void onError(String code, String msg) { result[0] = "error " + code; }
        });
        await(() -> info[0] != null);
        assertEquals("bo@example.com", info[0].getString("email"));

        // A three-byte temp file is uploaded as the profile picture with a district field. The
        // server must keep the field and store a non-empty profile value.
        File picture = File.createTempFile("profile", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Map<String, String> fields = new HashMap<>();
        fields.put("district", "Bang Rak");
        result[0] = null;
        new ApiClient().submitFile(picture, fields, new ApiClient.UploadCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code, String msg) { result[0] = "error " + code; }
        });
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        assertEquals("Bang Rak", account.profile.get("district"));
        assertFalse(account.profile.get("profile").isEmpty());

        JsonObject json = new JsonObject();
        json.addProperty("cus_password", "secret2");
        result[0] = null;
        // A JSON body holding only cus_password changes the account's password on the server.
        new ApiClient().submitJson(json, new ApiClient.JsonCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code) { result[0] = "error " + code; }
        });
        await(() -> result[0] != null);
        assertEquals("secret2", account.password);

        // The server reports 2.0.0 while the app sends 1.0.0, so submitJob answers through
        // onError. The callback joins code 202 and title "Update available" into the checked
        // string.
        backend.server.latestVersion = "2.0.0";
        Map<String, String> version = new HashMap<>();
        version.put("app", "core");
        version.put("device", "android");
        version.put("version", "1.0.0");
        result[0] = null;
        new ApiClient().submitJob(version, new ApiClient.JobCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(String code, String title, String msg) { result[0] = code + " " + title; }
        });
        await(() -> result[0] != null);
        assertEquals("202 Update available", result[0]);

        // The SSID list is read with a plain HttpClient.get of AppUtil.ssidListUrl, and the added
        // network must appear in its "networks" array.
        backend.server.ssids.add("Home-5G");
        assertTrue(new JSONObject(HttpClient.get(AppUtil.ssidListUrl)).getJSONArray("networks").toString().contains("Home-5G"));
    }
}
