/*
 * Manages the on-screen list of air-conditioner units: the user can delete registered units by
 * swiping, add newly found units after a password check, and rediscover units on the local
 * network. A refresh runs in stages: refreshNetwork shows a progress dialog, and startSubnetScan
 * probes every host of the local subnet on a thread pool. Its callback reads the neighbor table
 * through findDeviceIps into ipAddresses, and loadAirList then starts AirListLoader on a worker
 * thread. The loader queries each IP through UnitAirClient, merges the replies with the account
 * sessions into airEntries, and on the UI thread rebuilds the clients and both device adapters.
 * Add, delete and the setup tutorial set the refresh flag, which onRestart checks to rerun the
 * refresh.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.adapters.DeviceEditAdapter;
import app.landenor.libs.AirStatus;
import app.landenor.libs.AirUnit;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.WifiUtility;
import app.landenor.landenor_denki_air_con.devices.DevicesFragment;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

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

public class DeviceEdit extends Activity {

	/**
	 * Static, so the last found IPs outlive this activity; each refresh replaces the whole list
	 * with the result of findDeviceIps rather than editing it.
	 */
	private static ArrayList<String> ipAddresses = new ArrayList<String>();		//String array of acquired IP address strings

	/**
	 * Created empty in onCreate so the isShowing checks in refreshNetwork and the loader have an
	 * object before any dialog was shown; ProgressDialog.show later replaces it.
	 */
	ProgressDialog progressDialog;
	private ImageButton exitButton;				//Exit button
	/**
	 * Bound to UnitAirClient.airUnits; each row can be swiped to reveal the delete item built by
	 * menuCreator.
	 */
	private SwipeMenuListView Device;			//Available air list
	private ListView MoreList;					//Misc. options
	/**
	 * Bound to UnitAirClient.pendingUnits; tapping a row starts the add-with-password flow.
	 */
	private ListView NewList;					//New A/Cs found on the network
	private DeviceEditAdapter deviceAdapter;	//Device item adapter
	private DeviceEditAdapter moreAdapter;		//Misc. options adapter
	private DeviceEditAdapter newAirAdapter;	//New air item adapter
	private SwipeMenuCreator menuCreator;		//Swipe menu creator
	private Context context;
	/**
	 * Kept as a field so the OK and Cancel handlers, which are built before the dialog exists, can
	 * cancel it.
	 */
	private AlertDialog confirmDialog;			//Dialog for confirm delete of an entry

	/**
	 * Rebuilt by AirListLoader on every load; each entry's name holds the unit serial, which the
	 * loader compares to skip units it already listed.
	 */
	private ArrayList<AirUnit> airEntries = new ArrayList<AirUnit>();			//Array of AirUnits
	/**
	 * Holds one AirStatus for each candidate IP that answered within the wait, with ip, name and
	 * serial filled in.
	 */
	private ArrayList<AirStatus> scannedAirs = new ArrayList<AirStatus>();
	
	/**
	 * Stored by startSubnetScan and called once from its scan thread after the pool has shut down,
	 * not on the UI thread.
	 */
	private ScanCallback scanCallback;
	
	public interface ScanCallback {
	    public void onFinished();
	}
	
	/**
	 * Runs on a worker thread started by loadAirList, so its sleeps and waits do not block the UI;
	 * only the final adapter swap is posted to the UI thread.
	 */
	private class AirListLoader implements Runnable
    {
		public void run() { 

         	// Cleared first so units from an earlier scan are not merged again.
         	scannedAirs.clear();
         	if(ipAddresses!=null)
         	{
         		for(int i=0;i<ipAddresses.size();i++) {
         			Log.d("strIpList","IP = "+ipAddresses.get(i));
         		}
         		for(int i=0;i<ipAddresses.size();i++) {
         			// Sets the app-wide local IP to this candidate before the request; IPs are
         			// handled one at a time, each waiting on the single shared
         			// UnitAirClient.airInfo before the next.
         			AppState.setLocalIp(ipAddresses.get(i));
					AirStatus airInfo_tmp = new AirStatus();
					Log.i("SelectAirInNetwork", "SetAir for scan in local 500 ms.");
					UnitAirClient.setAirInfoWithPeriod(airInfo_tmp, 5);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					/* Wait for AirInfo acquire. (3 seconds) */
					int num_500ms_to_wait = 0;
					// Stays 1 unless the wait times out; only replies that keep it at 1 are added
					// to scannedAirs.
					int airInfoReceived = 1;
					
					// The counter counts 100 ms sleeps; the loop ends when a reply arrives, when
					// UnitAirClient.airInfo is null, or after 31 sleeps (about 3.1 s), and only
					// that last case clears airInfoReceived and closes the socket.
					while((UnitAirClient.airInfo != null) && 
						  (UnitAirClient.airInfo.airInfoReceived == false) &&
						  (num_500ms_to_wait <= 30)) {		//Wait for 3000ms
						try {	//wait for 100ms
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						num_500ms_to_wait++;
						if (num_500ms_to_wait > 30) {
							WifiUtility.closeSocket();
							airInfoReceived = 0;
						}
					}
					if (airInfoReceived == 1) {
						// Copies the queried IP and the trimmed name and serial from the reply
						// into identity, which the merge below compares against account serials.
						airInfo_tmp.identity.ip = new String(ipAddresses.get(i).toString());
						airInfo_tmp.identity.name = new String(airInfo_tmp.modeSettings.getName()).trim();
						airInfo_tmp.identity.serial = new String(airInfo_tmp.modeSettings.getSerial()).trim();
						scannedAirs.add(airInfo_tmp);
						Log.w("SelectAirInNetwork", "IP = " + airInfo_tmp.identity.ip);
						Log.w("SelectAirInNetwork", "Name = " + airInfo_tmp.identity.name);
						Log.w("SelectAirInNetwork", "Serial = " + airInfo_tmp.identity.serial);
					}
         		}
			
				Log.i("SelectAirInNetwork", "SetAir null 2 min.");
				// Detaches the scan status object from the client now that every candidate IP has
				// been queried.
				UnitAirClient.setAirInfoWithPeriod(null, 20);
				
				airEntries.clear();
				boolean airInLocal;
				// Runs one pass more than there are sessions: passes 0 to size-1 match each
				// account unit against the scan, and the last pass, with a blank AirStatus, adds
				// scanned units not yet listed. Example: account serials A and B, scan found A and
				// C; pass 0 adds A as connected and enabled with the scanned IP, pass 1 finds no B
				// and adds it connected but disabled, and the last pass skips A, already an entry
				// name, and adds C as a new unit.
				for(int i=0;i<=AppState.systemInfo.sessions.size();i++) {
					AirStatus airCurrent = new AirStatus();
					if (i<AppState.systemInfo.sessions.size())
						airCurrent = AppState.systemInfo.getStatusAt(i);
					// Reset for each account unit; any serial match in the inner loop sets it
					// false, so the check after the loop adds the unit only when the scan did not
					// find it.
					airInLocal = true;
					for(int j=0;j<scannedAirs.size();j++) {
						String serial= airCurrent.identity.serial;
						AirStatus airInfo_tmp = new AirStatus();
						airInfo_tmp=scannedAirs.get(j);
						
						if(i < AppState.systemInfo.sessions.size()) {
							// Serial is the matching key: the entry keeps the account status
							// object but takes the scanned IP, is marked connected and enabled,
							// with serverMode false and serverAccount true.
							if(serial.equals(airInfo_tmp.identity.serial)) {			//IF the local scanned sn matches the account sn
								Log.w("mLocalNetworkThread", "airInLocal " + airInfo_tmp.identity.ip + " " + airInfo_tmp.identity.serial);
								AirUnit airBuf = new AirUnit();
								airBuf.status = airCurrent;
								airBuf.status.identity.ip = new String(airInfo_tmp.identity.ip.toString());
								airBuf.status.identity.serial = new String(airCurrent.identity.serial.toString());
								airBuf.name = new String(airCurrent.identity.serial.toString());
								airBuf.status.serverMode = false;
								airBuf.connected = true;
								airBuf.status.serverAccount = true;
								airBuf.enabled = true;
								airEntries.add(airBuf);
								airInLocal = false;
							}
						} else {
							// On the last pass each scanned unit counts as new unless its serial
							// already equals the name of an entry added earlier.
							airInLocal = true;
							for(int k=0;k<airEntries.size();k++) {
								if(airInfo_tmp.identity.serial.equals(airEntries.get(k).name)) {	//IF buffered name matches current
									airInLocal = false;
								}
							}
							if(airInLocal == true) {
								Log.e("mLocalNetworkThread", "airInLocal New A/C.");
								AirUnit airBuf = new AirUnit();
								// In ad-hoc mode a new unit is listed as online, connected and
								// enabled; otherwise it is added as neither connected nor enabled.
								if (AppState.adHoc) {
									airBuf.status = airInfo_tmp;
									airBuf.status.identity.ip = new String(airInfo_tmp.identity.ip.toString());
									airBuf.status.identity.serial = new String(airInfo_tmp.identity.serial.toString());
									airBuf.status.identity.state = new String("Online");
									airBuf.name = new String(airInfo_tmp.identity.serial.toString());
									airBuf.status.serverMode = false;
									airBuf.connected = true;
									airBuf.status.serverAccount = true;
									airBuf.enabled = true;
								} else {
									airBuf.status = airInfo_tmp;
									airBuf.status.identity.name = new String(airInfo_tmp.identity.name);
									airBuf.status.identity.serial = new String(airInfo_tmp.identity.serial);
									airBuf.name = new String(airInfo_tmp.identity.serial);
									airBuf.connected = false;
									airBuf.enabled = false;
								}
								// Units whose reply gave an empty name or serial are dropped.
								if (!airBuf.status.identity.name.equals("") && !airBuf.status.identity.serial.equals("")) {
									airEntries.add(airBuf);
								}
							}
						}
					}
					
					// Account unit with no matching scan reply: listed as connected but not
					// enabled, keeping its account status.
					if(airInLocal==true && i < AppState.systemInfo.sessions.size()) {
						Log.i("mLocalNetworkThread", "airInAccount");
						AirUnit airBuf = new AirUnit();
						airBuf.status = airCurrent;
						airBuf.name = new String(airCurrent.identity.serial.toString());
						airBuf.connected = true;
						airBuf.enabled = false;
						airEntries.add(airBuf);
					}
				}
	        	
	        	try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	
	        	//Build and set adapters in main UI thread.
	         	DeviceEdit.this.runOnUiThread(new Runnable() {
	         		public void run() { 
	         			// rebuildClients gets airEntries before the adapters are recreated, and
	         			// the new adapters read UnitAirClient.airUnits and pendingUnits, so they
	         			// show whatever rebuildClients left in those lists.
	         			DevicesFragment.rebuildClients(airEntries);
	         			UnitAirClient.setAirInfoWithPeriod(null, 60);
	         			
	         			try {
	         				// Dismisses the dialog shown by refreshNetwork or confirmDelete,
	         				// ending the wait that began the refresh.
	         				if (progressDialog.isShowing()) {
	         					progressDialog.dismiss();
	         				}
	         				deviceAdapter = new DeviceEditAdapter(DeviceEdit.this, R.layout.device_edit_list_item, UnitAirClient.airUnits, false);
	         				Device.setAdapter(deviceAdapter);
	         				newAirAdapter = new DeviceEditAdapter(DeviceEdit.this, R.layout.device_edit_new_list_item, UnitAirClient.pendingUnits, true);
	         				NewList.setAdapter(newAirAdapter);
	         			} catch (Exception ex) {
	         				ex.printStackTrace();
	         			}
	         		
	         		}
	         	});
			}
		} 
    }
	
	/**
	 * Returns the IPs in the kernel neighbor table whose MAC begins with 70:68:79; after
	 * startSubnetScan this table holds entries for the hosts just probed. Any exception is logged
	 * and the addresses collected so far are returned, so the result may be empty but is never
	 * null.
	 */
	private ArrayList<String> findDeviceIps() {
		ArrayList<String> deviceIps = new ArrayList<String>();
		try {
			// Use modern 'ip neighbor' method when on Android 10+:
			if (Build.VERSION.SDK_INT >= 29) {	//Build.VERSION_CODES.Q
				// Runs on the caller's thread and blocks in waitFor until the command exits;
				// refreshNetwork calls this from the UI thread.
				Process process = Runtime.getRuntime().exec("ip neighbor");
				process.waitFor();
				if (process.exitValue() == 0) {
					reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines look like "<ip> dev <iface> lladdr <mac> <state>", so token 0 is
						// the IP, token 4 the MAC and the last token the state; lines of four or
						// fewer tokens are skipped.
						String[] tokens = line.split("\\s+");
						if (tokens.length > 4 ) {
							String ip = tokens[0];		//Current host IP.
							
							// Check for local-link or loopback address
							InetAddress inet = InetAddress.getByName(ip);
							// For a numeric IP literal getByName only parses it, so no DNS lookup
							// happens here.
							if (inet.isLinkLocalAddress() || inet.isLoopbackAddress()) {
								continue;
							}

							String mac = tokens[4];
							String status = tokens[tokens.length-1];
							// Entries whose address resolution failed or is still pending are
							// ignored.
							if("FAILED".equals(status) || "INCOMPLETE".equals(status)) {
								continue;
							}
							// In the regex each dot matches any character, so only the first three
							// octets of the MAC are fixed.
							if (mac.matches("70:68:79:..:..:..")) {
								deviceIps.add(ip);
							}
						}
					}
				} else {
					// A nonzero exit is turned into an exception so the catch below logs it and an
					// empty list is returned.
					throw new Exception("Unable to access ARP entries");
				}
			} else {
				// Older Android versions: read the ARP table from /proc/net/arp.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/arp"), "UTF-8"));
				// Skip the header line
				reader.readLine();
				String line;
				while ((line = reader.readLine()) != null) {
					// /proc/net/arp columns are IP address, HW type, Flags and HW address, so
					// token 3 is the MAC and token 0 the IP; the header line was read and dropped
					// above.
					String[] tokens = line.split("\\s+");
					if (tokens != null && tokens.length >= 4) {
						String mac = tokens[3];
						if (mac.matches("70:68:79:..:..:..")) {
							deviceIps.add(tokens[0]);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("TAG", e.toString());
		} finally {
			// Closes whichever stream the branch opened; a failure to close is ignored.
			try {
				if (reader != null)
				  reader.close();
			} catch (IOException e) {
			}
		}
		return deviceIps;
	}
	
	/**
	 * Sends a probe to hosts 1 to 254 of the local subnet, one pool thread each. Submissions are
	 * spaced 5 ms apart, so the last is queued about 1.3 s after the first; each probe can take up
	 * to 1 s, and the callback runs after shutdown plus at most 3 s of awaitTermination, even if
	 * some probes are still running.
	 */
	private void startSubnetScan(ScanCallback callback) {
		scanCallback = callback;
		new Thread() {
			public void run() {
				Log.i("LOG_TAG", "Start scanning");
				ExecutorService executor = Executors.newFixedThreadPool(254);
				for (int i = 1; i < 255; i++) {
					try {
						sleep(5);
					} catch (InterruptedException e) {}
					// The host number i is appended after a dot to the prefix from AppState, so i
					// = 7 gives "<prefix>.7".
					String host = AppState.getLocalIpPrefix(context,3) + "." + i;
					executor.execute(createPingTask(host));
				}
				Log.i("LOG_TAG", "Waiting for executor to terminate...");
				// shutdown lets queued probes finish but accepts no new ones; awaitTermination
				// then waits for them with a 3000 ms limit, and its result is not checked.
				executor.shutdown();
				try {
					executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {}
				Log.i("LOG_TAG", "Scan finished");
				scanCallback.onFinished();
			}
		}.start();
	}
	
	/**
	 * The reachability result is only logged; nothing else reads it.
	 */
	private Runnable createPingTask(String host) {
		return new Runnable() {
			public void run() {
				Log.d("LOG_TAG", "Pinging " + host + "...");
				try {
					boolean reachable = InetAddress.getByName(host).isReachable(1000);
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
	 * Returns at once; the list is filled and the UI updated later by AirListLoader on its own
	 * thread.
	 */
	private void loadAirList() {
		airEntries.clear();
		AirListLoader loadAirList = new AirListLoader();
		Thread mLocalNetwork = new Thread(loadAirList);
		mLocalNetwork.start();
	}
	
	/**
	 * Can be called from any thread: the dialog is posted to the UI thread and the scan runs on
	 * its own thread. AirListLoader dismisses the dialog when the load finishes.
	 */
	private void refreshNetwork() {
		Log.w("RefreshNetwork", "RefreshNetwork is Refresh.");
		//Show a non-cancel-able dialog box while we are loading A/C's
		DeviceEdit.this.runOnUiThread(new Runnable() {
     		public void run() { 
     			if (!progressDialog.isShowing()) {
     				progressDialog = ProgressDialog.show(DeviceEdit.this, null, "Please wait...", true);
     			}
     		}
     	});
		startSubnetScan(new ScanCallback() {
			public void onFinished() {
				// Posts the neighbor-table read and the loader start to the UI thread, so
				// ipAddresses is replaced there before loadAirList starts the worker that reads
				// it.
				runOnUiThread(new Runnable() {
					public void run() {
						ipAddresses = findDeviceIps();
						loadAirList();
					}
				});
			}
		});
	}
	
	/**
	 * Registers the unit through LoginPrefs; on success it sets the refresh flag and reruns the
	 * network refresh so the list is reloaded, and on error it only closes the progress dialog.
	 */
	private void registerAir(String airName, String airSerial) {
  		final ProgressDialog progress = ProgressDialog.show(this, null, "Please wait...", true);
  		new LoginPrefs(context, airName, airSerial, new LoginPrefs.AddAirCallback() {
			public void onSuccess() {
				//Runnable to guarantee this is run on the UI thread.
				DeviceEdit.this.runOnUiThread(new Runnable() {
					public void run() {
						if(progress.isShowing()) {
							progress.dismiss();
						}
		  			}
				});
		  	  	// Only the dismissal is posted; these two calls run on whichever thread invokes
		  	  	// onSuccess, and refreshNetwork posts its own UI work.
		  	  	AppState.setRefreshFlag(DeviceEdit.this.context, true);
		  	  	DeviceEdit.this.refreshNetwork();
			}
			public void onError(String message) {
				DeviceEdit.this.runOnUiThread(new Runnable() {
					public void run() {
						if(progress.isShowing()) {
							progress.dismiss();
						}
					}
				});
		  	}
		});
	}
	
	private void showAddAirTutorial() {
		Intent intent = new Intent(getApplicationContext(), AddAirVideoTutorial.class);
    	startActivity(intent);
	}
	
	/**
	 * Asks before deleting the unit with this serial; OK shows the progress dialog and deletes
	 * through LoginPrefs. A successful delete reloads the list, and an error shows its message in
	 * a plain dialog.
	 */
	private void confirmDelete(final String serial) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.air_detail_text_confirm_delete));
		builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmDialog.cancel();
				
				//Show a non-cancel-able dialog box while we are loading A/C's
				DeviceEdit.this.runOnUiThread(new Runnable() {
		     		public void run() { 
		     			if (!progressDialog.isShowing()) {
		     				progressDialog = ProgressDialog.show(DeviceEdit.this, null, "Please wait...", true);
		     			}
		     		}
		     	});
				
				new LoginPrefs(context, serial, new LoginPrefs.DeleteAirCallback() {
					public void onSuccess() {
						DeviceEdit.this.runOnUiThread(new Runnable() {
				     		public void run() {
				     			if(progressDialog.isShowing()) {
				     				progressDialog.dismiss();
				     			}
					        	AppState.setRefreshFlag(context, true);
				  	  			refreshNetwork();
				     		}
				     	});
					}
					public void onError(String message) {
						DeviceEdit.this.runOnUiThread(new Runnable() {
				     		public void run() {
				     			if(progressDialog.isShowing()) {
				     				progressDialog.dismiss();
				     			}
								AlertDialog.Builder builder = new AlertDialog.Builder(DeviceEdit.this);
								builder.setMessage(message);
								builder.setNeutralButton(getString(R.string.text_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										});
								builder.create();
								builder.show();
				     		}
				     	});
					}
				});
			}
		});
		builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmDialog.cancel();
			}
		});
		confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	BufferedReader reader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_edit);
		this.context = getApplicationContext();
		this.progressDialog = new ProgressDialog(this);
		this.exitButton = (ImageButton) findViewById(R.id.btnEditDeviceExit);
		this.Device = (SwipeMenuListView) findViewById(R.id.listDeviceEdit);
		this.MoreList = (ListView) findViewById(R.id.listMore);
		this.NewList = (ListView) findViewById(R.id.listNewAir);
		
		// The first binding shows the current lists at once; AirListLoader replaces both device
		// adapters after each scan.
		this.deviceAdapter = new DeviceEditAdapter(this, R.layout.device_edit_list_item, UnitAirClient.airUnits, false);
		Device.setAdapter(this.deviceAdapter);
		
		//This sets up the misc. action items.
		ArrayList<PollingTimer> itemAL = new ArrayList<PollingTimer>();
		// Two fixed action rows; the serial strings are what the adapter receives for these items,
		// while the row position, not the serial, picks the action in the click handler below.
		PollingTimer action_add = new PollingTimer();
		action_add.status.identity.serial = new String("SETUP_AC");
		itemAL.add(action_add);
		PollingTimer action_refresh = new PollingTimer();
		action_refresh.status.identity.serial = new String("REGISTER");
		itemAL.add(action_refresh);
		
		this.moreAdapter = new DeviceEditAdapter(this, R.layout.device_edit_list_item, itemAL, true);
		MoreList.setAdapter(this.moreAdapter);

		this.newAirAdapter = new DeviceEditAdapter(this, R.layout.device_edit_new_list_item, UnitAirClient.pendingUnits, true);
		NewList.setAdapter(this.newAirAdapter);
		
		/*
		 * This sets up the menuCreator to allow right-swipe actions.
		 */
		this.menuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Each row gets this single delete item, so index 0 in the click listener below is
				// the delete item.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(170);
				deleteItem.setTitle(getString(R.string.device_edit_delete));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		Device.setMenuCreator(menuCreator);
		Device.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// Delete
					Log.d("DeviceEdit", "onMenuItemClick: clicked item " + index);
					// The serial is copied from the row's status before the dialog opens, so the
					// deletion targets this unit even if deviceAdapter is replaced meanwhile.
					String serialToDelete = new String(deviceAdapter.getDevice(position).status.identity.serial);
					confirmDelete(serialToDelete);
					break;
				case 1:
					Log.d("DeviceEdit", "onMenuItemClick: clicked item " + index);
					break;
				}
				return false;
			}
		});
		
		/*
		 * More items
		 */
		MoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
        								long id) {
				// Row 0 sets the refresh flag before opening the tutorial so onRestart reloads the
				// list on return; row 1 refreshes now.
				if(position==0) {
					AppState.setRefreshFlag(context, true);
					showAddAirTutorial();
				} else {
					if(position==1) {
						refreshNetwork();
					}
				}
			}
		});
		
		/*
		 * New air items
		 */
		NewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
        								long id) {
				String airName = new String(newAirAdapter.getDevice(position).status.identity.name);
				final String airSerial = new String(newAirAdapter.getDevice(position).status.identity.serial);
				// The expected password is the unit's key from its scanned settings, trimmed; the
				// input below accepts at most four characters.
				final String airPassword = new String(newAirAdapter.getDevice(position).status.modeSettings.getKey()).trim();
				AlertDialog.Builder addNewBuilder = new AlertDialog.Builder(DeviceEdit.this);
				addNewBuilder.setMessage(getString(R.string.text_select_air_add_air))
		        			 .setPositiveButton(getString(R.string.text_add), new DialogInterface.OnClickListener() {
		// Add button pressed
							public void onClick(DialogInterface addDialog, int id) {
								AlertDialog.Builder askPW = new AlertDialog.Builder(DeviceEdit.this);
								askPW.setMessage(getString(R.string.text_select_air_enter_air_password));
								final EditText diagInput = new EditText(DeviceEdit.this);
								LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
										        								LinearLayout.LayoutParams.MATCH_PARENT,
        																				LinearLayout.LayoutParams.MATCH_PARENT);
								diagInput.setFilters(new InputFilter[] {
										new InputFilter.LengthFilter(4)});
								diagInput.setLayoutParams(buttonLayoutParams);
								diagInput.setSingleLine();
								// Numeric keyboard with the entry hidden; the length filter above
								// caps it at four characters.
								diagInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								askPW.setView(diagInput);
								// Null here, since a builder listener would close the dialog on
								// every click; the real handler is attached in onShow.
								askPW.setPositiveButton(getString(R.string.text_ok), null);
								askPW.setNegativeButton(getString(R.string.text_cancel), 
														new DialogInterface.OnClickListener() {
				// Cancel button pressed
									public void onClick(DialogInterface dialog, int id) {
										Log.w("SelectAirInNetwork", "Password cancel");
									}
								});
								final AlertDialog dialog = askPW.create();
								// Check the password without closing the dialog on a wrong entry
								dialog.setOnShowListener(new DialogInterface.OnShowListener() {
									@Override
									public void onShow(DialogInterface dialogInt) {
										// getButton returns the button only once the dialog is
										// shown, which is why the listener is attached here.
										Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
										button.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												String password = diagInput.getText().toString();
												// An empty entry and a wrong entry both clear the
												// field and show the red hint; only an exact match
												// registers the unit and closes the dialog.
												if (!password.equals("")) {
													if (password.equals(airPassword)) {
														Log.w("SelectAirInNetwork", "Password correct");
														registerAir(airName, airSerial);
														dialog.dismiss();
													} else {
														diagInput.setText("");
														diagInput.setHint("Incorrect password");
														diagInput.setHintTextColor(Color.RED);
														Log.w("SelectAirInNetwork", "Password incorrect");
													}
												} else {
													diagInput.setText("");
													diagInput.setHintTextColor(Color.RED);
													diagInput.setHint("Incorrect password");
												}
											}
										});
									}
								});
		
								// Not cancelable, so the back key does nothing; only OK with the
								// right password or Cancel closes it.
								dialog.setCancelable(false);
								dialog.show();
								addDialog.dismiss();
							}
						}).setCancelable(false);
				addNewBuilder.create().show();
			}
		});
		
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the DeviceEdit Activity
				DeviceEdit.this.finish();
			}
		});
		
	   	// When DevicesFragment has an add pending, each listed unit reapplies its stored status;
	   	// the null and size checks make a missing or empty list a no-op.
	   	if (DevicesFragment.addPending) {
    		if(UnitAirClient.airUnits!=null) {
    			if (UnitAirClient.airUnits.size() > 0) {
    				int i;
		    		for(i=0;i<UnitAirClient.airUnits.size();i++) {
		    			UnitAirClient.airUnits.get(i).status.applyStatus();
		    		}
    			}
	    	}
    	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w("DeviceEdit", "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.w("DeviceEdit", "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.w("DeviceEdit", "onRestart");
		// The flag set before the tutorial, an add or a delete makes a return to this screen rerun
		// the scan; it is read but not cleared here.
		if (AppState.getRefreshFlag(getApplicationContext())) {
			this.refreshNetwork();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w("DeviceEdit", "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.w("DeviceEdit", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.w("DeviceEdit", "onStop");
	}
}
