/*
 * Runs the app's main screen: a DrawerLayout whose left menu list swaps page fragments into
 * content_frame and whose right settings list swaps fragments into setting_content. Static fields
 * such as drawerLayout, fragmentManager, titleView and currentPosition let other screens call
 * selectPage, showDeviceDetail, showServiceCleaning and showServiceRepair, so onCreate must run
 * before any of them. onCreate loads the IP list from the intent, picks a start page from the
 * stored session, and builds the location client, location request and settings request. onStart
 * then connects that client, and onConnected reads the last location or requests updates. The
 * activity also handles the back key, web file-chooser results for request code 199 and an app
 * version check against the server.
 */
package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.devices.ControlPagerFragment;
import app.landenor.landenor_denki_air_con.devices.DevicesFragment;
import app.landenor.landenor_denki_air_con.ServiceCleaning.CleaningMainFragment;
import app.landenor.landenor_denki_air_con.ServiceRepair.RepairNavigator;
import app.landenor.landenor_denki_air_con.Ewarranty.EwarrantyMenuFragment;
import app.landenor.landenor_denki_air_con.Account.UserInfo_Main_Fragment;
import app.landenor.landenor_denki_air_con.Booking.BookingMainFragment;
import app.landenor.landenor_denki_air_con.Help.HelpMenuFragment;
import app.landenor.landenor_denki_air_con.language.LanguageFragment;
import app.landenor.landenor_denki_air_con.service.ServiceMainFragment;
import app.landenor.landenor_denki_air_con.mode.ModeFragment;
import app.landenor.landenor_denki_air_con.schedule.ScheduleFragment;
import app.landenor.landenor_denki_air_con.timer.TimerFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The connection callbacks and LocationListener serve the location client built in
 * buildGoogleApiClient. The raw ResultCallback is forwarded to onStatusResult through onResult.
 */
