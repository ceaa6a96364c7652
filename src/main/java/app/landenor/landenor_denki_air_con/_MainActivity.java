/*
 * Shows the license text once a two-second network check passes, with no permission step. When the
 * intent carries GEO_NOTI set to "Active", the geofence state is saved as true and
 * AccessLoginFirstState opens at once with GEO_LOGIN. Otherwise the state is saved as false, and
 * after the delay a missing network connection also leads to login. Accepting opens
 * AccessLicenseAgreement. Both exits finish this activity.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

public class _MainActivity extends Activity {

    private WebView licenseWebView;
    private Button acceptButton;
    private ScrollView contentScroll;

    private String geoNotification = "";

    // the handler for the delay method
    private Handler delayHandler = new Handler();

    /*
     * Method to Open Login Page
     */
    private void openLogin() {

        Intent intent = new Intent(getApplicationContext(), AccessLoginFirstState.class);
        if (geoNotification != null && geoNotification.equals("Active")) {
            intent.putExtra("GEO_LOGIN", "Active");
        }
        startActivity(intent);
    }

    /*
     * Method to Open License Agreement Page
     */
    private void openLicenseAgreement() {
        Intent intent = new Intent(getApplicationContext(), AccessLicenseAgreement.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        // Clearing the handler stops the delayed check from opening login or revealing content
        // after the user has backed out.
        delayHandler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        licenseWebView = (WebView) findViewById(R.id.webView1);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        contentScroll = (ScrollView) findViewById(R.id.scrollView);
        licenseWebView.loadUrl("file:///android_asset/worksheet/license_agreement.html");

        contentScroll.setVisibility(View.GONE);

        // Runs one-time setup per process; no language selection or relaunch happens here.
        if (!AppUtil.appInitialized) {
            AppUtil.appInitialized = true;
            AppUtil.initializeApp(getApplicationContext());
        }

        Bundle bundle = getIntent().getExtras();
        String response;

        if (bundle != null) {
            // getString yields null for a missing GEO_NOTI key, and the equals check below treats
            // null as not active.
            geoNotification = bundle.getString("GEO_NOTI");
            response = "bundle not null = " + geoNotification;
        } else {
            geoNotification = "";
            response = "bundle = Null";
        }

        Log.i("MainActivity", response);

        LoginPrefs prefs = new LoginPrefs(getApplicationContext());

        if (geoNotification != null && geoNotification.equals("Active")) {
            prefs.saveGeofenceState(true);
            openLogin();
            finish();
        } else {

            // Pause and check, if there is no internet,
            // suddenly redirect to login page

            prefs.saveGeofenceState(false);

            // Runs once after 2000 ms. With network the hidden license becomes visible; without it
            // the login screen replaces this one.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // open login if there no internet connection
                    if (AppUtil.isNetworkConnected(getApplicationContext())) {
                        contentScroll.setVisibility(View.VISIBLE);
                    } else {
                        openLogin();
                        finish();
                    }
                }
            }, 2 * 1000);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLicenseAgreement();
                finish();
            }
        });
    }
}
