package app.landenor.landenor_denki_air_con;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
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

    /** Runs the messaging service for the push the host delivered, as the system starts it. */
    private static void receive() {
        Intent started;
        do {
            started = shadowOf(ShellFlow.app()).getNextStartedService();
        } while (!MyFirebaseMessagingService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void jobPushesFromTheServerAreStoredWhereTheServicePagesReadThem() throws Exception {
        ShellFlow.register("ann@example.com", "secret1");
        ShellFlow.login("ann@example.com", "secret1");
        backend.server.pushSink = push -> PlayServicesHost.deliverPush(ShellFlow.app(), "sender", push.data);
        Map<String, String> job = new HashMap<>();
        job.put("serial", "SN0001");
        job.put("symptom", "Not cooling");
        job.put("appointment_datetime", "2030-01-02 10:00:00");
        job.put("telephone", "0812345678");
        job.put("latitude", "13.7");
        job.put("longitude", "100.5");
        job.put("type", "1");
        String[] jobId = new String[1];
        new ServiceApiClient().requestUpload(new HashMap<String, File>(), job, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String id) { jobId[0] = id; }
            public void onError(String status, String error) { jobId[0] = "error " + status; }
        });
        BackendRule.await(() -> jobId[0] != null);

        backend.server.service.acceptJob(jobId[0], backend.server.service.addTechnician("Tan", "Dee", "0899999999", true));
        receive();
        assertEquals(jobId[0], AppUtil.jobLists.jobId);
        assertEquals("accept", AppUtil.jobLists.status);

        backend.server.service.completeJob(jobId[0]);
        receive();
        assertEquals("complete", AppUtil.jobLists.status);
    }
}