public class DeviceManagement extends FragmentActivity  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback,
        LocationListener {

    /**
     * Static so the static navigation methods can reach it. It is null until onCreate assigns it.
     */
    private static DrawerLayout drawerLayout;
    private static TextView titleView;

    /**
     * Static and built with the application context. getLastKnownLocation reads it, so it must be
     * connected before that call gives a location.
     */
    protected static GoogleApiClient mGoogleApiClient;

    /**
     * Indexed by drawer position in selectPage, DrawerItemClickListener and
     * onRestoreInstanceState, so any position passed there must be below its length.
     */
    private static String[] slideMenuTitles;

    /**
     * Both managers are taken from getSupportFragmentManager in onCreate. Page fragments go to
     * content_frame and setting fragments go to setting_content.
     */
    public static FragmentManager fragmentManager;
    public static FragmentManager settingFragmentManager;
    public static LinearLayout leftDrawerLayout;
    public static LinearLayout rightDrawerLayout;

    /**
     * Values 0 to 9 pick a menu page in createPageFragment and also serve as that fragment's tag.
     * The values 20, 21 and 22 mark the device detail, cleaning and repair screens. onBackPressed
     * treats any value above 0 as "not on home".
     */
    private static int currentPosition;

    private ListView drawerList;
    private ListView settingDrawerList;
    private ImageButton slideMenuButton;
    private ImageButton settingButton;
    private TextView versionView;

    private String[] settingTitles;
    private CharSequence title;
    /**
     * Picks a settings fragment in createSettingFragment: 0 details, 1 name, 2 password. It also
     * forms the tag "SETTING" plus the number.
     */
    private int settingPosition;

    private DeviceRegistrar appState;
    private Handler handler;
    /**
     * Replaced by a new ApiClient on each call of checkVersion and initApiCallbacks.
     */
    private ApiClient apiRequest;

    private String logTag = "DeviceManagement";

    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Both stay 0 until onConnected finds a last location or onLocationChanged delivers one.
     */
    double latitude = 0, longitude = 0;

    private static Context appContext;
    /**
     * Lets the static getLastKnownLocation run its permission checks against this activity.
     */
    private static Activity currentActivity;
    
    /**
     * Static, so the list outlives a recreated activity. onCreate keeps it when the restore flag
     * is set and otherwise replaces it from the IP_LIST extra. It is handed to DevicesFragment for
     * page 0.
     */
    private static ArrayList<String> ipList = new ArrayList<String>();

    private boolean homePressed = false;

    /**
     * Pending callbacks from a web file chooser. onActivityResult answers the one that fits the
     * API level for request code 199, then sets it back to null.
     */
    public static ValueCallback<Uri> uploadMessage;
    public static ValueCallback<Uri[]> uploadMessageLollipop;
    /**
     * Used as the chosen file when the chooser returns RESULT_OK with no intent, such as after a
     * camera capture.
     */
    public static String cameraImagePath;

    FrameLayout settingContent;

    private String lastVersion = "";

    /**
     * Shows a menu page from outside the drawer. The title is written straight to titleView, so
     * the title field stays unchanged. For example, selectPage(8) builds BookingMainFragment.
     */
    public static void selectPage(int position) {
        currentPosition = position;
        showCurrentPage();
        titleView.setText(slideMenuTitles[position]);
    }

    public static void showDeviceDetail(final PollingTimer device) {
        // Position 20 makes a later back press return home, or move the control pager back to its
        // first page.
        currentPosition = 20;
        // Unlocks the right drawer so the settings list can be opened for this device. Menu
        // navigation locks it closed again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        new Thread() {
            @Override
            public void run() {
                ControlPagerFragment controlPager = new ControlPagerFragment(device);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // The replace has no tag and no back stack entry. A later showCurrentPage never
                // finds this fragment by a menu tag.
                fragmentTransaction.replace(R.id.content_frame, controlPager);
                fragmentTransaction.commit();
            }
        }.start();
    }

    /**
     * Sends app, device and version to ApiClient.submitJob. A null version is sent as "1.0.0".
     */
    private void checkVersion(String version) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app", "core");
        params.put("device", "android");

        if(version != null) {
            params.put("version", version);
        }
        else params.put("version", "1.0.0");

        apiRequest = new ApiClient();
        apiRequest.submitJob(params, new ApiClient.JobCallback() {

            @Override
            public void onError(final String code, final String title, final String message) {
                // Only error code "202" means an update is offered. Success and other errors
                // change nothing.
                if(code == null || !code.equals("202")) return;
                // The dialog is built on the UI thread, whatever thread the callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(title, message);
                    }
                });
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Builds a non-cancelable dialog with a bold centered title and a centered message, so only
     * Update or Later closes it.
     */
    private void showUpdateDialog(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DeviceManagement.this);

        TextView textTitle = new TextView(DeviceManagement.this);
        TextView textMessage = new TextView(DeviceManagement.this);

        textTitle.setTypeface(null, Typeface.BOLD);
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setTextSize(20);
        textTitle.setPadding(20, 20, 20, 20);

        textMessage.setGravity(Gravity.CENTER);
        textMessage.setTextSize(16);
        textMessage.setPadding(20, 20, 20, 20);

        textTitle.setText(title);
        textMessage.setText(message);

        alertBuilder.setCustomTitle(textTitle);
        alertBuilder.setView(textMessage);

        alertBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = getPackageName();

                try {
                    // Tries the market: scheme first. If no installed app handles it,
                    // ActivityNotFoundException falls back to the web store page for the same
                    // package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        alertBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertBuilder.setCancelable(false);
        alertBuilder.create();
        alertBuilder.show();

    }

    public static void showServiceCleaning() {
        // Same flow as showDeviceDetail, with position 21 marking the cleaning screen.
        currentPosition = 21;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        new Thread() {
            @Override
            public void run() {
                CleaningMainFragment cleaningMain = new CleaningMainFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.content_frame, cleaningMain);
                fragmentTransaction.commit();
            }
        }.start();
    }

    public static void showServiceRepair() {
        // Same flow as showDeviceDetail, with position 22 marking the repair screen.
        currentPosition = 22;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        new Thread() {
            @Override
            public void run() {
                RepairNavigator repairMain = new RepairNavigator ();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.content_frame, repairMain);
                fragmentTransaction.commit();
            }
        }.start();
    }

    /**
     * Returns null when neither fine nor coarse location permission is granted. Otherwise it
     * returns the fused provider's last fix, which can itself be null. It needs currentActivity
     * and mGoogleApiClient set by onCreate.
     */
    public static Location getLastKnownLocation() {

        Location myLocation = null;
        if (ActivityCompat.checkSelfPermission(
                currentActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        currentActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
        } else {
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return myLocation;
    }

    /**
     * Shows "Version " plus versionName, or "Version 1.0.0" when versionName is null. It returns
     * the raw versionName, which is null if missing or if the package lookup fails, so
     * checkVersion applies its own fallback.
     */
    private String displayVersion() {

        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;

            if (version != null) {
                versionView.setText("Version " + version);
            }
            else
                versionView.setText("Version 1.0.0");

            return version;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private static void showCurrentPage() {
        // The tag is currentPosition in decimal, for example "3" for the language page. A fragment
        // found under it means the page is already showing, so only the drawers close.
        Fragment fragment = fragmentManager.findFragmentByTag("" + currentPosition);
        if(fragment != null) {
            drawerLayout.closeDrawers();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Spins until the left drawer reports closed. The content swap then follows the
                // drawer close started by the caller.
                while(drawerLayout.isDrawerOpen(leftDrawerLayout)) {}
                Fragment fragment = createPageFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The replace removes the previous page fragment, so the old tag is no longer
                // found on the next call.
                fragmentTransaction.replace(R.id.content_frame, fragment, "" + currentPosition);
                fragmentTransaction.commit();
            }
        }.start();
    }

    private void showSettingPage() {
        // For example, settingPosition 1 looks up "SETTING1". If that fragment exists the call
        // returns and leaves the drawer as it is.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTING" + settingPosition);
        if(fragment != null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Fragment fragment = createSettingFragment();
                FragmentTransaction fragmentTransaction = settingFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.setting_content, fragment, "SETTING" + settingPosition);
                // Each settings page is pushed on the back stack, unlike the menu pages.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }.start();
    }

    private static Fragment createPageFragment() {

        // Leaving the home page resets every known air unit before the new page is built. Position
        // 0 keeps them as they are.
        if(currentPosition != 0) {
            if (UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0)
                for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
                    UnitAirClient.airUnits.get(i).reset();
                }
        }

        // Positions 0 to 9 map to pages, and any other value falls back to the devices home page.
        // Page 4 opens only through selectPage, since the drawer listener ignores position 4.
        switch (currentPosition) {
            case 0:
                return new DevicesFragment(ipList);
            case 1:
                return new EwarrantyMenuFragment();
            case 2:
                return new UserInfo_Main_Fragment();
            case 3:
                return new LanguageFragment();
            case 4:
                return new ScheduleFragment();
            case 5:
                return new TimerFragment();
            case 6:
                return new ModeFragment();
            case 7:
                return new ServiceMainFragment();
            case 8:
                return new BookingMainFragment();
            case 9:
                return new HelpMenuFragment();
            default:
                return new DevicesFragment(ipList);	// Home screen
        }
    }

    private Fragment createSettingFragment(){
        // Any settingPosition other than 1 or 2 yields the details page.
        switch (settingPosition) {
            case 0:
                return new AcDetailsFragment();
            case 1:
                return new AcNameFragment();
            case 2:
                return new AcPasswordFragment();
            default:
                return new AcDetailsFragment();
        }
    }

    /**
     * With no stored email, the app runs the version check, resets the settings position and opens
     * the devices page. With an email, status "accept" or "complete" opens the service list (7)
     * and any other status opens booking (8). For example, "pending" leads to page 8. status must
     * be non-null when an email is stored.
     */
    private void checkSession() {
        String email = AppUtil.getEmail(getApplicationContext());
        String status = AppUtil.getStatus(getApplicationContext());

        if(email == null || email.equals("")) { // To main page
            checkVersion(displayVersion());
            settingPosition = 0;
            selectPage(0);
        } else {
            if(!status.equals("accept") && !status.equals("complete"))
                // Booking
                selectPage(8);
            else
                // Service list
                selectPage(7);
        }
    }

    /**
     * Only error code "405" acts: it clears the stored login and the session info, then finishes
     * the activity. Other errors are ignored, and success stores the JSON in AppUtil.settings.profileJson.
     */
    private void initApiCallbacks() {
        // Overwrites the ApiClient that checkVersion may have just created.
        apiRequest = new ApiClient();
        apiRequest.submitFetchInfo(new ApiClient.InfoCallback() {

            @Override
            public void onError(String code, String message) {
                if(code == null || !code.equals("405")) return;
                AppUtil.setLoginData(getApplicationContext(), null);
                AppUtil.settings.profileJson = null;
                // Ends this activity once the stored login and profile are cleared.
                finish();
            }

            @Override
            public void onSuccess(JSONObject json) {
                AppUtil.settings.profileJson = json;
            }
        });
    }

    /**
     * Handles taps in the left menu. Position 4 does nothing. When AppUtil.restrictedMenu is set,
     * only positions 0, 3 and 5 respond. Each accepted tap locks the right drawer closed, closes
     * the drawers so the wait loop in showCurrentPage can end, and sets the title through
     * setTitle.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position != 4) { // Schedule menu item is ignored
                if (!AppUtil.restrictedMenu) {
                    currentPosition = position;
                    drawerLayout.closeDrawers();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                    showCurrentPage();
                    setTitle(slideMenuTitles[position]);
                }
                else {

                    if(position == 0 || position == 3|| position == 5) {
                        currentPosition = position;
                        drawerLayout.closeDrawers();
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                        showCurrentPage();
                        setTitle(slideMenuTitles[position]);
                    }
                }
            }
        }

    }

    /**
     * Any tap stores the row index and asks showSettingPage for that page. Indexes without their
     * own case fall back to the details page.
     */
    private class SettingItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            settingPosition = position;
            showSettingPage();
        }
    }

    /**
     * Only opens the left drawer; it never closes it.
     */
    public void toggleLeftDrawer() {
        if(!drawerLayout.isDrawerOpen(leftDrawerLayout)) {
            drawerLayout.openDrawer(leftDrawerLayout);
        }
    }

    /**
     * Receives every result passed to onResult and does nothing with it.
     */
    public void onStatusResult(Status status) {

    }

    /**
     * Only opens the right drawer. The swipe lock set elsewhere does not stop this programmatic
     * open.
     */
    public void toggleRightDrawer() {
        if(!drawerLayout.isDrawerOpen(rightDrawerLayout)) {
            drawerLayout.openDrawer(rightDrawerLayout);
        }
    }

    /**
     * The client registers this activity for connection and failure callbacks and adds only the
     * location API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(30000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(10000);

        // Intervals are in milliseconds: 30000 is 30 s desired and 10000 is 10 s fastest.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        // Needs mLocationRequest, so onCreate calls createLocationRequest first.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Needs both the client and mLocationSettingsRequest from onCreate. The outcome is only
     * logged, except RESOLUTION_REQUIRED, which opens the system settings dialog with request code
     * 1.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(logTag, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(logTag, "Location settings are not satisfied. Show the user a dialog to" +
                                "upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(DeviceManagement.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(logTag, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

            // From Lollipop on, the chooser expects an array of URIs; before it, a single URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Uri[] results = null;

                //Check if response is positive
                if(requestCode == 199){
                    // With no pending callback there is nothing to answer, so the result is
                    // dropped.
                    if(uploadMessageLollipop == null){
                        return;
                    }
                    if(resultCode == RESULT_OK){
                        if(intent == null){
                            //Capture Photo if no image available
                            if(cameraImagePath != null){
                                results = new Uri[]{Uri.parse(cameraImagePath)};
                            }
                        }else{
                            String dataString = intent.getDataString();
                            if(dataString != null){
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                    // Cancel or a missing result sends null. For example, RESULT_CANCELED leaves
                    // results null. The callback is then cleared so the next chooser can set a new
                    // one.
                    uploadMessageLollipop.onReceiveValue(results);
                    uploadMessageLollipop = null;
                }
            }else{
                if(requestCode == 199){
                    if(uploadMessage == null){
                        return;
                    }
                    // Gives null when the intent is missing or the result is not RESULT_OK;
                    // otherwise the picked URI.
                    Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }

    }

    @Override
    public void onBackPressed(){
        // An open drawer takes the back press first and is closed. The super method is never
        // called, so back does not pop the settings back stack.
        if(!drawerLayout.isDrawerOpen(leftDrawerLayout) && !drawerLayout.isDrawerOpen(rightDrawerLayout)) {
            if(currentPosition > 0) {
                // On the device control pager, back first moves from page 1 to page 0 and only
                // then goes home. Any other page above 0 returns to home.
                if(ControlPagerFragment.pager != null && ControlPagerFragment.pager.getCurrentItem() == 1) {
                    ControlPagerFragment.pager.setCurrentItem(0);
                }
                else selectPage(0);
            }
            else {

                // On the home page, back asks for confirmation in a non-cancelable dialog. Only
                // Yes finishes the activity.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DeviceManagement.this);

                TextView textTitle = new TextView(DeviceManagement.this);
                TextView textMessage = new TextView(DeviceManagement.this);

                textTitle.setTypeface(null, Typeface.BOLD);
                textTitle.setGravity(Gravity.CENTER);
                textTitle.setTextSize(20);
                textTitle.setPadding(20, 20, 20, 20);

                textMessage.setGravity(Gravity.CENTER);
                textMessage.setTextSize(16);
                textMessage.setPadding(20, 20, 20, 20);

                textTitle.setText("Landenor Denki App");
                textMessage.setText("Do you want to exit the Landenor Denki App?");

                alertBuilder.setCustomTitle(textTitle);
                alertBuilder.setView(textMessage);

                alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertBuilder.setCancelable(false);
                alertBuilder.create();
                alertBuilder.show();
            }
        } else {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(logTag, "Connected to GoogleApiClient");

        Location mLastLocation;

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
        } else {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
                Log.i(logTag, "Mylatitude = " + latitude);
                Log.i(logTag, "Mylongitude = " + longitude);
            } else {
                // No last location: request updates and check the location settings
                LocationAvailability l = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
                // Updates are requested only when the provider reports location available. The
                // settings check runs either way, so the user can be asked to turn location on.
                if(l.isLocationAvailable()) {
                    createLocationRequest();
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
                checkLocationSettings();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagement.this);
                builder.setMessage("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e23\u0e30\u0e1a\u0e38\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e44\u0e14\u0e49\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e2d\u0e31\u0e1e\u0e40\u0e14\u0e15\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23 Google play\n\u0e2b\u0e23\u0e37\u0e2d\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e28\u0e39\u0e19\u0e22\u0e4c\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23").setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(logTag, "Connection suspended");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.device_management_home);

        appContext = getApplicationContext();

        currentActivity = this;

        appState = new DeviceRegistrar();

        // A set restore flag keeps the static ipList from the earlier instance. Otherwise the list
        // comes from the IP_LIST extra, or stays empty when there are no extras.
        if(!AppUtil.getRestoreFlag(getApplicationContext())) {
            ipList.clear();

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                ipList = bundle.getStringArrayList("IP_LIST");
                Log.w("DeviceManagement", (ipList.size() > 0) ? "strIpList = " + ipList.get(0) : "strIpList size = 0");
            }
        }

        // Clearing the flag means only the first create after it was set keeps the old list.
        AppUtil.setRestoreFlag(getApplicationContext(), false);

        handler = new Handler();

        fragmentManager = getSupportFragmentManager();
        settingFragmentManager = getSupportFragmentManager();

        slideMenuTitles = getResources().getStringArray(R.array.slide_menu_array);
        settingTitles = getResources().getStringArray(R.array.slide_setting_array);

        drawerLayout  = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList    = (ListView) findViewById(R.id.listDrawer);
        settingDrawerList = (ListView) findViewById(R.id.listSettingDrawer);
        leftDrawerLayout = (LinearLayout) findViewById(R.id.leftDrawerLayout);
        rightDrawerLayout = (LinearLayout) findViewById(R.id.rightDrawerLayout);
        titleView = (TextView) findViewById(R.id.txtTitle);
        slideMenuButton = (ImageButton) findViewById(R.id.imBtnSlideMenu);
        settingButton = (ImageButton) findViewById(R.id.imBtnSetting);
        versionView = (TextView) findViewById(R.id.txtVersion);

        settingContent = (FrameLayout) findViewById(R.id.setting_content);

        drawerList.setAdapter(new DrawerListAdapter(this, slideMenuTitles));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        settingDrawerList.setAdapter(new SettingListAdapter(this, settingTitles));
        settingDrawerList.setOnItemClickListener(new SettingItemClickListener());

        // The right settings drawer stays locked closed until a device, cleaning or repair screen
        // unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        slideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLeftDrawer();
            }
        });

        displayVersion();

        Log.w(logTag, "savedInstanceState = " + savedInstanceState);

        // Only a fresh start chooses the first page. After recreation the fragment manager
        // restores the fragments and onRestoreInstanceState restores the position.
        if(savedInstanceState == null)
            checkSession();

        AppUtil.setStartupFlag(getApplicationContext(), false);

        buildGoogleApiClient();

        createLocationRequest();
        buildLocationSettingsRequest();
        initApiCallbacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(logTag, "onDestroy");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.w(logTag, "KEYCODE_HOME");
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.w(logTag, "KEYCODE_HOME");
                homePressed = false;
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(logTag, "onLocationChanged = " + location.toString());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.i(logTag, "Mylatitude = " + latitude);
        Log.i(logTag, "Mylongitude = " + longitude);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(logTag, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.w(logTag, "onRestart");

        if(currentPosition != 0) return;
        if (UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0)
            for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
                if (UnitAirClient.airUnits.get(i).running)
                    UnitAirClient.airUnits.get(i).stop();
            }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        currentPosition = savedInstanceState.getInt("CURRENT_POS");

        if(currentPosition < slideMenuTitles.length)
            setTitle(slideMenuTitles[currentPosition]);
    }

    @Override
    public void onResult(Result result) {
        onStatusResult((Status) result);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(logTag, "onResume");

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onRestoreInstanceState can restore the page index after recreation.
        savedInstanceState.putInt("CURRENT_POS", currentPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(logTag, "onStart");

        // Connect the client.
        if(!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
        else
            onConnected(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(logTag, "onStop");

        // The client stays connected: screens on top read getLastKnownLocation through it.
        if(mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        // The screen counts as on when it is interactive: isInteractive on API 20 and up,
        // isScreenOn below.
        boolean isScreenOn = false;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 20)
            // API 20 and up only
            isScreenOn = powerManager.isInteractive();
        else if (Build.VERSION.SDK_INT < 20)
            // below API 20
            isScreenOn = powerManager.isScreenOn();

        // Check if device is idle or not.
        if (!DevicesFragment.addPending && isScreenOn) {
            return;
        }

        if(UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0)
            for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
               UnitAirClient.airUnits.get(i).reset();
            }

    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        titleView.setText(title);
    }

}
