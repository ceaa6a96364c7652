/*
 * Collects the home WiFi name and password for an air conditioner and passes them, with the chosen
 * scan result, to AddAirConfig. onCreate shows a progress dialog, and fetchSsidList downloads a
 * list of network names on a background thread. When the download finishes, the rescan listener
 * calls startScan, which registers a ScanResultReceiver and asks WifiManager to scan. The receiver
 * sorts the results strongest first and keeps those matching the downloaded names, or every
 * network when the user tapped the SSID field. It then closes the progress dialog and shows a
 * picker that fills the SSID field and selectedResult, and the submit button calls sendConfig and
 * finishes.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.HttpClient;

/**
 * Ask user to connect their mobile to WiFi and join their home WiFi Network.
 */

@SuppressLint("NewApi")
public class AddAirConnectHomeWifi extends Activity {
    /**
     * Set when the user taps the SSID field, so the next scan lists every network instead of only
     * the allowed ones; the receiver clears it after each delivery.
     */
    private boolean scanForNewNetwork = false;
    String logTag = "AddAirConnectHomeWifi";
    private Button submitButton;
    private EditText ssidInput;
    private EditText passwordInput;

    private AlertDialog networkDialog;
    private AlertDialog progressDialog;

    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver;

    private List<ScanResult> scanResults;
    private String[] networkNames;

    private ScanResult selectedResult;

    /**
     * foundResults and foundSsids are filled together by the receiver, so index i of one matches
     * index i of the other; the picker relies on this to map a tapped row back to its ScanResult.
     */
    private ArrayList<ScanResult> foundResults = new ArrayList<>();
    private ArrayList<String> foundSsids = new ArrayList<>();
    /**
     * Trimmed network names from the server response; cleared when the response is null or empty.
     */
    private ArrayList<String> allowedSsids = new ArrayList<>();

    private RescanListener rescanListener;

    /**
     * Takes user entered details and moves to next screen.
     */
    private void sendConfig (){
        AppUtil.setConfigFlag(getApplicationContext(), true);
        // Configure the new intent and the AirConfig class.
        Intent configIntent = new Intent(getApplicationContext(), AddAirConfig.class);
        configIntent.putExtra("CONFIG_SSID", ssidInput.getText().toString());
        configIntent.putExtra("CONFIG_PASS", passwordInput.getText().toString());

        // selectedResult is whatever the picker last set, and stays null if the user typed the
        // SSID without picking from the list.
        configIntent.putExtra("CONFIG_RESULT", new AddAirConfig.ScanResultParcel(selectedResult));

        startActivity(configIntent);
    }

