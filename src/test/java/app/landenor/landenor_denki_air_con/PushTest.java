package app.landenor.landenor_denki_air_con;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.landenor.standin.PlayServicesHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the Play services host delivers them to the service the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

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
