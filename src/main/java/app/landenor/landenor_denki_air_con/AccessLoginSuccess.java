/*
 * Shows a welcome line after login, then takes one of two paths chosen by
 * LoginPrefs.isGeofenceEnabled. With geofencing on, it builds AirUnit entries from the sessions in
 * AppState.systemInfo and closes. Otherwise it pings every host on the local subnet from a
 * background thread and posts a 5-second task to the main-thread handler. That task reads the
 * device's neighbor table, keeps the IPs whose MAC begins with the oui prefix, passes them to
 * DeviceManagement as IP_LIST and closes this screen.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.AirStatus;
import app.landenor.libs.AirUnit;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AccessLoginSuccess extends Activity {

    private TextView welcomeText;
    private AccessToken accessToken;
    private Profile session;

    /**
     * Created while the activity is constructed, so it posts to the main thread. onDestroy clears
     * it, so the delayed device-list task cannot run after the activity is destroyed.
     */
    private Handler handler = new Handler();
    /**
     * Shared by both branches of findDeviceIps, so its finally block can close whichever reader
     * was opened.
     */
    BufferedReader br = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 타이틀바와 상태바 삭제
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.access_login_success);

        welcomeText = (TextView) findViewById(R.id.txtWelcome);

        session = Profile.getCurrentProfile();
        accessToken = AccessToken.getCurrentAccessToken();
        Log.i("AccessLoginSuccess", "" + accessToken);

        // Three cases: with no profile it shows the email from AppState.systemInfo, with a profile
        // and AppUtil.fbLoggedIn set it shows no name, and any other profile shows its name. Each
        // is the welcome string, a blank line, the text and then "!".
        if(session == null) {
            welcomeText.setText(this.getString(R.string.text_login_success_welcome)
                    + "\n\n"
                    + AppState.systemInfo.email
                    + "!");
        } else if(AppUtil.fbLoggedIn) {
            // Facebook user
            welcomeText.setText(this.getString(R.string.text_login_success_welcome)
                            + "\n\n"
                    + "!"
            );
        } else {
            welcomeText.setText(this.getString(R.string.text_login_success_welcome)
                    + "\n\n"
                    + session.getName()
                    + "!");
        }

        LoginPrefs loginPrefs = new LoginPrefs(getApplicationContext());
        if (loginPrefs.isGeofenceEnabled()) {
            initUnits();
        }
        else {
            startDelayedDeviceList();
        }
    }

    private void initUnits() {
        // Status 0 is handed to UnitAirClient before the loop, which then visits the same index
        // again.
        AirStatus status = AppState.systemInfo.getStatusAt(0);
        UnitAirClient.setAirInfo(status);

        AirStatus airStatus = new AirStatus();

        // initialize unit array
        ArrayList<AirUnit> airUnits = new ArrayList();
        airUnits.clear();
        // One AirUnit per session index, each marked connected but not enabled and named from its
        // status identity. With no sessions the loop adds nothing.
        for (int k = 0; k < AppState.systemInfo.sessions.size(); k++) {
            status = AppState.systemInfo.getStatusAt(k);

            AirUnit unit = new AirUnit();
            unit.status = status;
            unit.name = status.identity.name;
            unit.connected = true;
            unit.enabled = false;
            airUnits.add(unit);
        }
        // On this path the screen closes directly and no device list opens.
        this.finish();
    }

    // open the device list after 5 seconds while the network is scanned
    private void startDelayedDeviceList() {
        // Posted before the scan starts, so the two run at once. The scan thread waits at most
        // 3000 ms for its pings, which leaves about 2 seconds before the 5000 ms task reads the
        // neighbor table.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openDeviceManagement();
                finish();
            }
        }, 5000);

        scanNetwork();
    }
        //Device management activitiy
    private void openDeviceManagement() {
        // Runs on the handler's main thread, so reading the table, including the ip neighbor
        // process, blocks the UI until it is done.
        ArrayList<String> ipList = findDeviceIps();

        Intent intent = new Intent(getApplicationContext(), DeviceManagement.class);
        intent.putExtra("IP_LIST", ipList);
        startActivity(intent);
    }

        //scan
    private void scanNetwork() {
        Thread t = new Thread() {
            public void run() {
                Log.i("LOG_TAG", "Start scanning");
                // 254 threads, one for each host from 1 to 254, so every ping starts at once and
                // each is bounded by its own 1000 ms timeout.
                ExecutorService executor = Executors.newFixedThreadPool(254);
                String subnet = AppUtil.getSubnetPrefix(getApplicationContext(), 3);
                for (int i = 1; i < 255; i++) {
                    String host = subnet + "." + i;
                    executor.execute(createPingTask(host));
                }
                Log.i("LOG_TAG", "Waiting for executor to terminate...");
                // shutdown accepts no new tasks. awaitTermination returns after 3000 ms even if
                // pings are still running, and an interrupt just ends the wait early.
                executor.shutdown();
                try {
                    executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                Log.i("LOG_TAG", "Scan finished");
            }
        };
        t.start();
    }

        // collect device IPs from the ARP table
    private ArrayList<String> findDeviceIps() {

        String oui = "70:68:79";


        ArrayList<String> peers = new ArrayList();
        try {
            // Android Q and later read the neighbor table from the ip neighbor command. Older
            // versions read /proc/net/arp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Process p = Runtime.getRuntime().exec("ip neighbor");
                p.waitFor();
                // A non-zero exit is thrown, then logged by the catch below, so the method returns
                // an empty list.
                if (p.exitValue() != 0) {
                    throw new Exception("Unable to access ARP entries");
                }

                br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    // e.g. "<ip> dev <iface> lladdr <mac> REACHABLE"

                    String[] splitted = line.split("\\s+");
                    if (splitted.length > 4) {
                        String ipAddress = splitted[0];
                        InetAddress inetAddress = InetAddress.getByName(ipAddress);

                        if (inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
                            // filter out meaningless entries
                            continue;
                        }

                        //Basic sanity checks
                        String macAddress = splitted[4];
                        String status = splitted[splitted.length - 1];
                        if (!"FAILED".equals(status) && !"INCOMPLETE".equals(status)) {
                            // matches must cover the whole MAC: the prefix plus three groups of
                            // exactly two characters. An upper-case MAC is not kept.
                            if (macAddress.matches(oui + ":..:..:..")) {
                                peers.add(splitted[0]);
                            }
                        }
                    }
                }
            }
            else {
                // The first line is a column header. In the remaining lines column 0 is the IP and
                // column 3 the hardware address.
                br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/arp"), "UTF-8"));

                String line;
                line = br.readLine(); //Read first line

                while ((line = br.readLine()) != null) {
                    String[] splitted = line.split("\\s+");
                    if (splitted != null && splitted.length >= 4) {
                        // Basic sanity check
                        String mac = splitted[3];

                        if (mac.matches(oui + ":..:..:..")) {
                            peers.add(splitted[0]);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure stops the reading, but the IPs already collected are still returned.
            Log.e("TAG", e.toString());
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }
        return peers;
    }

        // create Ping task
    private Runnable createPingTask(final String variableAdress) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_TAG", "Pinging " + variableAdress + "...");
                String result;
                try {
                    // The results are only logged. What findDeviceIps reads later is the neighbor
                    // table, which address resolution for these pings fills.
                    InetAddress variableAdressInet = InetAddress.getByName(variableAdress);
                    //Timeout
                    if (variableAdressInet.isReachable(1000)) {
                        result = variableAdress + " reachable";
                    } else {
                        result = "not reachable";
                    }
                    Log.d("LOG_TAG", "=> Result: " + result);
                } catch (UnknownHostException e) {
                    Log.e("LOG_TAG", "Not found", e);
                } catch (IOException e) {
                    Log.e("LOG_TAG", "IO Error", e);
                }
            }
        };
    }
}
