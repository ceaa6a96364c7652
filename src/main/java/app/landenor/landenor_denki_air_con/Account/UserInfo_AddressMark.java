/*
 * Lets the user pick a location on a Google map and send it to the server as latitude and
 * longitude. The marker position comes from the saved profile values if present, otherwise from
 * the device's last known location, otherwise from built-in defaults, and the camera is centred
 * there once the map loads. When location permission is granted, each camera stop records the
 * camera target as the selection. Confirm uploads that selection and cancel just closes the
 * screen. A GoogleApiClient connected in onStart runs the map setup again and checks location
 * settings, and that check's resolution dialog reports back through onActivityResult with request
 * code 1.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own connection and connection-failure listener, so buildApiClient passes
 * this for both; the ResultCallback and LocationListener methods only forward or log what they
 * receive.
 */
public class UserInfo_AddressMark extends FragmentActivity  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback,
        LocationListener {

    private ScheduleData settingsHelper = new ScheduleData();
    public GoogleMap googleMap;
    private Button confirmButton;
    private Button cancelButton;
    private SupportMapFragment mapFragment;
    protected LocationSettingsRequest locationSettingsRequest;
    protected LocationRequest locationRequest;
    protected GoogleApiClient apiClient;
    /**
     * setupMap overwrites these; the defaults stay only when the profile has no saved value for an
     * axis and there is no last known location.
     */
    double markerLatitude = 13.846409;
    double markerLongitude = 100.532950;
    /**
     * Selection starts at the same point as the marker default; it changes in onCameraIdle, or
     * takes the resolved marker position when location permission is missing.
     */
    double selectedLatitude = 13.846409;
    double selectedLongitude = 100.532950;
    double defaultLatitude = 13.846409;
    double defaultLongitude = 100.532950;

    private Handler handler = new Handler();
    private int refreshInterval;
    private Context context;

    /**
     * Created in onCreate and used only by saveAddress to upload the selected coordinates.
     */
    private ApiClient apiService;

    //------------------------------------------------------------------------------------

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_2019_user_update_map);

        context = getApplicationContext();
        apiService = new ApiClient();

        refreshInterval = 3000;

        // Must run before the click listeners below are attached, because it is what assigns
        // confirmButton and cancelButton; attaching first would dereference null fields.
        iniDesign();

        // Reuse the map fragment from the layout or add a new one
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fgmGeofenceMap);
        // When the layout has no fragment under that id, a new SupportMapFragment is created and
        // put into the container. The commit runs later, but mapFragment is already set, so
        // setupMap can call getMapAsync on it right away.
        if (mapFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            transaction.replace(R.id.fgmGeofenceMap, mapFragment).commit();
        }

        // setupMap runs here and again from onConnected, so the marker position is resolved and a
        // map-ready callback registered twice when the client connects.
        setupMap();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAddress();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The client is only built here and connected later in onStart; createLocationRequest must
        // come before createLocationSettingsRequest, which wraps the request it creates.
        buildApiClient();
        createLocationRequest();
        createLocationSettingsRequest();

    }

    private void iniDesign(){
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        // The layout must contain btnConfirm and btnCancel, or setTypeface is called on null; both
        // buttons share the typeface loaded from AppState.fontPath.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), AppState.fontPath);
        confirmButton.setTypeface(tf);
        cancelButton.setTypeface(tf);
    }

    private void setupMap() {
        // Saved location, falling back to the device's last known location
        Location location = DeviceManagement.getLastKnownLocation();

        // When profileJson is null both strings stay empty, so each axis falls back to the last
        // known location and then to the field default.
        String latitude = "";
        String longitude = "";

        if (AppUtil.settings.profileJson != null) {
            latitude = AppUtil.settings.getValue(AppState.apiParams.latitude);
            longitude = AppUtil.settings.getValue(AppState.apiParams.longitude);
        }

        // Each axis is resolved on its own. For example, a saved latitude with an empty saved
        // longitude gives the saved latitude paired with the device's longitude. A saved value
        // that is not numeric makes parseDouble throw NumberFormatException.
        if (latitude != null && !latitude.equals("")) {
            markerLatitude = Double.parseDouble(latitude);
        } else if (location != null){
            markerLatitude = location.getLatitude();
        }

        if (longitude != null && !longitude.equals("")) {
            markerLongitude = Double.parseDouble(longitude);
        } else if (location != null) {
            markerLongitude = location.getLongitude();
        }

        // Set map on map fragment
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @SuppressLint("LongLogTag")
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;

                    // Configure google map
                    if (googleMap != null) {
                        Log.w("ManagementLocation_Fragment", "googleMap = " + googleMap);
                        // The camera is centred only after the map finishes loading. clear()
                        // removes anything drawn earlier, then the camera animates to the resolved
                        // marker position at zoom 16.
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                Log.e("ManagementLocation_Fragment", "googleMap = onMapLoaded");
                                UserInfo_AddressMark.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        map.clear();

                                        LatLng currentlatlng = new LatLng(markerLatitude, markerLongitude);
                                        // Configure a map as Zoom and set Center
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentlatlng, 16));
                                    }
                                });
                            }
                        });

                        // need Location permission check
                        if (ActivityCompat.checkSelfPermission(UserInfo_AddressMark.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(UserInfo_AddressMark.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Without either location permission the idle listener is never
                            // registered, so selectedLatitude/selectedLongitude take the resolved
                            // marker position and that is what saveAddress sends.
                            selectedLatitude = markerLatitude;
                            selectedLongitude = markerLongitude;
                            return;
                        }

                        // With permission, the my-location layer is turned on. Each time the
                        // camera stops, its centre becomes the selection; for example, panning
                        // until the centre rests on a point sets selectedLatitude and
                        // selectedLongitude to that target, which saveAddress later sends. clear()
                        // wipes any overlays left from the previous position.
                        googleMap.setMyLocationEnabled(true);
                        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
                            @Override
                            public void onCameraIdle() {
                                double latitude = googleMap.getCameraPosition().target.latitude;
                                double longitude = googleMap.getCameraPosition().target.longitude;
                                if (googleMap != null) {
                                    googleMap.clear();
                                }
                                selectedLatitude = latitude;
                                selectedLongitude = longitude;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the activity. The client is only built here; it is connected in onStart and
     * disconnected in onDestroy.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * The Result is cast to Status, so a result of any other type would throw ClassCastException
     * here.
     */
    public void onResult(Result result) {
        Status status = (Status) result;
        handleStatus(status);
    }

    public void handleStatus(Status status) {
        status.isSuccess();
    }

    /**
     * Creates a LocationRequest object and sets its parameters.
     */
    protected void createLocationRequest() {
        // High-accuracy priority with a 30000 ms interval and a 10000 ms fastest interval; these
        // settings are what the location settings check tests the device against.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(10000);
    }

    /**
     * Builds the location settings request from the location request.
     */
    protected void createLocationSettingsRequest(){
        // Wraps the locationRequest set by createLocationRequest, so that method must run first.
        locationSettingsRequest = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true).build();
    }

    //Check if Location Service is ON
    protected void checkLocationSettings2(){
        // Asks Play Services whether the device's location settings meet locationSettingsRequest.
        // A passing check needs no action. Only RESOLUTION_REQUIRED is handled, by opening the
        // system dialog under request code 1, which onActivityResult matches; other status codes
        // are ignored.
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequest);
        task.addOnCompleteListener(
                new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // getResult throws a failed check as ApiException, which sends it to
                            // the catch below; the response itself is not read.
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                        } catch (ApiException e) {
                            switch (e.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied, but this can be fixed
                                    // by showing the user a dialog.
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        // Show the dialog by calling startResolutionForResult(),
                                        // and check the result in onActivityResult().
                                        resolvable.startResolutionForResult(
                                                UserInfo_AddressMark.this,1);
                                    } catch (IntentSender.SendIntentException sendEx) {
                                        // Ignore the error.
                                    } catch (ClassCastException ex) {
                                        // Ignore, should be an impossible error.
                                    }
                                    break;
                            }
                        }
                    }
                });
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        Log.i("Club_UserConfirm_AddressMark", "onActivityResult.");

        // Only request code 1, the one used by checkLocationSettings2, is recognised. Both
        // outcomes are only logged, so the map is not set up again after the user turns location
        // on.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.i("Club_UserConfirm_AddressMark", "User agreed to make required location settings changes.");
                        break;
                    case RESULT_CANCELED:
                        Log.i("Club_UserConfirm_AddressMark", "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    // Implements Interfaces for Api
    @SuppressLint("LongLogTag")
    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission, nothing more happens on connect. With permission,
        // the map is cleared and setupMap runs again, which re-resolves the marker and registers
        // another map-ready callback, and then the location settings check runs.
        Log.i("Club_UserConfirm_AddressMark", "Connected to GoogleApiClient");

        // need Location permission check
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> locationResult = mFusedLocationClient.getLastLocation();

        if (googleMap != null) {
            googleMap.clear();
        }
        setupMap();

        checkLocationSettings2();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onLocationChanged(Location location) {
        // Incoming locations are only logged; they do not move the marker or change the selection.
        Log.i("Club_UserConfirm_AddressMark", location.toString());
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onConnectionSuspended(int i) {
        Log.i("Club_UserConfirm_AddressMark", "Connection suspended");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failure is only logged with its error code and no resolution is tried. The map still
        // works from saved or default coordinates, but the second setupMap and the settings check
        // in onConnected never run.
        Log.i("Club_UserConfirm_AddressMark", "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart(){
        super.onStart();
        // connect() returns at once, and the result arrives later through onConnected or
        // onConnectionFailed; apiClient was built in onCreate, so it is not null here.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect a connected client, or one still connecting; onStart may have started a
        // connection that never completed.
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        Log.e("Club_UserConfirm_AddressMark", "ManagementLocation onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void saveAddress(){

        // Coordinates are sent as decimal strings made by concatenation, so 13.846409 becomes
        // "13.846409". The first argument to submitFile is null and the field map carries both
        // values.
        Map fields = new HashMap();
        fields.put(AppState.apiParams.latitude, new String("" + selectedLatitude));
        fields.put(AppState.apiParams.longitude, new String("" + selectedLongitude));

        // On success handleResult flags the refresh and closes the screen. On error a toast is
        // shown and the activity stays open, so the user can confirm again.
        ApiClient.UploadCallback callback = new ApiClient.UploadCallback() {
            @Override
            public void onSuccess() {
                handleResult("SUCCESS");
            }
            @Override
            public void onError(String msg, String code) {
                Toast.makeText(UserInfo_AddressMark.this, R.string.text_error, Toast.LENGTH_LONG).show();
            }
        };
        apiService.submitFile(null, fields, callback);
    }

    private void handleResult(String result){
        // Only the SUCCESS string sets UserInfo_Main_Fragment.needsRefresh; the activity finishes
        // for any result passed in.
        if(result.equals("SUCCESS")){
            UserInfo_Main_Fragment.needsRefresh = true;
        }
        finish();
    }
}
