/*
 * Books a cleaning appointment. The user picks a date and time, enters a phone number and pans a
 * map whose centre becomes the job location; the Book button opens a confirmation dialog with
 * price totals. onActivityCreated attaches a map after a short delay, initMap registers map
 * listeners and connects a GoogleApiClient, and onConnected moves the camera to the last known,
 * previously picked or default position. Confirming runs createJob, which uploads the job from
 * AppState.jobLists.currentJob; on success setServiceCost sends the price summary for the returned
 * job ID. Static date and time fields are shared with the nested picker dialogs.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.landenor.geofence.GeofenceErrors;
import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("LongLogTag")
public class CleaningSelectLocationFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback,
        LocationListener
{
    Context context;

    public GoogleMap googleMap;
    /**
     * Target for the camera in onMapLoaded; onConnected overwrites these with the last known
     * device location when one exists.
     */
    double currentLatitude = 13.846409;
    double currentLongitude = 100.532950;
    /**
     * Fallback centre used by onConnected when neither a last known location nor a picked location
     * is available, shown at zoom 1.
     */
    double defaultLatitude = 13.846409;
    double defaultLongitude = 100.532950;
    /**
     * Flipped on every successful geofence result and then written to SharedPreferences.
     */
    private boolean geofencesAdded;
    /**
     * Holds the camera centre as strings, written by onCameraIdle; createJob copies these values
     * into the job.
     */
    private ScheduleData selectedLocation = new ScheduleData();

    /**
     * Static so the static nested picker fragments can update these views directly.
     */
    private static TextView dateView;
    private static TextView timeView;

    /**
     * selectedDate is yyyyMMdd and selectedTime is HHmmss, so their concatenation is the 14-digit
     * text parsed with "yyyyMMddHHmmss".
     */
    private static String selectedDate;
    private static String selectedTime;
    private EditText phoneEdit;
    private CheckBox customerTechCheck;

    private Button backButton;
    private Button bookButton;

    /**
     * Assigned from the dialog layout in showBookingDialog; createJob and setServiceCost show or
     * hide it, so they depend on the dialog having been built first.
     */
    LinearLayout progressLayout;
    AlertDialog confirmDialog;

    protected GoogleApiClient googleApiClient;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;

    private FragmentTransaction fragmentTransaction;
    private SupportMapFragment mapFragment;
    /**
     * Update interval in milliseconds, set to 3000 in onCreateView before
     * buildLocationSettingsRequest reads it.
     */
    private int locationInterval;

    private SharedPreferences prefs;

    View rootView;

    private ServiceApiClient serviceApi;

    /**
     * ID of a job that was created but whose cost update has not succeeded yet; it lets the OK
     * button retry only the cost update instead of uploading another job.
     */
    private String pendingJobId;

    /**
     * requestUpdateList takes a JsonObject, so priceSummary is converted by serialising with Gson
     * and parsing the string back.
     */
    private void setServiceCost(final String jobID)
    {
        Gson gson = new Gson();
        String jobListJson = gson.toJson(AppState.jobLists.priceSummary);

        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObj = jsonParser.parse(jobListJson).getAsJsonObject();

        // On success the booking flow is complete: the dialog is dismissed and the main fragment
        // moves to the done screen.
        serviceApi.requestUpdateList(jobID, jsonObj, new ServiceApiClient.SimpleCallback() {
            @Override
            public void onSuccess()
            {
                Log.e("CleaningSelectLocation_Fragment", "SetServiceCost onSuccess");
                // Cleared only after both the job upload and the cost update have succeeded.
                pendingJobId = null;
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                CleaningMainFragment.showBookDoneFragment();
            }

            @Override
            public void onError(String code, String msg)
            {
                Log.e("CleaningSelectLocation_Fragment", "SetServiceCost Failed : code = " + code);
                Log.e("CleaningSelectLocation_Fragment", "SetServiceCost Failed : msg = " + msg);
                // pendingJobId is left set, so the next OK press retries setServiceCost for the
                // same job.
                progressLayout.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * The map callback arrives asynchronously, but the client build and connect below run straight
     * away whether or not a map fragment exists. This is the only place googleApiClient is
     * created.
     */
    private void initMap() {
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(final GoogleMap map)
                {
                    googleMap = map;
                    if (googleMap != null)
                    {
                        Log.w("CleaningSelectLocation_Fragment", "googleMap = " + googleMap);
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
                        {
                            @Override
                            public void onMapLoaded()
                            {
                                Log.e("CleaningSelectLocation_Fragment", "googleMap = onMapLoaded");
                                // Uses the current coordinates at zoom 17; if onConnected has
                                // already replaced them, the map opens at the device's last known
                                // location.
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 17f));

                                Log.i("CleaningSelectLocation_Fragment", "latitude = " + selectedLocation.latitude + "\nlongitude = " + selectedLocation.longitude);
                            }
                        });

                        // The my-location layer and the camera listener are installed only when
                        // either location permission is granted; without one, selectedLocation is
                        // never updated from the map.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                            {
                                @Override
                                public void onCameraIdle()
                                {
                                    double latitude = googleMap.getCameraPosition().target.latitude;
                                    double longitude = googleMap.getCameraPosition().target.longitude;

                                    // Removes all markers and shapes from the map each time the
                                    // camera settles.
                                    googleMap.clear();

                                    // the camera centre is the picked location
                                    selectedLocation.latitude = String.valueOf(latitude);
                                    selectedLocation.longitude = String.valueOf(longitude);

                                    Log.d("CleaningSelectLocation_Fragment", "latitude = " + selectedLocation.latitude +
                                                                                    "\nlongitude = " + selectedLocation.longitude +
                                                                                    "\nzoom = " + googleMap.getCameraPosition().zoom);
                                }
                            });
                        }
                    }
                }
            });
        }

        // The settings request is built before connect because onConnected passes locationRequest
        // to requestLocationUpdates and checkLocationSettings uses locationSettingsRequest.
        buildGoogleApiClient();
        buildLocationSettingsRequest();
        googleApiClient.connect();
    }

    private void initDateTime()
    {
        // default appointment: same time tomorrow
        Calendar calendar = Calendar.getInstance();
        // 24*60*60*1000 = 86,400,000 ms, which fits in an int before being added to the long
        // timestamp.
        calendar.setTimeInMillis(System.currentTimeMillis() + 24 * 60 * 60 * 1000);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Calendar months are 0-based, hence month+1; for example, month index 2 is shown as "03".
        String date = String.format("%02d/%02d/%02d", day, month+1, year);
        dateView.setText(date);
        // %02d leaves a four-digit year unchanged, so selectedDate comes out as yyyyMMdd.
        selectedDate = new String(String.format("%02d%02d%02d", year, month+1, day));

        String time = String.format("%02d:%02d", hour, minute);
        timeView.setText(time);
        // Seconds are fixed at "00"; for example, 14:07 becomes "140700".
        selectedTime = new String(String.format("%02d%02d", hour, minute) + "00");
    }

    private void showDatePicker()
    {
        // The picker writes its result straight into the static dateView and selectedDate fields.
        DatePickerFragment date = new DatePickerFragment();
        date.show(getFragmentManager(), "Select date");
    }

    private void showTimePicker()
    {
        TimePickerFragment time = new TimePickerFragment();
        time.show(getFragmentManager(), "Select time");
    }

    private void createJob()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Map<String, String> map = new HashMap<>();

        String apptDate = "";
        try {
            // On ParseException, apptDate stays "" and booking continues with that empty value.
            Date localDate = dateFormat.parse(selectedDate + selectedTime);
            // apptDate is the local time as "yyyy-MM-dd HH:mm:ss"; for example, a selectedTime of
            // "140700" yields "14:07:00" in the time part.
            apptDate = outFormat.format(localDate);

            TimeZone tz = TimeZone.getDefault();

            long millis = localDate.getTime() - tz.getOffset(localDate.getTime());
            localDate = new Date(millis);
            dateFormat.format(localDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String phone = phoneEdit.getText().toString().trim();
        // The job is built only when the date and time views hold neither their "Date"/"Time"
        // placeholder text nor an empty string, and a phone number was entered.
        if (dateView.getText().toString().trim().equals("Date") || dateView.getText().toString().trim().equals(""))
        {

        }
        else if (timeView.getText().toString().trim().equals("Time") || timeView.getText().toString().trim().equals(""))
        {

        }
        else if (phone == null || phone.equals(""))
        {

        }
        else
        {
            // The overlay stays visible during the upload; the error callbacks hide it again.
            progressLayout.setVisibility(View.VISIBLE);
            // Values are stored on the shared currentJob before sending, and the request map is
            // then filled from those stored values.
            AppState.jobLists.currentJob.symptom = "-";
            AppState.jobLists.currentJob.appointmentDateTime = new String(apptDate);
            AppState.jobLists.currentJob.telephone = new String(phone);
            AppState.jobLists.currentJob.latitude = new String(selectedLocation.latitude);
            AppState.jobLists.currentJob.longitude = new String(selectedLocation.longitude);

            // tech_id is sent only when the box is ticked; onCreateView disables the box when
            // currentJob has no techId.
            if (customerTechCheck.isChecked())
            {
                map.put("tech_id", AppState.jobLists.currentJob.techId);
            }
            map.put("serial", AppState.jobLists.currentJob.serial);
            map.put("symptom", AppState.jobLists.currentJob.symptom);
            map.put("appointment_datetime", AppState.jobLists.currentJob.appointmentDateTime);
            map.put("telephone", AppState.jobLists.currentJob.telephone);
            map.put("latitude", AppState.jobLists.currentJob.latitude);
            map.put("longitude", AppState.jobLists.currentJob.longitude);
            map.put("type", AppState.jobLists.currentJob.type);

            // On success the IDs are saved on currentJob and pendingJobId is set before the cost
            // update, so a failed cost update can be retried without re-uploading the job.
            serviceApi.requestUpload(null, map, new ServiceApiClient.NotifyJobCallback() {
                @Override
                public void onSuccess(String notifyId, String jobID)
                {
                    Log.e("CleaningSelectLocation_Fragment", "CreateJob Success : notify = " + notifyId);
                    Log.e("CleaningSelectLocation_Fragment", "CreateJob Success : Job ID = " + jobID);
                    AppState.jobLists.currentJob.jobId = jobID;
                    AppState.jobLists.currentJob.notifyId = notifyId;
                    pendingJobId = jobID;
                    setServiceCost(jobID);
                }

                @Override
                public void onError(String code, String msg)
                {
                    Log.e("CleaningSelectLocation_Fragment", "CreateJob Failed : code = " + code);
                    Log.e("CleaningSelectLocation_Fragment", "CreateJob Failed : msg = " + msg);
                    progressLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Builds and shows the confirmation dialog on the UI thread, taking the date, time and prices
     * from the current selections.
     */
    private void showBookingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View confirmView = getLayoutInflater().inflate(R.layout.service_cleaning_booking_dialog, null);
                // Reset each time the dialog opens, so every new confirmation starts with a fresh
                // job upload.
                pendingJobId = null;

                // From here on, progressLayout refers to this dialog's overlay, which createJob
                // and setServiceCost toggle.
                progressLayout = (LinearLayout) confirmView.findViewById(R.id.pgressBarLayout);
                TextView dateTime = (TextView) confirmView.findViewById(R.id.txtDateTime);
                TextView type = (TextView) confirmView.findViewById(R.id.txtType);
                TextView device = (TextView) confirmView.findViewById(R.id.txtDevice);
                TextView total = (TextView) confirmView.findViewById(R.id.txtTotal);
                TextView vat = (TextView) confirmView.findViewById(R.id.txtVat);
                TextView netTotal = (TextView) confirmView.findViewById(R.id.txtNet);
                Button btnCancel = (Button) confirmView.findViewById(R.id.btnCancel);
                Button btnOK = (Button) confirmView.findViewById(R.id.btnDone);

                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String showDateTime = "";
                try {
                    // The same 14-digit text as in createJob, shown as dd/MM/yyyy HH:mm; the field
                    // is left empty if parsing fails.
                    Date date = inputFormat.parse(selectedDate + selectedTime);
                    showDateTime = outputFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dateTime.setText(showDateTime);

                int devicePrices = 0;
                // An empty summary gives a count of 0 and all totals 0.
                int deviceCount = AppState.jobLists.priceSummary.items.size();

                for (int i = 0; i < deviceCount; i++)
                {
                    // Each price must be integer text; anything else makes parseInt throw
                    // NumberFormatException.
                    devicePrices += Integer.parseInt(AppState.jobLists.priceSummary.items.get(i).price);
                }

                device.setText(deviceCount + "");

                // prices include 7% VAT
                int vatPrices = devicePrices * 7 / 107;
                total.setText((devicePrices - vatPrices) + "");
                vat.setText(vatPrices + "");
                netTotal.setText(devicePrices + "");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                alertDialog.setView(confirmView);
                // With cancel disabled, only the Cancel button or a successful cost update closes
                // the dialog.
                alertDialog.setCancelable(false);
                // swallow clicks while the progress overlay is shown
                progressLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        return;
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                });

                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Retry path: the job already exists, so only the price summary is sent
                        // again.
                        if (pendingJobId != null) {
                            progressLayout.setVisibility(View.VISIBLE);
                            setServiceCost(pendingJobId);
                        } else {
                            createJob();
                        }
                    }
                });

                // Kept in a field so the Cancel button and the success callback can dismiss it.
                confirmDialog = alertDialog.create();
                confirmDialog.show();
            }
        });
    }

    /**
     * Registers this fragment for connection and failure callbacks with the location API; the
     * client is not connected here.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onResult(Result result) {
        // The cast assumes every result delivered to this callback is a Status.
        handleGeofenceResult((Status) result);
    }

    /**
     * Only a successful status changes state; a failure is logged with the message from
     * GeofenceErrors and leaves geofencesAdded unchanged.
     */
    public void handleGeofenceResult(Status status) {
        if (status.isSuccess()) {
            // Toggle the flag and save it in SharedPreferences
            geofencesAdded = !geofencesAdded;

            // Save the current geofence status in SharedPreferences
            SharedPreferences.Editor editor = prefs.edit();
            // editor.apply writes the preference asynchronously, and the toast below reports the
            // new state.
            editor.putBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", geofencesAdded);
            editor.apply();

            Toast.makeText(
                    context,
                    getActivity().getString(geofencesAdded ? R.string.geofences_added : R.string.geofences_removed),
                    Toast.LENGTH_SHORT
            ).show();

        } else {
            String errorMessage = GeofenceErrors.getErrorMessage(context, status.getStatusCode());

            Log.e("CleaningSelectLocation_Fragment", errorMessage);
        }
    }

    protected void buildLocationSettingsRequest() {
        // High-accuracy request at locationInterval milliseconds, which is 3000 by the time
        // initMap runs.
        locationRequest = new LocationRequest().setInterval(locationInterval).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        locationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        // Needs a connected client; it is called only from onConnected.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest);
        result.setResultCallback(new ResultCallback() {
            @SuppressLint("LongLogTag")
            public void handleSettingsResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("CleaningSelectLocation_Fragment", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("CleaningSelectLocation_Fragment", "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");
                        try {
                            // Request code 1 is the value onActivityResult checks.
                            status.startResolutionForResult(getActivity(), 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("CleaningSelectLocation_Fragment", "PendingIntent unable to execute request.");
                        }
                        break;
                    // This case is only logged and no dialog is shown.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("CleaningSelectLocation_Fragment", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }

            @Override
            @SuppressLint("LongLogTag")
            public void onResult(Result result) {
                handleSettingsResult((LocationSettingsResult) result);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The thread only posts back to the UI thread, where a handler waits 500 ms before setting
        // up the map.
        final Thread mapThread = new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A map fragment is created only when onCreateView found none in
                                // the layout.
                                if (mapFragment == null) {
                                    FragmentManager fm = getFragmentManager();
                                    fragmentTransaction = fm.beginTransaction();
                                    mapFragment = SupportMapFragment.newInstance();
                                    // The new fragment is added through getFragmentManager, while
                                    // the lookup in onCreateView used the child fragment manager.
                                    fragmentTransaction.replace(R.id.pinAddrMap, mapFragment).commit();
                                }
                                // Runs whether the map fragment was found or was just added.
                                initMap();
                            }
                        }, 500);
                    }
                });
            }
        };

        mapThread.start();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        Log.i("CleaningSelectLocation_Fragment", "onActivityResult.");

        switch (requestCode)
        {
            // 1 is the code passed to startResolutionForResult; both outcomes are only logged.
            case 1:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        Log.i("CleaningSelectLocation_Fragment", "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("CleaningSelectLocation_Fragment", "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Log.i("CleaningSelectLocation_Fragment", "Connected to GoogleApiClient");

        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Can be null when no fix is known yet.
            Location myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (googleMap != null) googleMap.clear();
            // With a last fix, only the stored coordinates change; onMapLoaded later moves the
            // camera there. This branch requests no updates and does not check settings.
            if (myLocation != null)
            {
                currentLatitude = myLocation.getLatitude();
                currentLongitude = myLocation.getLongitude();
            }
            else if (selectedLocation.latitude != null && selectedLocation.longitude != null)
            {
                // Re-centres on the location picked earlier from the camera centre, at zoom 17.
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(selectedLocation.latitude), Double.parseDouble(selectedLocation.longitude)), 17));
                // Updates are requested only when location is reported available; they go to
                // onLocationChanged, which only logs them.
                if (LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable())
                {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                }
                rootView.post(new Runnable()
                {
                    @Override
                    public void run() {
                    }
                });
                checkLocationSettings();
                return;
            }
            else {
                // Zoom 1 shows a very wide view around the default coordinates.
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLatitude, defaultLongitude), 1));
                if (LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).isLocationAvailable())
                {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                }
                rootView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                });
                checkLocationSettings();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("CleaningSelectLocation_Fragment", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("CleaningSelectLocation_Fragment", "Connection suspended");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the API client, the font and toasts; dialogs use
        // getActivity() instead.
        context = getActivity().getApplicationContext();
    }

    @Override
    @SuppressLint("LongLogTag")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null)
        {
            // Clears whatever views the container held before this fragment's layout is inflated.
            container.removeAllViews();
            Log.e("CleaningSelectLocation_Fragment", "container.removeAllViews()");
        }

        // attachToRoot is false, so the caller decides where the view goes.
        View v = inflater.inflate(R.layout.service_cleaning_location_fragment, container, false);

        rootView = v;

        serviceApi = new ServiceApiClient();

        // Must be set before initMap builds the location request that reads it.
        locationInterval = 3000;

        dateView = (TextView) v.findViewById(R.id.txtDate);
        timeView = (TextView) v.findViewById(R.id.txtTime);
        phoneEdit = (EditText) v.findViewById(R.id.eTxtPhone);
        customerTechCheck = (CheckBox) v.findViewById(R.id.chkCusTech);

        backButton = (Button) v.findViewById(R.id.btnBack);
        bookButton = (Button) v.findViewById(R.id.btnBook);

        // The custom font from AppState.fontPath is applied only to the two buttons.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);

        backButton.setTypeface(typeFace);
        bookButton.setTypeface(typeFace);

        // Fills default values so the date and time fields are set even if the pickers are never
        // opened.
        initDateTime();

        dateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                CleaningMainFragment.showSelectPriceFragment();
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showBookingDialog();
            }
        });

        // May be null here; onActivityCreated adds a map fragment later in that case.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.pinAddrMap);

        // The phone number is prefilled only when a profile has been loaded into the settings.
        if (AppUtil.settings.profileJson != null)
        {
            phoneEdit.setText(AppUtil.settings.getValue("telephone"));
        }

        if (AppState.jobLists.currentJob.techId == null || AppState.jobLists.currentJob.techId.equals("")) {
            customerTechCheck.setEnabled(false);
        }
        // With no container, the view is still inflated and the fields are assigned, but null is
        // returned.
        if (container == null) {
            return null;
        }
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e("CleaningSelectLocation_Fragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("CleaningSelectLocation_Fragment", "onDestroyView");
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.i("CleaningSelectLocation_Fragment", location.toString());
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // the client is only built once the map has been set up
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
            Log.e("CleaningSelectLocation_Fragment", "ManagementLocation disconnect");
        }
    }

    /**
     * Opens at the current date and writes the chosen day into the outer fragment's static date
     * fields.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

            DatePicker datePicker = dialog.getDatePicker();

            // The minimum is one second before now, so today stays selectable while earlier days
            // are blocked.
            datePicker.setMinDate(System.currentTimeMillis() - 1000);


            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String date = String.format("%02d/%02d/%02d", day, month+1 ,year);
            dateView.setText(date);
            // Same formats as initDateTime: dd/MM/yyyy for display and yyyyMMdd for selectedDate.
            selectedDate = new String(String.format("%02d%02d%02d", year, month+1 ,day));

            Log.d("CleaningSelectLocation_Fragment", "strDate = " + selectedDate);
        }
    }

    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Opens at the current time, with 24-hour mode following the device setting.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));

            return dialog;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String time = String.format("%02d:%02d", hourOfDay, minute);
            timeView.setText(time);
            // Seconds are forced to "00" so that selectedTime stays six digits long.
            selectedTime = new String(String.format("%02d%02d", hourOfDay, minute) + "00");

            Log.d("CleaningSelectLocation_Fragment", "strTime = " + selectedTime);
        }
    }
}
