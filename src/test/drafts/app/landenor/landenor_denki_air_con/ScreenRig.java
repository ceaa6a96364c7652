package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertNotNull;

/** Signs a customer up on the backend stand-in and opens the app's drawer pages and screens. */
public class ScreenRig {

    /** Signs up (which logs in) with the push token "fcm-services". */
    public static void signUp(String email) throws Exception {
        final String[] got = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret1");
        params.put("device_id", "fcm-services");
        new ApiClient().submitParams(params, new ApiClient.ParamsCallback() {
            public void onSuccess() { got[0] = "ok"; }
            public void onError(String code) { got[0] = "error " + code; }
        });
        await(() -> got[0] != null);
        AppState.settings.fcmToken = "fcm-services";
    }

    /** The drawer's shell with the given page open. */
    public static DeviceManagement openPage(int page) {
        Intent intent = new Intent().putStringArrayListExtra("IP_LIST", new ArrayList<String>());
        DeviceManagement shell = Robolectric.buildActivity(DeviceManagement.class, intent).setup().get();
        DeviceManagement.selectPage(page);
        idle();
        return shell;
    }

    /** The activity that from started last, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (and the threads that post to it) until nothing is left for a moment. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        idle();
    }
}
