/*
 * Gives an air conditioner the home Wi-Fi settings, then rejoins that Wi-Fi. onCreate reads the
 * SSID, password and ScanResult from the intent, turns on Wi-Fi setup mode, binds the current
 * network, resets UnitAirClient's air info and starts AirConfigWorker. The worker waits for a
 * status update, stages the SSID, password and STA mode, then waits until the three changed flags
 * clear. It then retries connectWifi on the UI thread, holds for 32 seconds and finishes.
 * ScanResultParcel carries the ScanResult between activities through a static table keyed by
 * timestamp.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.AirStatus;
import app.landenor.libs.WifiConfigHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

@SuppressLint("NewApi")
public class AddAirConfig extends Activity {

    // wifi
    private WifiManager mWifiManager;

    // flag
    boolean blnEndTimerOut = false;
    boolean blnFinished = false;
    /**
     * Set by the connect runnable on the UI thread and polled by the worker. It is also forced
     * true after the attempt limit, so the loop ends.
     */
    private boolean connected = false;

    // config info
    private String configSsid = "";
    private String configPass = "";

    private ScanResult targetResult;

    private String logTag = "AddAirConfig";

    /**
     * Empty, so the back button never closes this screen; only the worker's finish does.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_air_config);

        //開始Activityから値を受け継ぐ
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            configSsid = extras.getString("CONFIG_SSID");
            configPass = extras.getString("CONFIG_PASS");
            Parcelable temp = extras.getParcelable("CONFIG_RESULT");
            // The ScanResult was taken out of the static table when the parcel was read. Without
            // extras targetResult stays null, every connectWifi call returns false, and the loop
            // ends at the attempt limit.
            ScanResultParcel parcel = (ScanResultParcel) temp;
            targetResult = parcel.getScanResult();
        }

        // wifi manager
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);


        // Wi-Fi setup mode
        AppUtil.setWifiSetupMode(getApplicationContext(), true);
        Network currentNetwork = AppUtil.getCurrentNetwork();
        AppUtil.bindNetwork(currentNetwork);
        // initialize temp data of air-conditioner
        UnitAirClient.setAirInfoWithPeriod(new AirStatus(), 5);
        //work
        AirConfigWorker worker = new AirConfigWorker();
        Thread mThread = new Thread(worker);
        mThread.start();

        Log.w(logTag, "strConfigSSID = "+configSsid);
        // replaceAll with "." turns each character into "*", so "abc1" logs as "****". A null
        // password logs as null.
        Log.w(logTag, "strConfigPass = "+(configPass == null ? null : configPass.replaceAll(".", "*")));

    }

    /**
     * Runs off the UI thread in 100 ms sleeps. Each wait loop catches InterruptedException and
     * keeps going, so an interrupt does not stop it.
     */
    public class AirConfigWorker implements Runnable {
        public void run() {
            // waiting for receiving status update packet from air conditioner
            Log.d("mThread", "UnitAirClient.airinfo.air_info_rx_flg=" + UnitAirClient.airInfo.airInfoReceived);
            // There is no timeout: if airInfoReceived never becomes true, the worker polls
            // forever.
            while(UnitAirClient.airInfo.airInfoReceived == false){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // send Wi-Fi SSID and Password to air conditioner
            sendAirCommands();
            // waiting for receiving data from air conditioner
            while(UnitAirClient.airInfo.routerSsidChanged == true || UnitAirClient.airInfo.routerPasswordChanged == true || UnitAirClient.airInfo.networkModeChanged == true){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after something else clears all three flags that sendAirCommands set.
            UnitAirClient.setAirInfoWithPeriod(null, 20);

            // connect to home Wi-Fi
            int intConnectTimerOut = 0;
            // Each pass sleeps 100 ms and posts one connectWifi call. The count rises per post,
            // not per finished call, so a call still queued can set connected after the limit.
            while(connected == false){
                try {
                    Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connected = connectWifi(targetResult, configPass);
                        }
                    });

                    intConnectTimerOut++;
                    Log.w(logTag, "intConnectTimerOut = "+intConnectTimerOut);

                    // give up after 50 attempts
                    if (intConnectTimerOut > 50) {
                        // Reached on the 51st pass, after about 5.1 seconds of sleeps. The flag is
                        // forced true so the worker moves on without a connection and only logs
                        // the failure.
                        String txt = "Connect Home Wifi fail.";
                        connected = true;
                        Log.w(logTag, configSsid);
                        Log.w(logTag, txt);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // wait 32 seconds before finishing
            Calendar cal = Calendar.getInstance();
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDate=df.format(cal.getTime());
            Log.i(logTag, "Timer "+currentDate);

            int count = 0;
            // 320 passes of 100 ms make the 32 seconds. An interrupted sleep is not counted, so
            // there are still 320 full passes.
            while(count < 320){
                try {
                    Thread.sleep(100);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cal = Calendar.getInstance();
            df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            currentDate=df.format(cal.getTime());
            Log.i(logTag, "Timer "+currentDate);

            finish();
        }
    }

    private void sendAirCommands() {

        // getBytes uses the platform default charset. Each value goes into errorData through
        // setString32, setString64 and setString0 and is read back only to be logged, with the
        // password masked.
        byte[] configSSID = configSsid.getBytes();
        byte[] configPassword = configPass.getBytes();
        byte[] configMode = "STA".getBytes();

        // Set before sending. The worker waits on routerSsidChanged, routerPasswordChanged and
        // networkModeChanged until all three read false.
        UnitAirClient.airInfo.routerSsidChanged = true;
        UnitAirClient.airInfo.routerPasswordChanged = true;
        UnitAirClient.airInfo.networkModeChanged = true;
        UnitAirClient.airInfo.multiCommandFlag = true;
        UnitAirClient.airInfo.errorData.setString32(configSSID);
        String privCommandConfigClien = new String(UnitAirClient.airInfo.errorData.getString32());
        Log.w(logTag, "privCommandConfigClien = "+privCommandConfigClien);

        UnitAirClient.airInfo.errorData.setString64(configPassword);
        privCommandConfigClien = new String(UnitAirClient.airInfo.errorData.getString64());
        Log.w(logTag, "privCommandConfigClien = "+privCommandConfigClien.replaceAll(".", "*"));

        UnitAirClient.airInfo.errorData.setString0(configMode);
        privCommandConfigClien = new String(UnitAirClient.airInfo.errorData.getString0());
        Log.w(logTag, "privCommandConfigClien = "+privCommandConfigClien);

        UnitAirClient.airInfo.sendRawCommand("");
    }

    /**
     * Reuses a saved network whose quoted SSID matches. Otherwise it adds one with the security
     * type from the scan and the quoted password. Returns false if no network was picked from the
     * scan, if adding or saving fails, and otherwise the result of enableNetwork.
     */
    private boolean connectWifi(ScanResult scanResult, String strPassword) {
        int res = -1;
        if (scanResult == null)
            return false;

        // new network configuration
        WifiConfiguration config = null;
        boolean found = false;
        // Saved SSIDs carry surrounding quote marks, so a scanned SSID Home only matches a saved
        // SSID of Home in quotes. An entry that throws while comparing, such as one with a null
        // SSID, is skipped.
        for (WifiConfiguration wifi : mWifiManager.getConfiguredNetworks()) {
            try {
                if (wifi.SSID.equals("\"" + scanResult.SSID + "\"")) {
                    found = true;
                    config = wifi;
                    break;
                }
            } catch (Exception ex) {
                continue;
            }
        }
        // if network is not already configured
        if (!found) {
            config = new WifiConfiguration();
            // set the config entry with the correct security
            WifiConfigHelper helper = new WifiConfigHelper();
            // The security type comes from the scan result. The password is wrapped in quote
            // marks, like the SSID, before applySecurity uses it.
            int security = helper.getSecurityType(scanResult);
            helper.applySecurity(config, security,
                    "\"" + strPassword + "\"");
            config.SSID = "\"" + scanResult.SSID + "\"";
            // addNetwork returns -1 on failure. In that case, or when saveConfiguration fails, the
            // method returns false without touching the current connection.
            res = mWifiManager.addNetwork(config);
            if (res == -1)
                return false;

            // save the configuration
            if (!mWifiManager.saveConfiguration())
                return false;
        }
        // connect to the new network
        mWifiManager.disconnect();
        // It disconnects first, enables with disableOthers true, then reconnects. The return value
        // is the result of enableNetwork, not whether reconnect worked.
        boolean success = mWifiManager.enableNetwork(config.networkId, true);
        mWifiManager.reconnect();
        return success;
    }

    /**
     * Writes only a key into the Parcel. The ScanResult itself stays in the static transfers table
     * until a read takes it out.
     */
    public static class ScanResultParcel implements Parcelable {

        public static final Parcelable.Creator<ScanResultParcel> CREATOR = new Parcelable.Creator() {

            public ScanResultParcel fromParcel(Parcel in) {
                return new ScanResultParcel(in);
            }

            public ScanResultParcel[] createArray(int size) {
                return new ScanResultParcel[size];
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            @Override
            public Object createFromParcel(Parcel source) {
                return fromParcel(source);
            }
        };
        private ScanResult mScanResult;
        /**
         * Shared by all instances and held in process memory. Each key is removed when read, so a
         * written parcel yields its ScanResult once and later reads get null.
         */
        private static Hashtable<Long, ScanResult> transfers = new Hashtable<Long, ScanResult>();

        public ScanResultParcel(ScanResult scanResult) {
            this.mScanResult = scanResult;
        }

        public ScanResultParcel(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Hashtable.remove returns null for an unknown key, as when the parcel is read in a new
         * process, and mScanResult is then null.
         */
        private synchronized ScanResult takeResult(long timestamp) {
            return transfers.remove(timestamp);
        }

        private synchronized void putResult(long timestamp, ScanResult res) {
            transfers.put(timestamp, res);
        }

        private void readFromParcel(Parcel in) {
            mScanResult = takeResult(in.readLong());
        }

        ScanResult getScanResult() {
            return mScanResult;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses elapsedRealtime milliseconds as the key. Two writes in the same millisecond
            // share a key, and the later put replaces the earlier result.
            long timestamp = SystemClock.elapsedRealtime();
            dest.writeLong(timestamp);
            putResult(timestamp, mScanResult);
        }
    }

}
