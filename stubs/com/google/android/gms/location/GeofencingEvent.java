// Stand-in for Google Play services (com.google.android.gms.location.GeofencingEvent): read from the intent that
// the host delivers (extras: transition, the triggering geofence ids, error code).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<Geofence>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        // Here the list extra holds plain id strings, each wrapped in a Geofence that answers only
        // its request id; Play services' GeofencingEvent reads serialized geofences from it
        // instead.
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (ids != null) {
            for (final String id : ids) {
                geofences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return hasError() ? null : geofences;
    }
}
