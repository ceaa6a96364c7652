/*
 * Entry screen that shows a license agreement loaded from the app's assets, or sends the user to
 * login. onCreate runs one-time setup and language selection, reads geofence and job extras from
 * the launching intent, and saves them to preferences. One second later it checks four runtime
 * permissions. Once they are granted, or right away on devices below Android M, a connection check
 * runs after 100 ms. With network and no active geofence notice, that check reveals the license,
 * whose accept button opens AccessLicenseAgreement; otherwise Core2019AccessLoginFirstState opens.
 * Both routes finish this activity, and onRestart repeats the permission check.
 */
package app.landenor.landenor_denki_air_con;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import java.util.Locale;

public class MainActivity extends Activity {

    private WebView licenseWebView;
    private Button acceptButton;
    private ScrollView contentScroll;

    /**
     * Holds the GEO_NOTI extra. Only the exact string "Active" changes the flow, and null counts
     * as not active.
     */
    private String geoNotification = "";
    private String jobId = "";
    private String jobStatus = "";
    private long pollDelayMs = 3000;

    /**
     * Stays 0 in the code shown, so every launch writes noti = 0 to JOB_PREFS.
     */
    private int notiCount = 0;
    private SharedPreferences jobPrefs;
    private SharedPreferences.Editor prefsEditor;

    private final String logTag = "MainActivity";

    // the handler for the delay method
    private Handler permissionHandler = new Handler();
    private Handler connectionHandler = new Handler();
    private Runnable connectionCheck;

    /**
     * Holds one slot per permission, in the order location, storage, camera, phone. A slot holds
     * the permission name while that permission is not granted, and an empty string once it is.
     */
    private String[] permissionStatus = new String[4];

