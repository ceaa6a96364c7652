/*
 * Tests AlarmNotificationReceiver. A broadcast for job 5 in its "before" phase posts notification
 * 5, which mentions "Cleaning from Bob" and opens MainActivity, and arms an "after" alarm at least
 * 99,000,000 ms later. Firing that follow-up notifies again and leaves no alarm scheduled.
 */
package app.landenor.landenor_denki_air_con;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static app.landenor.landenor_denki_air_con.ShellFlow.app;
import static app.landenor.landenor_denki_air_con.ShellFlow.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service reminder: the alarm's notice, and the one follow-up it arms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationReceiverTest {

    @Test
    public void reminderNotifiesAndArmsTheNextOne() {
        Intent alarm = new Intent(app(), AlarmNotificationReceiver.class)
                .putExtra("ALARM_JOB_ID", 5).putExtra("ALARM_JOB_NOTI", "before")
                .putExtra("ALARM_JOB_TYPE", "Cleaning").putExtra("ALARM_JOB_TECH", "Bob").putExtra("ALARM_JOB_TIME", "10:00");
        // The time is taken before the broadcast, so it is a lower bound for the check on the
        // follow-up's trigger time.
        long now = System.currentTimeMillis();
        app().sendBroadcast(alarm);
        idle(10);

        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The notification is posted under the job id, so ALARM_JOB_ID 5 is looked up as
        // notification 5.
        Notification notice = shadowOf(nm).getNotification(5);
        assertTrue(shadowOf(notice).getContentText().toString().contains("Cleaning from Bob"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 99,000,000 ms is 27.5 hours after the first alarm was received.
        assertTrue(next.getTriggerAtMs() >= now + 99000000L);
        Intent followUp = shadowOf(next.operation).getSavedIntent();
        assertEquals("after", followUp.getStringExtra("ALARM_JOB_NOTI"));

        // The follow-up notifies again and arms nothing more.
        nm.cancelAll();
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(next);
        idle(10);
        assertNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertNotNull(shadowOf(nm).getNotification(5));
    }
}
