/*
 * Collects a Wi-Fi network name, password and A/C serial. After the user confirms a reset
 * instruction, it starts a UdpTransmitThread with them and stops it 50 seconds later. onCreate
 * fills the SSID from the current Wi-Fi connection and the serial from an intent extra, and the
 * submit handler checks the fields in order and builds one dialog per outcome. timeoutTimer starts
 * together with the transmission; when it finishes it stops the transmission, sets the static
 * setupFinished flag and closes the screen. onDestroy cancels both if the screen closes first. A
 * non-null smartLinkTask marks a running transmission and blocks a second start.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;

public class EasySetup_Main  extends Activity{
    private Button submitButton;
    private EditText ssidInput, passwordInput, serialInput;
    private LinearLayout progressLayout;
    private CountDownTimer timeoutTimer;
    /**
     * Stays "" when the intent carries no extras, leaving the serial field empty.
     */
    private String serial = "";
    /**
     * Set to true only when timeoutTimer finishes; nothing in this class resets it.
     */
    public static boolean setupFinished;

    @Override
    @SuppressLint("WifiManagerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_easy_setup_connect_home_wifi);

        // Must be assigned before getCurrentSsid is called below, which returns "" while
        // wifiManager is null.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        Bundle extras = getIntent().getExtras();

        if(extras  != null){
            // Reads the extra under the key "serail" exactly as spelled; a different key would
            // leave the serial unset.
            serial = extras.getString("serail");
        }

        submitButton = (Button) findViewById(R.id.btnSubmit);
        ssidInput = (EditText) findViewById(R.id.editTxtEnterSSID);
        passwordInput = (EditText) findViewById(R.id.editTxtEnterPassword);
        serialInput = (EditText) findViewById(R.id.editTxtEnterSerial);
        progressLayout = (LinearLayout) findViewById(R.id.progLayout);


        ssidInput.setText(getCurrentSsid());
        serialInput.setText(serial);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog ;
                DialogInterface.OnClickListener dialogInterface;

                // Fields are checked in order, an empty SSID first and then an empty serial; the
                // password is never checked, so it may be empty.
                if (ssidInput.getText().toString().equals("")) {
                    alertDialog = new AlertDialog.Builder(EasySetup_Main.this);

                    TextView dialogTitle = new TextView(EasySetup_Main.this);
                    TextView dialogMessage =  new TextView(EasySetup_Main.this);

                    dialogTitle.setTypeface(null, Typeface.BOLD);
                    dialogTitle.setGravity(Gravity.CENTER);
                    dialogTitle.setTextSize(20);
                    dialogTitle.setPadding(20,20,20,20);

                    dialogMessage.setGravity(Gravity.CENTER);
                    dialogMessage.setTextSize(16);
                    dialogMessage.setPadding(20,20,20,20);

                    dialogTitle.setText("Easy Setup");
                    dialogMessage.setText("Please enter your network name.");

                    alertDialog.setCustomTitle(dialogTitle);
                    alertDialog.setView(dialogMessage);

                    dialogInterface = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    };

                    // The OK listener does nothing; pressing the button only closes the dialog.
                    alertDialog.setNegativeButton("OK", dialogInterface);
                }

                else if (serialInput.getText().toString().equals("")) {
                    alertDialog = new AlertDialog.Builder(EasySetup_Main.this);

                    TextView dialogTitle = new TextView(EasySetup_Main.this);
                    TextView dialogMessage =  new TextView(EasySetup_Main.this);

                    dialogTitle.setTypeface(null, Typeface.BOLD);
                    dialogTitle.setGravity(Gravity.CENTER);
                    dialogTitle.setTextSize(20);
                    dialogTitle.setPadding(20,20,20,20);

                    dialogMessage.setGravity(Gravity.CENTER);
                    dialogMessage.setTextSize(16);
                    dialogMessage.setPadding(20,20,20,20);

                    dialogTitle.setText("Easy Setup");
                    dialogMessage.setText("Please enter your A/C Serial No.");

                    alertDialog.setCustomTitle(dialogTitle);
                    alertDialog.setView(dialogMessage);

                    dialogInterface = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    };

                    alertDialog.setNegativeButton("OK", dialogInterface);
                }

                else {
                    alertDialog = new AlertDialog.Builder(EasySetup_Main.this);

                    TextView dialogTitle = new TextView(EasySetup_Main.this);
                    TextView dialogMessage =  new TextView(EasySetup_Main.this);

                    dialogTitle.setTypeface(null, Typeface.BOLD);
                    dialogTitle.setGravity(Gravity.CENTER);
                    dialogTitle.setTextSize(20);
                    dialogTitle.setPadding(20,20,20,20);

                    dialogMessage.setGravity(Gravity.CENTER);
                    dialogMessage.setTextSize(16);
                    dialogMessage.setPadding(20,20,20,20);

                    dialogTitle.setText("Easy Setup");
                    dialogMessage.setText("Please reset the A/C Wi-Fi (set the temperature to 29.5, fan speed Low, press the Power button 5 times in the same way). After a long beep, press continue.");

                    alertDialog.setCustomTitle(dialogTitle);
                    alertDialog.setView(dialogMessage);

                    dialogInterface = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    };

                    alertDialog.setNegativeButton("Cancel", dialogInterface);

                    dialogInterface = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The null check stops a second transmission and a second timer start
                            // if Continue is pressed while one is running.
                            if (smartLinkTask == null) {
                                smartLinkTask = new UdpTransmitThread();
                                smartLinkTask.startTransmission(ssidInput.getText().toString(), passwordInput.getText().toString(), serialInput.getText().toString(), 100);
                                // timeoutTimer is assigned later in onCreate, but before any click
                                // can run, so it is set by the time this runs.
                                timeoutTimer.start();
                                progressLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    };

                    alertDialog.setPositiveButton("Continue", dialogInterface);
                }

                // Not cancelable, so only the dialog's buttons close it.
                alertDialog.setCancelable(false);
                alertDialog.create();
                alertDialog.show();
            }
        });

        // Consumes every touch on the progress layout so taps do not reach the views under it
        // while setup runs.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Runs 50000 ms in total; ticks come every 1000 ms but do nothing, so only onFinish
        // matters.
        timeoutTimer = new CountDownTimer(50000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                if (smartLinkTask != null) {
                    smartLinkTask.stopTransmission();
                    smartLinkTask = null;
                }

                progressLayout.setVisibility(View.INVISIBLE);
                setupFinished = true;
                finish();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first keeps onFinish from running after the activity is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (smartLinkTask != null) {
            smartLinkTask.stopTransmission();
            smartLinkTask = null;
        }
        super.onDestroy();
    }

    /**
     * wifiManager is set in onCreate; smartLinkTask is non-null only while a transmission runs.
     */
    private WifiManager wifiManager = null;
    private UdpTransmitThread smartLinkTask = null;

    /**
     * WifiInfo.getSSID returns the name wrapped in double quotes when it decodes as text, so
     * "\"Home\"" gives Home. An unquoted value, such as an unknown-network marker, gives "".
     */
    private String getCurrentSsid() {
        String ssid = "";
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID();
                Log.d("SmartlinkActivity", info.getBSSID() + ssid.substring(1, ssid.length() - 1));
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                    ssid = ssid.substring(1, ssid.length() - 1);
                else
                    ssid = "";
            }
        }
        return ssid;
    }
}
