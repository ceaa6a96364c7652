// Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderApi): fixes come from
// android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Picks the newest last-known GPS or network fix by timestamp, not a fused estimate as Play
     * services gives.
     */
    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(client.getContext());
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean available = false;
        for (String provider : PROVIDERS) available |= manager.isProviderEnabled(provider);
        return new LocationAvailability(available);
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                   final LocationListener listener) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
            public void onStatusChanged(String provider, int status, Bundle extras) { }
            public void onProviderEnabled(String provider) { }
            public void onProviderDisabled(String provider) { }
        };
        listeners.put(listener, platformListener);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Play services honours the interval and fuses providers; here the interval is unused, the
        // fastest interval is the platform's minimum time, and updates come on the main looper.
        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, platformListener, Looper.getMainLooper());
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
        }
        return new PendingResult<Status>(new Status(0));
    }
}
