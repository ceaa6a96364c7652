/*
 * Feeds geofence transitions through the Play services host into GeofenceTransitionsIntentService
 * and follows what the handler starts: a notice that reopens the app, or GpsReadingService.
 * deliver clears the recorded services first, so that the next started service is the transition's
 * own intent, which a hand-built service then handles on the test thread.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.landenor.geofence.GeofenceTransitionsIntentService;
import app.landenor.geofence.GpsReadingService;
import app.landenor.standin.PlayServicesHost;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Geofence transitions as the Play services host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static void deliver(int transition, String id) {
        shadowOf(app()).clearStartedServices();
        Intent event = PlayServicesHost.deliverGeofenceTransition(app(), GeofenceTransitionsIntentService.class, transition, id);
        // Checks that the host really started the intent service with this event before handling
        // it.
        assertEquals(event, shadowOf(app()).getNextStartedService());
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent();
    }

    @Test
    public void enterNoticeOpensTheAppWhichLogsInByItself() throws Exception {
        register("ann@example.com", "secret1");
        login("ann@example.com", "secret1");
        // Dropping the job list's token makes the reopened app sign in again, which the later
        // assertNotNull shows it did.
        AppState.jobLists.authToken = null;

        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "HOME");
        Notification notice = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app().getString(R.string.geofence_transition_entered_sj), shadowOf(notice).getContentTitle().toString());
        // The notice's PendingIntent holds a stack of intents, and the last one is taken as the
        // screen it opens.
        Intent[] opens = shadowOf(notice.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals("Active", open.getStringExtra("GEO_NOTI"));

        launch(open);
        Core2019AccessLoginFirstState login = next(Core2019AccessLoginFirstState.class);
        assertEquals("Active", login.getIntent().getStringExtra("GEO_LOGIN"));
        AccessLoginSuccess success = next(AccessLoginSuccess.class);
        assertNotNull(AppState.jobLists.authToken);
        assertTrue(success.isFinishing());
    }

    @Test
    public void trickGeofenceStartsGpsReadingWhichTakesFixes() throws Exception {
        // The trick geofence id makes the handler start GpsReadingService, which is built and
        // started by hand from the recorded intent.
        deliver(Geofence.GEOFENCE_TRANSITION_ENTER, "GEOFENCE_TRICK");
        Intent gps = shadowOf(app()).getNextStartedService();
        assertEquals(GpsReadingService.class.getName(), gps.getComponent().getClassName());
        GpsReadingService reader = Robolectric.buildService(GpsReadingService.class, gps).create().startCommand(0, 1).get();
        idle(10);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(10);
        // lastLocation is private; reading it by reflection shows that the simulated fix reached
        // the service's listener.
        java.lang.reflect.Field last = GpsReadingService.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        assertEquals(13.75, ((Location) last.get(reader)).getLatitude(), 1e-9);

        // Leaving any geofence stops the reading and posts the notice.
        deliver(Geofence.GEOFENCE_TRANSITION_EXIT, "HOME");
        // The exit stops the reading service through the context, so it shows up as the next
        // stopped service.
        assertEquals(GpsReadingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0));
    }
}
