/*
 * Tests how the app gets and registers its push token and how it handles job-status pushes that
 * PlayServicesHost delivers. Each delivery queues a started-service intent on the Robolectric
 * application. receive removes intents from that queue until it reaches the messaging service and
 * runs it, so every expected push needs one receive call, in order. When a screen is resumed, the
 * push data lands in AppUtil.jobLists and no notification appears. Once all resumed screens are
 * paused, each push posts a notification, and tapping it leads through the launcher, licence and
 * auto-login screens to the job page.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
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
import com.google.firebase.provider.FirebaseInitProvider;

import app.landenor.landenor_denki_air_con.service.ServiceTechAcceptFragment;
import app.landenor.standin.PlayServicesHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the Play services host delivers them to the service the manifest registers, with the app in the foreground or not. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Each test gets its own backend; server exposes its accounts, service jobs and push sink.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void startProcess() {
        // The provider the manifest declares, made as the system does when the app's process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @Test
    public void pushTokenIsMadeOnceAndRegisteredWithTheServer() throws Exception {
        // The account must exist on the server before the login screen can sign in with it.
        ShellFlow.register("ann@example.com", "secret1");
        ShellFlow.login("ann@example.com", "secret1");
        // The login screen asked for the token first; the host announces the new token afterwards.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Login already stored the same token in settings, so the token was requested before the
        // refresh service runs.
        assertEquals(token, AppState.settings.fcmToken);
        // Creating the token queued a start of the refresh service; it is run by hand here, as the
        // system would run it.
        Intent refresh = shadowOf(ShellFlow.app()).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);

        // tokens is the account's live set; await polls it until registration arrives, and size 1
        // shows the token was not stored twice.
        Set<String> tokens = backend.server.accounts.account("ann@example.com").pushTokens;
        BackendRule.await(() -> tokens.contains(token) && tokens.size() == 1);

        // The token is kept: asking again announces nothing new.
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
        // Drains every remaining started service; none may carry the instance-id event, which
        // shows a second getToken announced nothing.
        for (Intent i; (i = shadowOf(ShellFlow.app()).getNextStartedService()) != null; ) {
            assertNotEquals(FirebaseInstanceId.INSTANCE_ID_EVENT, i.getAction());
        }
    }

    /** Runs the messaging service for the push the host delivered, as the system starts it. */
    private static void receive() {
        // Skips other queued service starts until the messaging service; if none is queued,
        // started becomes null and the loop ends in a NullPointerException instead of waiting.
        Intent started;
        do {
            started = shadowOf(ShellFlow.app()).getNextStartedService();
        } while (!MyFirebaseMessagingService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
    }

    /** A repair job booked with the app's own call; its id. */
    private static String book() throws Exception {
        // A repair booking for serial SN0001; the empty file map sends no images.
        Map<String, String> job = new HashMap<>();
        job.put("serial", "SN0001");
        job.put("symptom", "Not cooling");
        job.put("appointment_datetime", "2030-01-02 10:00:00");
        job.put("telephone", "0812345678");
        job.put("latitude", "13.7");
        job.put("longitude", "100.5");
        job.put("type", "1");
        // A one-element array lets the anonymous callback write the id; an error is stored as
        // "error <status>", so the wait ends either way and that text is returned in place of an
        // id.
        String[] jobId = new String[1];
        new ServiceApiClient().requestUpload(new HashMap<String, File>(), job, new ServiceApiClient.NotifyJobCallback() {
            public void onSuccess(String notify, String id) { jobId[0] = id; }
            public void onError(String status, String error) { jobId[0] = "error " + status; }
        });
        BackendRule.await(() -> jobId[0] != null);
        return jobId[0];
    }

    private void loggedInWithPushes() throws Exception {
        ShellFlow.register("ann@example.com", "secret1");
        ShellFlow.login("ann@example.com", "secret1");
        // From here on, every push the backend sends is handed to the host as if from sender
        // "sender", so server-side job changes reach the app.
        backend.server.pushSink = push -> PlayServicesHost.deliverPush(ShellFlow.app(), "sender", push.title, push.body, push.data);
    }

    @Test
    public void jobPushesInTheForegroundAreStoredWhereTheServicePagesReadThem() throws Exception {
        loggedInWithPushes();
        String jobId = book();
        // Accepting server-side with a newly added technician makes the backend send the push
        // routed above.
        backend.server.service.acceptJob(jobId, backend.server.service.addTechnician("Tan", "Dee", "0899999999", true));
        receive();
        // The success screen is still resumed, so the push data is stored in AppUtil.jobLists for
        // the service pages.
        assertEquals(jobId, AppUtil.jobLists.jobId);
        assertEquals("accept", AppUtil.jobLists.status);

        backend.server.service.completeJob(jobId);
        receive();
        assertEquals("complete", AppUtil.jobLists.status);
        // In the foreground, no notification is posted for either push.
        assertEquals(0, shadowOf(ShellFlow.app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void aDataOnlyPushIsStoredToo() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("job_id", "77");
        data.put("status", "accept");
        PlayServicesHost.deliverPush(ShellFlow.app(), "sender", null, null, data);
        receive();
        assertEquals("77", AppUtil.jobLists.jobId);
        assertEquals("accept", AppUtil.jobLists.status);
    }

    @Test
    public void jobPushesInTheBackgroundPostNoticesThatOpenTheJobsPage() throws Exception {
        loggedInWithPushes();
        String jobId = book();
        // The user leaves the app: none of its screens stays resumed.
        for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        backend.server.service.acceptJob(jobId, backend.server.service.addTechnician("Tan", "Dee", "0899999999", true));
        receive();
        NotificationManager nm = ShellFlow.app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        Notification accepted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Technician accepted", shadowOf(accepted).getContentTitle().toString());
        // The text combines the technician's first name with the job id.
        assertEquals("Tan accepted job " + jobId, shadowOf(accepted).getContentText().toString());

        backend.server.service.completeJob(jobId);
        receive();
        // The completion notice is added alongside the first one rather than replacing it.
        assertEquals(2, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> shadowOf(n).getContentTitle().toString().equals("Job complete")));

        // The user taps the accepted notice: the launcher activity gets its data, then the auto-login opens its page.
        accepted.contentIntent.send();
        // The tap restarts MainActivity from the notice's intent; its permission dialog and the
        // licence agreement are answered before the success screen appears.
        ShellFlow.agree(ShellFlow.permitted(ShellFlow.next(MainActivity.class)));
        ShellFlow.next(AccessLoginSuccess.class);
        // Gives the auto-login five seconds of scheduled work before the management screen is
        // expected.
        ShellFlow.idle(5000);
        DeviceManagement shell = ShellFlow.next(DeviceManagement.class);
        // Polls until the job page in the content frame has its view and shows the technician's
        // full name.
        BackendRule.await(() -> {
            Fragment page = shell.getSupportFragmentManager().findFragmentById(R.id.cleaning_content_frame);
            return page instanceof ServiceTechAcceptFragment && page.getView() != null
                    && ((TextView) page.getView().findViewById(R.id.txtTechName)).getText().toString().equals("Tan Dee");
        });
    }
}
