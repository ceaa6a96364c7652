/*
 * Runs a background loop that keeps the selected air unit, held in the static airInfo, in sync
 * either with a remote server over HTTP or directly over Wi-Fi. A runnable on the main-thread
 * handler ticks every pollIntervalMs and wakes the loop once every syncPeriod ticks. The loop also
 * wakes on its own after a matching timeout. onStartCommand calls startWorker, onDestroy calls
 * stopWorker, and setAirInfo switches the unit and its period.
 */
package app.landenor.AirSystem;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.landenor.libs.AirStatus;
import app.landenor.libs.HttpClient;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.WifiUtility;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class UnitAirClient extends Service {
    public static UnitAirClient instance;
    public static AirStatus airInfo;
    /**
     * Counted in ticks of pollIntervalMs: 60 ticks of 100 ms wake the loop every 6 s in server
     * mode, and 20 ticks wake it every 2 s in Wi-Fi mode.
     */
    public static int syncPeriod = 60;
    public static ArrayList<PollingTimer> airUnits = new ArrayList<PollingTimer>();
    public static ArrayList<PollingTimer> pendingUnits = new ArrayList<PollingTimer>();
    public static ExecutorService executor = null;

    protected boolean stopRequested = false;
    protected Thread workerThread = null;

    /**
     * Built when the service is constructed on the main thread, so syncTimer runs on the main
     * looper.
     */
    private Handler uiHandler = new Handler();
    private int pollIntervalMs = 100;
    private int syncCounter = 0;
    private Waiter serverEvents = new Waiter();
    private boolean dirty = false;

    // Wakes the server loop every syncPeriod ticks.
    private Runnable syncTimer = new Runnable()
    {
        @Override
        public void run() {
            // Reposting comes first and stops once a stop is requested, which ends the tick chain;
            // the count still advances on that last run.
            if (!isStopRequested()) {
                uiHandler.postDelayed(this, pollIntervalMs);
            }
            syncCounter++;
            if (syncCounter >= UnitAirClient.syncPeriod) {
                syncCounter = 0;
                serverEvents.wake();
                Log.i("UnitAirClient", "Timer Event Sync."
                        + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(Calendar.getInstance().getTime()));
            }
        }
    };

    /**
     * Closes the Wi-Fi socket before switching units. A null unit clears the selection and leaves
     * syncPeriod as it was; otherwise the period follows the unit's mode and the unit is reset.
     */
    public static void setAirInfo(AirStatus unit) {
        WifiUtility.closeSocket();
        UnitAirClient.airInfo = unit;
        Log.e("UnitAirClient", "SetAir");
        if (UnitAirClient.airInfo != null) {
            UnitAirClient.syncPeriod = UnitAirClient.airInfo.serverMode ? 60 : 20;
            UnitAirClient.airInfo.reset();
            Log.e("UnitAirClient", "InitCommunication");
        }
    }

    public static void setAirInfoWithPeriod(AirStatus unit, int priod) {
        setAirInfo(unit);
        // Overrides the mode-based period that setAirInfo has just chosen.
        syncPeriod = priod;
    }

    /**
     * Mirrors the unit's state into WifiUtility's buffers, sets the same bit on both copies, then
     * exchanges with the device. Only a successful exchange copies registers back, updates
     * AppState and refreshes identity.serial, the value MQTTservice matches against incoming
     * topics.
     */
    private String syncWithWifi(AirStatus airInfo) {
        // Copy airInfo.sensorState to WifiUtility.deviceStatus
        WifiUtility.deviceStatus.copyFrom(airInfo.sensorState);
        // Copy airInfo.errorState to WifiUtility.parameterSet
        WifiUtility.parameterSet.copyFrom(airInfo.errorState);
        airInfo.pollStatus();
        WifiUtility.deviceStatus.setBit10_5((byte) 1);
        airInfo.sensorState.setBit10_5((byte) 1);
        // Sync airInfo and Wifi
        Log.e("UnitAirClient", "WiFiUtility.Sync Before");
        if (WifiUtility.syncWithDevice(airInfo)) {
            WifiUtility.copyRegistersToState(airInfo);
            AppState.updateUnit(airInfo);
            dirty = true;
            airInfo.identity.serial = new String(airInfo.modeSettings.getSerial()).trim();
        }
        Log.e("UnitAirClient", "WiFiUtility.Sync After");

        return null;
    }

    private String sendToServer(AirStatus airInfo) {
        // Communicate with the server
        int country = new LoginPrefs(this.getContext()).getCountryCode();
        // Codes above 2 fall back to index 0, so code 5 uses serverUrls[0].
        if (country > 2) country = 0;

        String url = AppState.serverUrls[country] + AppState.commandPath;

        // Send command URL to server
        airInfo.pollStatus();
        Map<String, String> params = new HashMap<>();
        params.put("cus_email", AppState.systemInfo.email);
        params.put("cus_token", AppState.systemInfo.token);
        params.put("air_serial", airInfo.identity.serial);
        params.put("air_command", airInfo.sensorState.toString());

        // The raw response is parsed into the unit and pushed to AppState on every call.
        String response = HttpClient.request(url, params);
        Log.d("UnitAirClient url", url);
        Log.d("UnitAirClient", response);

        airInfo.parseResponse(response);
        AppState.updateUnit(airInfo);
        dirty = true;
        return response;
    }

    // -------------------------- Service Task Methods -----------------------------

    public class ServerEventLoop implements Runnable
    {
        public void run() {
            Log.i("UnitAirClient", "Thread server is started.");
            // Each pass waits up to syncPeriod × pollIntervalMs or until woken. It then works on
            // one snapshot of airInfo, so a concurrent setAirInfo cannot swap the unit mid-pass.
            while (!isStopRequested())
            {
                try {
                    serverEvents.waitFor(syncPeriod * pollIntervalMs);
                } catch (InterruptedException e) {
                    Log.i("UnitAirClient", "Server Event wait timeout."
                            + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(Calendar.getInstance().getTime()));
                }
                // Exits once stopWorker has cleared workerThread or a newer worker has replaced
                // it, even if a restart has reset the stop flag.
                if (!isCurrentWorker()) return;
                AirStatus unit = airInfo;
                if (unit == null) {
                    Log.e("UnitAirClient", "UnitAirClient.airinfo == null");
                    continue;
                }
                if (unit.serverMode) {
                    // The & 0xFF reads the byte as unsigned, so a stored 0xF0 counts as 240 and
                    // the server call is skipped.
                    if ((unit.modeState.getSlot80() & 0xFF) < 6) {
                        sendToServer(unit);
                    }
                } else { //wifi flow
                    syncWithWifi(unit);
                }
            }
        }
    }

    public class UnitAirBinder extends Binder
    {
        public UnitAirClient getService() { return UnitAirClient.this; }
    }

    private final IBinder binder = new UnitAirBinder();
    private final Random random = new Random();

    private synchronized boolean isStopRequested()
    {
        return stopRequested;
    }

    private synchronized boolean isCurrentWorker()
    {
        return workerThread == Thread.currentThread();
    }

    private Context getContext() {
        return this;
    }

    /**
     * Restarts the tick count and wakes the loop at once, so a sync runs now and the next timer
     * wake is a full period away.
     */
    public synchronized void resetServerSyncTimer() {
        syncCounter = 0;
        serverEvents.wake();
        Log.i("UnitAirClient", "Server Event Sync."
                + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(Calendar.getInstance().getTime()));
    }

    public synchronized void startWorker()
    {
        try {
            // A running worker makes this call a no-op.
            if (workerThread != null) return;
            stopRequested = false;
            // Removing first keeps a single tick chain; two chains would double the tick rate and
            // halve the sync interval.
            uiHandler.removeCallbacks(syncTimer);
            uiHandler.postDelayed(syncTimer, pollIntervalMs);
            workerThread = new Thread(new ServerEventLoop());
            workerThread.start();
            Log.i("UnitAirClient", "Service started");
        } catch (Exception e) {
            Log.e("UnitAirClient", "Start Service error=" + e.getMessage());
        }
    }
    public synchronized void stopWorker()
    {
        try {
            stopRequested = true;
            // Waits at most 100 ms and clears the reference anyway; isCurrentWorker then makes the
            // old loop return after its current wait.
            if (workerThread != null)
                workerThread.join(100);
            workerThread = null;
        } catch (Exception e) {
            Log.e("UnitAirClient", "Stop Service error=" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("UnitAirClient", "Bind Service.");
        return binder;
    }

    @Override
    public void onCreate()
    {
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        stopWorker();
        instance = null;
        // Resets every polling timer in the static airUnits list.
        for (int i=0; i<airUnits.size(); i++) {
            airUnits.get(i).reset();
        }
        Log.i("UnitAirClient", "Destroy Service.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startWorker();
        Log.i("UnitAirClient", "Start Service.");
        return START_STICKY;
    }
}