    /*
     * Method to Open Login Page
     */
    private void openLogin() {

        Intent intent = new Intent(getApplicationContext(), AccessLoginFirstState.class);
        Intent intent2019 = new Intent(getApplicationContext(), Core2019AccessLoginFirstState.class);
        // Only the Core2019AccessLoginFirstState intent is started, and it carries
        // GEO_LOGIN=Active only when the launch had an active geofence notice.
        if (geoNotification != null && geoNotification.equals("Active")) {
            intent2019.putExtra("GEO_LOGIN", "Active");
        }
        startActivity(intent2019);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /*
     * Method to Open License Agreement Page
     */
    private void openLicenseAgreement() {
        Intent intent = new Intent(getApplicationContext(), AccessLicenseAgreement.class);
        startActivity(intent);
    }

    /**
     * Posted on connectionHandler to run once after 100 ms. Its result decides between revealing
     * the license and leaving for login.
     */
    private void startConnectionCheck() {
        connectionCheck = new Runnable() {
            @Override
            public void run() {
                // open login and remove listener if there no internet connection

                // A geofence notice ("Active") skips the license and goes straight to login.
                if (AppUtil.isNetworkConnected(getApplicationContext())
                        && !(geoNotification != null && geoNotification.equals("Active"))) {
                    // Reveals the content that onCreate hid with GONE.
                    contentScroll.setVisibility(View.VISIBLE);
                } else {
                    connectionHandler.removeCallbacks(connectionCheck);
                    openLogin();
                    finish();
                }
            }
        };
        connectionHandler.removeCallbacks(connectionCheck);
        connectionHandler.postDelayed(connectionCheck, 100);
    }

    /**
     * Location counts as missing only when both fine and coarse are denied, and in that case only
     * the fine permission is named. On Android M and later the array goes to the system with
     * request code 1, and the answer arrives in onRequestPermissionsResult. Older devices grant
     * permissions at install, so the connection check starts at once.
     */
    private void requestPermissions() {

        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.e("CheckSelfPermission", "requestPermissions");

            permissionStatus[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permissionStatus[0] = "";
        }

        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("CheckSelfPermission", "requestPermissions");

            permissionStatus[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            permissionStatus[1] = "";
        }

        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("CheckSelfPermission", "requestPermissions");

            permissionStatus[2] = Manifest.permission.CAMERA;
        } else {
            permissionStatus[2] = "";
        }

        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("CheckSelfPermission", "requestPermissions");

            permissionStatus[3] = Manifest.permission.CALL_PHONE;
        } else {
            permissionStatus[3] = "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    permissionStatus,
                    1);
        } else {
            startConnectionCheck();
        }

    }

    /**
     * Turns the stored language code into a Locale and applies it to the resources. With no stored
     * code only en, th and ja are recognised from the device language. So a device set to "vi"
     * with nothing stored gets English, while a stored TEXT_VI gives Vietnamese.
     */
    private void applyLanguage() {
        SharedPreferences languagePrefs = getApplicationContext().getSharedPreferences("LANGUAGE_CONFIG", MODE_PRIVATE);
        String languageCode = languagePrefs.getString("language_config", "TEXT_NULL");

        Log.d("pbvInitLanguage", languageCode);
        Configuration config = new Configuration();
        Locale locale;

        if (languageCode.equals("TEXT_EN")) {
            locale = Locale.ENGLISH;
        } else if (languageCode.equals("TEXT_TH")) {
            locale = new Locale("th");
        } else if (languageCode.equals("TEXT_JP")) {
            locale = Locale.JAPANESE;
        } else if (languageCode.equals("TEXT_VI")) {
            locale = new Locale("vi");
        } else {
            // use default language
            String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
            if (deviceLanguage.equals("en")) {
                locale = Locale.ENGLISH;
            } else if (deviceLanguage.equals("th")) {
                locale = new Locale("th");
            } else if (deviceLanguage.equals("ja")) {
                locale = Locale.JAPANESE;
            } else {
                locale = Locale.ENGLISH;
            }
        }

        config.locale = locale;
        getResources().updateConfiguration(config, null);
        Log.w("pbvInitLanguage", config.locale.toString());

    }

    /**
     * Only logs the default and configuration languages before the normal attach; no locale is
     * applied here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        Log.e(logTag, "locale.getLanguage() = " + Locale.getDefault().getLanguage());

        Configuration config = newBase.getResources().getConfiguration();
        Log.e(logTag, "locale.getLanguage() = " + config.locale.getLanguage());

        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        licenseWebView = (WebView) findViewById(R.id.webView1);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        contentScroll = (ScrollView) findViewById(R.id.scrollView);
        licenseWebView.loadUrl("file:///android_asset/worksheet/license_agreement.html");

        contentScroll.setVisibility(View.GONE);

        // On the first launch in the process, the activity relaunches itself with the same intent
        // after setup and language selection; the new copy finds appInitialized true and skips
        // this block. finish() does not end this method, so the rest of onCreate still runs in
        // this instance. Its delayed permission request is dropped if onDestroy runs first.
        if (!AppUtil.appInitialized) {
            AppUtil.appInitialized = true;
            AppUtil.initializeApp(getApplicationContext());
            applyLanguage();

            Intent intent1 = getIntent();
            finish();
            startActivity(intent1);
        }

        geoNotification = "";
        Bundle bundle = getIntent().getExtras();

        // Each extra is logged; job_id and status are copied as strings and all other keys are
        // ignored. A missing GEO_NOTI key leaves geoNotification null, which the later checks
        // treat as not active.
        if (bundle != null) {
            // if not Null
            geoNotification = bundle.getString("GEO_NOTI");
            Log.e(logTag, "bundle not null = " + geoNotification);

            for (String key : bundle.keySet()) {
                Log.e(logTag, "Key: "+key+" Value: "+bundle.get(key));

                if(key.equals("job_id")){
                    jobId = bundle.get("job_id").toString();
                    Log.e(logTag, " strJobId: = "+jobId);

                }else if(key.equals("status")){
                    jobStatus = bundle.get("status").toString();
                    Log.e(logTag, " strJobStatus: = "+jobStatus);
                }
            }

        } else {
            geoNotification = "";
            jobId = "";
            Log.e(logTag, "bundle = Null");
        }

        new LoginPrefs(getApplicationContext()).saveGeofenceState(
                geoNotification != null && geoNotification.equals("Active"));

        jobPrefs = getSharedPreferences("JOB_PREFS", MODE_PRIVATE);
        prefsEditor = jobPrefs.edit();

        // Written on every launch, so values from an earlier launch are replaced by the current
        // extras or empty strings. commit writes before the permission step is scheduled.
        prefsEditor.putString("job_id", jobId);
        prefsEditor.putString("status", jobStatus);
        prefsEditor.putInt("noti", notiCount);

        prefsEditor.commit();

        // Permissions are requested one second after creation; onDestroy cancels this if the
        // activity goes away first.
        permissionHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                requestPermissions();
            }
        }, 1000);

        // Opens AccessLicenseAgreement and finishes this screen, so Back does not return to it.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLicenseAgreement();
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears both handlers so that neither a pending connection check nor a pending permission
        // request runs after destruction.
        connectionHandler.removeCallbacks(connectionCheck);
        permissionHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // An empty grantResults array leaves everything as it is. Otherwise the state is
                // read again with checkSelfPermission rather than taken from grantResults, so
                // permissions granted earlier, which were sent as empty slots, still count.
                if (grantResults.length > 0) {
                    boolean locationAccepted = ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    boolean storageAccepted = ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    boolean phoneAccepted = ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

                    Log.e("CheckSelfPermission", "locationAccepted " + locationAccepted);
                    Log.e("CheckSelfPermission", "storageAccepted " + storageAccepted);
                    Log.e("CheckSelfPermission", "cameraAccepted " + cameraAccepted);
                    Log.e("CheckSelfPermission", "phoneAccepted " + phoneAccepted);

                    // All four must be granted before the connection check starts. Here location
                    // means fine or coarse location.
                    if (locationAccepted && storageAccepted && cameraAccepted && phoneAccepted) {

                        startConnectionCheck();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // OK opens the app's details settings when none of the four
                            // permissions would show a rationale; otherwise it asks again through
                            // requestPermissions. Coming back from settings passes through
                            // onRestart, which runs the check again.
                            showMessageDialog("You need to allow access to all the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                                                        !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                                        !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                                                        !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {

                                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                            Uri.fromParts("package", getPackageName(), null));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);

                                                } else {
                                                    requestPermissions();
                                                }

                                            }
                                        }
                                    });
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onRestart() {
        // Runs the permission check again whenever the stopped activity returns, such as after the
        // settings screen.
        requestPermissions();
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
