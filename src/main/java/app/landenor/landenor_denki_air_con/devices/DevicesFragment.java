/*
 * Runs the device screen: finds air-conditioner units on the local network, merges them with the
 * units on the account and shows the result. A scan takes candidate IPs (the list passed in, or
 * the ARP table after a ping sweep), asks each through UnitAirClient for its settings, then builds
 * AirUnit entries flagged connected and enabled. rebuildClients turns those flags into connection
 * objects in the static UnitAirClient.airUnits and pendingUnits lists, and DeviceListAdapter
 * displays airUnits. Scans run one at a time on a single-thread executor; onCreateView starts the
 * first, and each later onResume stops the clients and starts a fresh sweep.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.AirControlTcpSession;
import app.landenor.libs.AirStatus;
import app.landenor.libs.AirTcpConnection;
import app.landenor.libs.AirUnit;
import app.landenor.libs.LocalAirConnection;
import app.landenor.libs.MqttAirConnection;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.WifiUtility;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.DeviceEdit;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.CommerceLabel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The list-taking constructor is what the ValidFragment check flags; the system recreates
 * fragments through the no-argument one, which leaves ipList as it was last set.
 */
@SuppressLint("ValidFragment")
public class DevicesFragment extends Fragment {

    private RecyclerView deviceList;
    private CommerceLabel settingsStore;
    /**
     * Set in onCreateView so the onResume right after creation does not queue a second scan on top
     * of the one onCreateView started; that onResume clears it.
     */
    public boolean skipNextResume = false;
    /**
     * Set when the add button opens DeviceEdit; onStop then resets every client before stopping
     * it, and the next onResume clears it. Static, so it outlives a recreated fragment instance.
     */
    public static boolean addPending = false;
    /**
     * Merged list built by ScanTask; it is also the lock object, so startBackgroundScan's clear
     * and ScanTask's rebuild don't interleave.
     */
    private ArrayList<AirUnit> displayEntries = new ArrayList<AirUnit>();
    /**
     * Units that answered during the current ScanTask pass; emptied at the start of each pass.
     */
    private ArrayList<AirStatus> scannedAirs = new ArrayList<AirStatus>();
    private ImageView bannerImage;
    private TextView scanText;
    private ImageButton addButton;
    private LinearLayout addButtonLayout;
    /**
     * Application context, set in onCreateView; static so the static rebuildClients and the ping
     * sweep can reach it without a fragment instance.
     */
    public static Context appContext;
    ProgressDialog progressDialog;
    /**
     * One worker thread, so queued ScanTasks run one after another instead of racing over the
     * shared lists.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();

    /**
     * IPs that ScanTask probes. Static, so all instances share it: the list constructor and
     * refreshNetwork each replace it for every instance.
     */
    private static ArrayList<String> ipList=new ArrayList<String>();

    /**
     * Assigns the shared static list; the given list itself is kept, not copied.
     */
    public DevicesFragment(ArrayList<String> strList) {
        this.ipList = strList;
    }

    public DevicesFragment() {
    }

    private DevicesFragment.ScanListener scanListener;

