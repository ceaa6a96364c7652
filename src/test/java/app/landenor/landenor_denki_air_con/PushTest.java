package app.landenor.landenor_denki_air_con;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.firebase.iid.FirebaseInstanceId;

import app.landenor.standin.PlayServicesHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the Play services host delivers them to the service the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void pushTokenIsMadeOnceAndRegisteredWithTheServer() throws Exception {
        ShellFlow.register("ann@example.com", "secret1");
        ShellFlow.login("ann@example.com", "secret1");
        // The login screen asked for the token first; the host announces the new token afterwards.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppState.settings.fcmToken);
        Intent refresh = shadowOf(ShellFlow.app()).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);

        Set<String> tokens = backend.server.accounts.account("ann@example.com").pushTokens;
        BackendRule.await(() -> tokens.contains(token) && tokens.size() == 1);

        // The token is kept: asking again announces nothing new.
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
        for (Intent i; (i = shadowOf(ShellFlow.app()).getNextStartedService()) != null; ) {
            assertNotEquals(FirebaseInstanceId.INSTANCE_ID_EVENT, i.getAction());
        }
    }

    @Test
    public void jobPushIsStoredWhereTheServicePagesReadIt() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("job_id", "17");
        data.put("status", "accept");
        List<Intent> delivered = PlayServicesHost.deliverPush(app, "sender", data);
        assertEquals(1, delivered.size());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);

        assertEquals("17", AppUtil.jobLists.jobId);
        assertEquals("accept", AppUtil.jobLists.status);
    }
}
