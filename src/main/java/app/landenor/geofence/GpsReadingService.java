package app.landenor.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * Started from the geofence service. While running it keeps high-accuracy location updates and
 * stores only the latest fix.
 */
public class GpsReadingService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Rebuilt on every onStartCommand, so onDestroy only reaches the most recent client.
     */
    protected static GoogleApiClient apiClient;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest settingsRequest;
    private Location lastLocation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // specify how to build the GoogleApi client
        buildApiClient();
        // specify how to configure the accuracy and update interval
        createLocationRequest();
        // specify builder to get updates on location settings
        createSettingsRequest();
        // connect the client!
        if ( ! apiClient.isConnected() )
            apiClient.connect();

        Log.w("GpsReadingService", "GpsReadingService = onStartCommand");
        // The system will not restart this service after killing it. It needs a new startService.
        return START_NOT_STICKY;
    }

    /* The three following methods are only used while building the client */
    protected synchronized void buildApiClient() {
        if ( apiClient != null ) {
            if ( apiClient.isConnected() )
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for an update every 30 s, and accepts them as often as every 5 s.
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
    }

    protected void createSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true); //show the dialog even if the gps is disabled yet

        settingsRequest = builder.build();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates begin only after connect succeeds. Failure and suspension are ignored, so then
        // no updates arrive.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onDestroy() {
        // Updates are removed only if the client is still connected.
        super.onDestroy();
        // OnDestroy is called when this service gets killed by system
        // gps stops updating when the service is killed
        if ( apiClient.isConnected() )
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        apiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // lastLocation is only ever written.
        this.lastLocation = location;
    }
}
