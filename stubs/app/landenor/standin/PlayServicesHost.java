// Stand-in for the Google Play services host app's deliveries: a push message (Firebase Cloud
// Messaging: its notification part and data) and a geofence transition are handed to the app's
// services the way the host does it, by starting the service that the manifest registers.
package app.landenor.standin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayServicesHost {
    private PlayServicesHost() {
    }

    /** Delivers a push (its notification part when title or body is set, and its data) to the MESSAGING_EVENT service; returns the intents started. */
    public static List<Intent> deliverPush(Context context, String from, String title, String body, Map<String, String> data) {
        Intent event = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName());
        event.putExtra("from", from);
        event.putExtra("google.message_id", "0:" + UUID.randomUUID());
        if (title != null || body != null) {
            event.putExtra("gcm.n.e", "1");
            event.putExtra("gcm.notification.title", title);
            event.putExtra("gcm.notification.body", body);
        }
        for (Map.Entry<String, String> entry : data.entrySet()) event.putExtra(entry.getKey(), entry.getValue());
        List<Intent> started = new ArrayList<Intent>();
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
            Intent intent = new Intent(event).setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            context.startService(intent);
            started.add(intent);
        }
        return started;
    }

    /** Delivers a geofence transition (Geofence.GEOFENCE_TRANSITION_*) for the given geofence ids. */
    public static Intent deliverGeofenceTransition(Context context, Class<? extends Service> service, int transition,
                                                   String... requestIds) {
        Intent intent = new Intent(context, service);
        intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, new ArrayList<String>(Arrays.asList(requestIds)));
        context.startService(intent);
        return intent;
    }
}
