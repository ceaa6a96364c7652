package app.landenor.geofence;

import android.content.Context;
import android.content.res.Resources;

import app.landenor.landenor_denki_air_con.R;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Maps geofencing status codes to resource messages. Any unlisted code, success included, gets the
 * generic unknown-error text.
 */
public class GeofenceErrors {
    public static String getErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();

        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);

            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