    /**
     * Builds one ping job for a host: isReachable with a 1 s timeout, with the result only logged.
     * Lookup and I/O errors are logged and go no further.
     */
    private Runnable createPingTask(final String host) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_TAG", "Pinging " + host + "...");
                try {
                    int timeoutMs = 1000;

                    final InetAddress addr = InetAddress.getByName(host);
                    final boolean reachable = addr.isReachable(timeoutMs);

                    Log.d("LOG_TAG", "=> Result: " + (reachable ? host + " reachable" : "not reachable"));
                } catch (UnknownHostException e) {
                    Log.e("LOG_TAG", "Not found", e);
                } catch (IOException e) {
                    Log.e("LOG_TAG", "IO Error", e);
                }
            }
        };
    }

    /**
     * Ping sweep of hosts .1 to .254 behind the prefix from AppState.getLocalIpPrefix(appContext,
     * 3), then a callback to listener. Runs on its own thread so the caller returns at once.
     * Reachability results are not kept; later steps use the ARP table that readArpIps reads,
     * which the pings populate as the system resolves each local address.
     */
    private void startScan(DevicesFragment.ScanListener listener) {

        this.scanListener = listener;

        new Thread() {
            @Override
            public void run() {
                Log.i("LOG_TAG", "Start scanning");

                // One thread per host, so all 254 pings run together and the sweep takes about one
                // timeout rather than 254.
                ExecutorService executor = Executors.newFixedThreadPool(254);
                for (int i = 1; i < 255; i++) {
                    String host = AppState.getLocalIpPrefix(appContext, 3) + "." + i;

                    executor.execute(createPingTask(host));
                }
                Log.i("LOG_TAG", "Waiting for executor to terminate...");
                executor.shutdown();
                try {
                    // Waits at most 3 s; pings still running after that are not awaited, and an
                    // interrupt just ends the wait early. The listener is called either way.
                    executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) { }



                Log.i("LOG_TAG", "Scan finished");
                // Called on this background thread, so the listener has to move to the UI thread
                // itself, as refreshNetwork's does.
                DevicesFragment.this.scanListener.onScanFinished();
            }
        }.start();
    }

    /**
     * Discards every existing client (reset, then stop) and rebuilds UnitAirClient.airUnits and
     * pendingUnits from the merged list. ScanTask calls it on the UI thread with a snapshot of
     * displayEntries. The connected and enabled flags pick the client kind, and a model number
     * below 6 picks the first of each pair: connected only gives LocalAirConnection or
     * MqttAirConnection, both gives AirTcpConnection or AirControlTcpSession, neither gives a
     * PollingTimer in pendingUnits, and enabled without connected adds nothing.
     */
    public static void rebuildClients(ArrayList<AirUnit> units) {
        // Replace the UnitAirClient list with the new information
        for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
            UnitAirClient.airUnits.get(i).reset();
            UnitAirClient.airUnits.get(i).stop();
        }
        UnitAirClient.airUnits.clear();
        UnitAirClient.pendingUnits.clear();
        for (int i = 0; i < units.size(); i++) {
            boolean AirInLocalNetwork = units.get(i).connected;
            boolean internal = units.get(i).enabled;
            int intModelOfIndoor=0;
            int intCountryCode=0;
            String getStrModelOfIndoor;
            int intModelFromSerial=0;
            String strSerial="";

            // Placeholder entry: a unit named DEVICE_EDIT with no status becomes a PollingTimer
            // flagged with flagD and carrying the name as its serial. Every other entry must have
            // a status, since the lines below read it.
            if(units.get(i).status == null && units.get(i).name.equals("DEVICE_EDIT")){
                PollingTimer poll=new PollingTimer();
                poll.status.identity.serial=new String(units.get(i).name);
                poll.flagD=true;
                UnitAirClient.airUnits.add(poll);
                continue;
            }

            strSerial = new String(units.get(i).status.identity.serial.trim());
            getStrModelOfIndoor=new String(units.get(i).status.modeSettings.getSerial()).trim();
            // The model number is parsed only when non-blank; otherwise it stays 0 and so counts
            // as below 6. A non-numeric value throws NumberFormatException.
            if(units.get(i).status.identity.modelNumber.trim() != null && !units.get(i).status.identity.modelNumber.trim().equals(""))
                intModelFromSerial = Integer.parseInt(units.get(i).status.identity.modelNumber.trim());

            LoginPrefs accountManager = new LoginPrefs(appContext);

            // Country code and indoor model are taken from the serial's hex digits when present
            if(!strSerial.equals("")){
                // A non-empty serial must be at least 10 characters with hex digits at indexes 4
                // to 9. Country code is the high nibble of chars 4-5 and the model the byte at
                // chars 8-9: for chars 4-5 "A3", 0xA3 = 163, 163 >> 4 = 10, so country code 10.
                intCountryCode=(Integer.parseInt(strSerial.substring(4,6),16)>>4)&0x0f;
                intModelOfIndoor=Integer.parseInt(strSerial.substring(8,10),16)&0x0000ff;
                // The serial-derived model is written back into slot80, so later reads of
                // getSlot80 agree with the serial.
                units.get(i).status.modeSettings.setSlot80((byte)(intModelOfIndoor&0x0ff));
            }else{
                // Without a serial, the same two values come from the unit's own settings: the
                // high nibble of slot81 and the low byte of slot80.
                intCountryCode=(units.get(i).status.modeSettings.getSlot81()>>4)&0x0f;
                intModelOfIndoor=units.get(i).status.modeSettings.getSlot80()&0x0ff;
            }

            // Only one country code is saved, so with several units the last one processed wins.
            accountManager.saveCountryCode(intCountryCode);
            Log.w("DevicesMain_Fragment", "AirInLcNetwork pos = " + i);
            Log.i("DevicesMain_Fragment", "intCountryCode = " + intCountryCode);
            Log.i("DevicesMain_Fragment", "intModelOfIndoor = " + intModelOfIndoor);
            if (AirInLocalNetwork && !internal) {
                if (intModelFromSerial < 6)
                    UnitAirClient.airUnits.add(new LocalAirConnection(appContext, units.get(i).status));
                else
                    UnitAirClient.airUnits.add(new MqttAirConnection(units.get(i).status));
            }

            if (AirInLocalNetwork && internal) {
                if (intModelFromSerial < 6)
                    UnitAirClient.airUnits.add(new AirTcpConnection(units.get(i).status));
                else
                    UnitAirClient.airUnits.add(new AirControlTcpSession(units.get(i).status));
            }

            // These are new units the scan found outside ad-hoc mode (ScanTask sets both flags
            // false for them). They go to pendingUnits, which DeviceListAdapter is not given, so
            // they get no card.
            if (!AirInLocalNetwork && !internal) {
                PollingTimer timer = new PollingTimer();
                timer.status = units.get(i).status;
                // Name and serial are replaced by fresh String copies; status itself is shared
                // with the AirUnit, not copied.
                timer.status.identity.name = new String(units.get(i).status.identity.name);
                timer.status.identity.serial = new String(units.get(i).status.identity.serial);

                UnitAirClient.pendingUnits.add(timer);
            }
        }

    }

    /**
     * One full scan pass, run on scanExecutor: probe each IP, merge the responders with the
     * account's sessions, then rebuild the clients and the list on the UI thread. When ipList is
     * null the probing and merging are skipped and only the scan text is hidden.
     */
    private class ScanTask implements Runnable{
        public void run(){
            scannedAirs.clear();
            int p;
            int timeout;
            boolean flagVerify;
            if (ipList != null) {
                for (int i = 0; i < ipList.size(); i++) {
                    Log.d("strIpList", "IP = " + ipList.get(i));
                }

                for (p = 0; p < ipList.size(); p++) {

                    // Each probe sets the shared local IP, hands a fresh AirStatus to
                    // UnitAirClient and waits for UnitAirClient.airInfo.airInfoReceived; the
                    // probes run one at a time, each reusing that shared state.
                    AppState.setLocalIp(ipList.get(p).toString());
                    AirStatus air = new AirStatus();

                    Log.i("SelectAirInNetwork", "SetAir for scan in local 500 ms.");
                    UnitAirClient.setAirInfoWithPeriod(air, 5);
                    boolVeri: {
                        timeout = 0;
                        flagVerify = true;
                        // Polls every 50 ms and gives up when timeout reaches 61, about 3 s (61 ×
                        // 50 ms), closing the socket and marking the IP as not answering. If
                        // UnitAirClient.airInfo is null the loop doesn't run and the IP counts as
                        // answering.
                        while (UnitAirClient.airInfo != null && !UnitAirClient.airInfo.airInfoReceived) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (++timeout > 60) {
                                WifiUtility.closeSocket();
                                flagVerify = false;
                                break;
                            }
                        }
                    }


                    if (flagVerify == true) {
                        // On success the identity fields are filled from the settings the unit
                        // sent; modelNumber is slot80 as a decimal string, which rebuildClients
                        // later parses back to an int.
                        air.identity.ip = new String(ipList.get(p).toString());
                        air.identity.name = new String(air.modeSettings.getName()).trim();
                        air.identity.serial = new String(air.modeSettings.getSerial()).trim();
                        air.identity.modelNumber = new String(String.valueOf(air.modeSettings.getSlot80())).trim();
                        scannedAirs.add(air);

                        Log.w("SelectAirInNetwork", "IP = " + air.identity.ip);
                        Log.w("SelectAirInNetwork", "Name = " + air.identity.name);
                        Log.w("SelectAirInNetwork", "Serial = " + air.identity.serial);
                    }
                }

                Log.i("SelectAirInNetwork", "SetAir null 2 min.");
                UnitAirClient.setAirInfoWithPeriod(null, 20);

                final ArrayList<AirUnit> entries;
                // Holds the lock across the whole merge and the snapshot, so a concurrent
                // startBackgroundScan can't clear the list halfway.
                synchronized (displayEntries) {
                displayEntries.clear();

                // This is the full list of devices on this account
                boolean boolLcClient;

                // Runs one step past the last session. Steps 0 to n-1 match each account unit
                // against the responders; the extra step, with a blank AirStatus, adds responders
                // not on the account. With 2 sessions and 3 responders, steps 0 and 1 mark matched
                // account units local, and step 2 adds whichever responders' serials aren't yet in
                // displayEntries.
                for (int i = 0; i <= AppState.systemInfo.sessions.size(); i++) {
                    AirStatus ac;
                    if (i < AppState.systemInfo.sessions.size()) {
                        ac = AppState.systemInfo.getStatusAt(i);
                    } else {
                        ac = new AirStatus();
                    }

                    boolLcClient = true;


                    for (int j = 0; j < scannedAirs.size(); j++) {
                        String serialwithAcc=ac.identity.serial;
                        AirStatus airInLocal=new AirStatus();
                        airInLocal=scannedAirs.get(j);
                        // This a/c is local
                        if (i < AppState.systemInfo.sessions.size()) {
                            // Match by serial: the account's AirStatus is updated in place with
                            // the scanned IP and model number and marked online, connected and
                            // enabled, which rebuildClients turns into a TCP client.
                            if (serialwithAcc.equals(airInLocal.identity.serial)) {
                                Log.w("mLocalNetworkThread","airInLocal "+airInLocal.identity.ip+" "+airInLocal.identity.serial);
                                AirUnit data = new AirUnit();
                                boolLcClient = false;
                                data.status = ac;
                                data.status.identity.ip=new String(airInLocal.identity.ip.toString());
                                data.status.identity.modelNumber=new String(airInLocal.identity.modelNumber.toString());
                                // The password the scan read: a frame unit (model 6 and up)
                                // never reports it, and the password page checks against it.
                                data.status.modeState.setKey(airInLocal.modeSettings.getKey());
                                data.status.identity.state=new String("Online");
                                data.status.identity.stateCode=new String("1");
                                data.name = new String(ac.identity.serial.toString());
                                data.status.serverMode = false;
                                data.connected = true;
                                data.status.serverAccount = true;
                                data.enabled = true;
                                displayEntries.add(data);
                            }
                        } else {
                            boolLcClient = true;

                            // Skips responders whose serial is already an entry's name; account
                            // matches are named by serial, so a unit matched above isn't added
                            // twice.
                            for (int lcc = 0; lcc < displayEntries.size(); lcc++) {

                                if (airInLocal.identity.serial.equals(displayEntries.get(lcc).name)) {
                                    boolLcClient = false;
                                }
                            }

                            if (boolLcClient == true) {
                                Log.e("mLocalNetworkThread", "airInLocal New A/C.");

                                AirUnit data = new AirUnit();
                                // In ad-hoc mode a new responder is treated like a matched unit
                                // (connected and enabled); otherwise both flags are false, which
                                // sends it to pendingUnits.
                                if (AppState.adHoc) {
                                    Log.e("mLocalNetworkThread", "airInLocal Ac-Hoc");
                                    data.status =airInLocal;
                                    data.status.identity.ip = new String(airInLocal.identity.ip.toString());
                                    data.status.identity.modelNumber = new String(airInLocal.identity.modelNumber.toString());
                                    data.status.identity.state = new String("Online");
                                    data.status.identity.stateCode = new String("1");
                                    data.name = new String(airInLocal.identity.serial.toString());
                                    data.status.serverMode = false;
                                    data.connected = true;
                                    data.status.serverAccount = true;
                                    data.enabled = true;
                                } else {
                                    Log.e("mLocalNetworkThread", "airInLocal New A/C.");
                                    data.status=airInLocal;
                                    data.status.identity.name=new String(airInLocal.identity.name);
                                    data.status.identity.serial=new String(airInLocal.identity.serial);
                                    data.name = new String(airInLocal.identity.serial);
                                    data.connected = false;
                                    data.enabled = false;

                                }
                                displayEntries.add(data);
                            }
                        }
                    }
                    // No responder matched this account unit: it is listed as connected but not
                    // enabled, which rebuildClients maps to LocalAirConnection or
                    // MqttAirConnection. The i guard keeps the extra step's blank AirStatus out.
                    if (boolLcClient == true) {
                        if (i < AppState.systemInfo.sessions.size()) {
                            Log.i("mLocalNetworkThread", "airInAccount "+ac.identity.serial);
                            AirUnit data = new AirUnit();
                            data.status = ac;
                            data.name = new String(ac.identity.serial.toString());
                            data.connected = true;
                            data.enabled = false;

                            // Only stateCode "0" is relabelled Offline; any other code keeps the
                            // state text the account reported.
                            if(ac.identity.stateCode.equals("0")){
                                data.status.identity.state=new String("Offline");
                            }

                            displayEntries.add(data);
                        }
                    }
                }

                // Snapshot taken under the lock, so the UI-thread rebuild works on a list that a
                // later clear cannot empty.
                entries = new ArrayList<AirUnit>(displayEntries);
                }

                // Setup screen and UnitAirClient list
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // rebuildClients runs on the UI thread, where the adapter below is also
                    // created; runnables posted there run in posting order, so the adapter sees
                    // the rebuilt airUnits. The catch also covers getActivity() returning null
                    // once the fragment is detached.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            System.gc();
                            rebuildClients(entries);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter copies airUnits as it is now; later rebuilds show up
                            // only when the next scan sets a new adapter.
                            DeviceListAdapter deviceListAdapter = new DeviceListAdapter(UnitAirClient.airUnits);
                            deviceList.setAdapter(deviceListAdapter);

                            UnitAirClient.setAirInfoWithPeriod(null, 60);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Holds this worker for about 1 s (21 × 50 ms) before hiding the scan text, so a
                // queued scan starts no sooner.
                int m_Counter=0;
                while (m_Counter<=20) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_Counter++;

                }
            }

            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanText.setVisibility(View.INVISIBLE);


                        // When EasySetup_Main.setupFinished is set, it is cleared before
                        // DeviceEdit opens, so one set flag opens that screen once.
                        if(EasySetup_Main.setupFinished){
                            EasySetup_Main.setupFinished=false;

                            openDeviceEdit();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }}

    }

    /**
     * Shows the scan text, empties the merged list under its lock and queues a ScanTask; scans
     * queued while one runs wait their turn on the single worker.
     */
    private void startBackgroundScan(){

        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    scanText.setVisibility(View.VISIBLE);
                }
            });

            synchronized (displayEntries) {
                displayEntries.clear();
            }

            DevicesFragment.ScanTask scanTask = new DevicesFragment.ScanTask();
            scanExecutor.execute(scanTask);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Full refresh: ping sweep, then on the UI thread reread the ARP table into ipList and queue a
     * scan of those IPs. onResume uses it for every resume after the first.
     */
    private void refreshNetwork() {
        Log.w("RefreshNetwork","RefreshNetwork is Refresh.");

        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    scanText.setVisibility(View.VISIBLE);
                }
            });

            startScan(new DevicesFragment.ScanListener() {
                @Override
                public void onScanFinished(){
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ipList = readArpIps();

                                startBackgroundScan();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openDeviceEdit() {

        Intent i = new Intent(getActivity(), DeviceEdit.class);
        getActivity().startActivity(i);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devices_main_recyclerview, container, false);

        // Makes the next onResume skip its refresh, since startBackgroundScan below already queues
        // a scan.
        skipNextResume = true;

        appContext = getActivity().getApplicationContext();

        settingsStore = new CommerceLabel();


        progressDialog = new ProgressDialog(getActivity());

        addButton = (ImageButton) view.findViewById(R.id.imgBtnAdd);
        bannerImage = (ImageView) view.findViewById(R.id.imgBanner);
        scanText = (TextView) view.findViewById(R.id.txtScan);


        addButtonLayout = (LinearLayout)view.findViewById(R.id.layoutBtnAdd);
        deviceList = (RecyclerView) view.findViewById(R.id.recyclerList);

        LinearLayoutManager llm = new LinearLayoutManager(appContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        deviceList.setLayoutManager(llm);


        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.state.values.put("bannerSelected", true);
                DeviceManagement.selectPage(6);

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPending = true;
                openDeviceEdit();
            }
        });

        // Consumes every touch on the scan text, so those touches are not passed on to views
        // behind it.
        scanText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The add button is hidden in ad-hoc mode.
        if (!AppState.adHoc) {
            addButtonLayout.setVisibility(View.VISIBLE);
        }else{
            addButtonLayout.setVisibility(view.INVISIBLE);
        }

        AppState.setRefreshFlag(appContext, false);

        startBackgroundScan();

        // The scan is already queued even when there is no container and null is returned.
        if (container == null) {
            return null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanExecutor.shutdown();

        Log.w("DevicesMain_Fragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w("DevicesMain_Fragment", "onDestroyView");
        // Stops every client when the view goes away; the lists stay until the next rebuild, which
        // resets and stops them again.
        for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
            UnitAirClient.airUnits.get(i).stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w("DevicesMain_Fragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("DevicesMain_Fragment", "onResume");

        // Both flags are cleared on every resume; neither changes what follows.
        if (addPending) {
            addPending = false;
        }

        if (AppState.getRefreshFlag(appContext)) {
            AppState.setRefreshFlag(appContext, false);
        }
        // After the first resume, each resume stops all clients and starts a full refresh, which
        // rebuilds them.
        if (!skipNextResume) {


            for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
                UnitAirClient.airUnits.get(i).stop();
            }

            refreshNetwork();

        } else {
            skipNextResume = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.w("DevicesMain_Fragment", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w("DevicesMain_Fragment", "onStop");

        // Returning from the add screen resets each client before the stop below; without
        // addPending the clients are only stopped.
        if (addPending && UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0) {

            for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {

                UnitAirClient.airUnits.get(i).reset();
            }
        }

        for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
            UnitAirClient.airUnits.get(i).stop();
        }
    }
    /**
     * Callback for the ping sweep, invoked on the sweep's background thread.
     */
    public interface ScanListener {
        void onScanFinished();
    }

    // Collects the IPs of ARP entries whose MAC address starts with the expected prefix
    private ArrayList<String> readArpIps() {

        ArrayList<String> strList=new ArrayList<String>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ( ( line = bufferedReader.readLine()) != null) {

                // /proc/net/arp columns are IP address, HW type, flags, HW address, mask and
                // device, so index 3 is the MAC and index 0 the IP. The header row's fourth token
                // is "type", which fails the match.
                String[] splitted = line.split("\\s+");
                if (splitted != null && splitted.length >= 4) {
                    String mac = splitted[3];

                    String macId = "70:68:79";
                    // Each '.' matches any one character, so the pattern accepts the prefix
                    // followed by three two-character groups; a row with MAC "70:68:79:0a:1b:2c"
                    // adds that row's IP.
                    if (mac.matches(macId+":..:..:..")) {
                        strList.add(splitted[0]);
                    }
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
        }

        return strList;
    }

}