    private void showProgressDialog() {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setTitle(R.string.text_connect_home_wifi_dialog_scan);
        mAlertBuilder.setView(new ProgressBar(this));

        progressDialog = mAlertBuilder.create();
        // Not cancelable by back or outside touch, so it stays up until the receiver calls cancel
        // after a scan.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showNetworkDialog() {
        // setItems takes an array, and the click handler below indexes into this same array.
        networkNames = new String[foundSsids.size()];
        networkNames = foundSsids.toArray(networkNames);

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setTitle(R.string.text_connect_home_wifi_dialog_network);
        mAlertBuilder.setItems(networkNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ssidInput.setText(networkNames[which]);
                // The same index works in foundResults because both lists were filled in the same
                // order.
                selectedResult = foundResults.get(which);
                networkDialog.cancel();
            }
        });

        networkDialog = mAlertBuilder.create();
        networkDialog.setCancelable(false);
        networkDialog.setCanceledOnTouchOutside(false);
        networkDialog.show();

        // After this, later scan broadcasts are ignored until startScan registers a new receiver.
        unregisterReceiver(scanReceiver);
        scanReceiver = null;
    }

    private void startScan() {
        //Register the scan receiver.
        if (scanReceiver != null) {
            // Unregistering first keeps two receivers from handling one broadcast and opening two
            // pickers.
            unregisterReceiver(scanReceiver);
        }
        scanReceiver = new ScanResultReceiver();
        // A fresh receiver is registered for each scan, replacing any still registered one, and
        // showNetworkDialog or onDestroy unregisters it.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        //Start the Scan
        wifiManager.startScan();
    }

    private void fetchSsidList (){
        String url = AppUtil.ssidListUrl;
        // The blocking HTTP call runs on its own thread, and its outcome reaches the screen
        // through rescanListener instead of a return value.
        new Thread(){
            public void run(){
                String response = HttpClient.get(url);
                Log.i(logTag, "response = " + response);
                try {
                    // A null or empty response empties the list, so the following scan matches
                    // nothing and no picker opens.
                    if (response != null && !response.equals("")) {
                        JSONArray networks = new JSONObject(response).getJSONArray("networks");

                        allowedSsids.clear();
                        for(int i=0;i<networks.length();i++){
                            // Trimmed here because the receiver trims scanned SSIDs before
                            // comparing them with these names.
                            allowedSsids.add(networks.getString(i).trim());
                            Log.d(logTag,"getSSIDListener = "+allowedSsids.get(i));
                        }
                    }else {
                        allowedSsids.clear();
                    }
                } catch (JSONException e) {
                    // A parse error is only logged, and onRescan below still runs, so the scan
                    // starts whether or not the list loaded.
                    Log.d(logTag,"getSSIDListener = " + e.getMessage());
                }
                // Called on this background thread, so startScan runs off the main thread here.
                rescanListener.onRescan();
            }
        }.start();

    }

    /**
     * Scan for Networks and display networks dialog for user to select from.
     */
    public interface RescanListener {
        void onRescan();
    }

    public void setRescanListener(RescanListener listener) {
        this.rescanListener = listener;
    }

    @SuppressLint({"NewApi", "WifiManagerLeak"}) protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_air_connect_home_wifi);
        Log.i(logTag, "AddAirConnectHomeWifi onCreate");

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Scanning needs WiFi on, so it is switched on if it is off.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        submitButton = (Button)findViewById(R.id.btnSubmit);
        ssidInput = (EditText)findViewById(R.id.editTxtEnterSSID);
        passwordInput = (EditText)findViewById(R.id.editTxtEnterPassword);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                sendConfig();
                finish();
            }
        });

        ssidInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Must be set before startScan so the receiver takes the list-every-network
                // branch.
                scanForNewNetwork = true;
                showProgressDialog();
                startScan();
            }
        });

        setRescanListener(new RescanListener() {
            @Override
            public void onRescan() {
                startScan();
            }
        });

        // The progress dialog opens before the fetch starts; the receiver closes it after the
        // first scan completes.
        showProgressDialog();
        fetchSsidList();
    }

    protected void onDestroy(){
        super.onDestroy();
        // The receiver may still be registered if no picker was shown, so it is released here.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        Log.i(logTag, "AddAirConnectHomeWifi onDestroy");
    }

    protected void onPause(){
        super.onPause();
        Log.i(logTag, "AddAirConnectHomeWifi onPause");
    }

    protected void onRestart(){
        super.onRestart();
        Log.i(logTag, "AddAirConnectHomeWifi onRestart");
    }

    protected void onResume(){
        super.onResume();
        Log.i(logTag, "AddAirConnectHomeWifi onResume");
    }

    protected void onStart(){
        super.onStart();
        Log.i(logTag, "AddAirConnectHomeWifi onStart");
    }

    protected void onStop(){
        super.onStop();
        Log.i(logTag, "AddAirConnectHomeWifi onStop");
    }

    class ScanResultReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            scanResults = wifiManager.getScanResults();

            //Sort by signal level, strongest first.
            Collections.sort(scanResults, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    // Orders by level descending; for example a level of -40 sorts before -70
                    // because -40 > -70 returns -1.
                    return (lhs.level > rhs.level ? -1 : (lhs.level == rhs.level ? 0 : 1));
                }
            });

            foundSsids.clear();
            foundResults.clear();
            Log.d(logTag,"WifiReceiver = onReceive");
            // Access points whose BSSID starts with 70:68:79 are skipped.
            if (scanForNewNetwork) {
                for(int j=0; j< scanResults.size(); j++) {
                    // substring(0, 8) takes the first three octets of a BSSID, so
                    // "aa:bb:cc:dd:ee:ff" yields "aa:bb:cc".
                    if (!scanResults.get(j).BSSID.toString().substring(0, 8).equals("70:68:79")) {
                        String resultSSID = scanResults.get(j).SSID.toString().trim();
                        foundResults.add(scanResults.get(j));
                        foundSsids.add(resultSSID);
                    }
                }
                progressDialog.cancel();
                showNetworkDialog();
            } else {
                // The outer loop keeps the picker in allowed-list order, and within each name
                // strongest first; an SSID seen from several access points is listed once per
                // access point. For allowed ["A","B"] and results B(-40), A(-50), A(-60), the list
                // becomes A, A, B.
                for(int i=0;i<allowedSsids.size();i++){
                    for(int j=0;j<scanResults.size();j++) {
                        if (!scanResults.get(j).BSSID.toString().substring(0, 8).equals("70:68:79")) {
                            String resultSSID = scanResults.get(j).SSID.toString().trim();
                            if (allowedSsids.get(i).equals(resultSSID)) {
                                foundResults.add(scanResults.get(j));
                                foundSsids.add(resultSSID);
                            }
                        }
                    }
                }
                progressDialog.cancel();
                // With no allowed names no picker opens and the user types the SSID; the receiver
                // stays registered until the next startScan or onDestroy.
                if(allowedSsids.size()>0) {
                    showNetworkDialog();
                }
            }
            scanForNewNetwork = false;
        }
    }
}
