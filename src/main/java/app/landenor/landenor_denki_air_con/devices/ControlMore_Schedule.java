/*
 * Shows the air conditioner's scheduled timers, which it fetches from a server, and lets the user
 * switch between a view mode and an edit mode or open one of three timer-setting fragments.
 * onCreate wires the views and listeners, then calls loadTimers. loadTimers posts the account and
 * device serial on a background thread, keeps only entries whose latitude and longitude are both
 * "-", and hands them to the UI thread, where the RefreshListener redraws the list. The button,
 * adapter and fragment-manager fields and the activity reference are static, so they outlive the
 * instance, and onDestroy clears them only when the dying instance is still the current one. Edit
 * mode is recorded through ManagementClient.setTimeEdit, and the adapter is notified after each
 * mode change.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.landenor.adapters.ScheduleAdapter;
import app.landenor.libs.AirStatus;
import app.landenor.libs.HttpClient;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.ManagementClient;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlMore_Schedule extends FragmentActivity {
    private static String tag = "ControlMore_Schedule";

    private Context context;

    private FrameLayout frameLayout;
    private ImageButton exitButton;
    private TextView noTimerText;
    private ListView timerList;
    /**
     * Assigned in onCreate and set back to null in onDestroy by the current instance, so they are
     * null before the first onCreate and after that instance is destroyed.
     */
    public static Button editButton;
    public static Button addButton;
    public static Button cancelButton;
    public static Button doneButton;

    public static FragmentManager fragmentManager;
    /**
     * Built in onCreate over the timers list and notified after every mode change and after each
     * load.
     */
    public static ScheduleAdapter timerAdapter;
    /**
     * Holds ScheduleData entries; loadTimers clears it on the calling thread, and loaded entries
     * are appended only on the UI thread.
     */
    private ArrayList timers = new ArrayList();

    private Handler handler = new Handler();
    private Handler uiHandler = new Handler();

    private AirStatus device;
    private PollingTimer appState;
    private ProgressDialog progressDialog;
    /**
     * Snapshot of device taken in loadTimers; the background thread reads its serial from here.
     */
    AirStatus currentDevice = null;

    private RefreshListener refreshListener;

    /**
     * Called on the UI thread once loaded entries have been appended to timers.
     */
    public interface RefreshListener {
        void onTimersLoaded();
    }

    /**
     * The most recently created instance; loadTimers compares against it to drop results that
     * arrive after this instance was replaced or destroyed.
     */
    private static Activity activity;

    /**
     * Needs a live instance, because onDestroy sets activity to null and this call would then
     * fail.
     */
    public static void recreateActivity() {
        Log.e(tag, "recreate");
        activity.recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_schedule);

        fragmentManager = ControlMore_Schedule.this.getSupportFragmentManager();

        context = getApplicationContext();
        activity = this;
        // DeviceHolder.filterService must be set before this activity starts. Its status may be
        // null, which loadTimers and showTypeDialog check for.
        appState = DeviceHolder.filterService;
        device = DeviceHolder.filterService.status;

        frameLayout = (FrameLayout) findViewById(R.id.layoutFrameManageTimer);
        noTimerText = (TextView) findViewById(R.id.txtNoTimer);
        timerList = (ListView) findViewById(R.id.listViewTime);

        editButton = (Button) findViewById(R.id.btnEdit);
        addButton = (Button) findViewById(R.id.btnAdd);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        doneButton = (Button) findViewById(R.id.btnDone);

        exitButton = (ImageButton) findViewById(R.id.btnScheduleExit);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        timerAdapter = new ScheduleAdapter(this.context, timers);
        timerList.setAdapter(timerAdapter);

        // Item clicks are only logged; no row action is attached here.
        timerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                Log.d(tag, "listViewTime onItemClick");
            }
        });

        // hide cancel & done buttons
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelEditing();
            }
        });

        // show add dialog
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeDialog();
            }
        });

        // view edit mode
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableScheduling();
            }
        });

        // apply edits
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableScheduling();
            }
        });

        // refresh after the timer list is loaded
        setRefreshListener(new RefreshListener() {
            @Override
            public void onTimersLoaded() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultButtons();
                        timerAdapter.notifyDataSetChanged();

                        if (timerCount() == 0) {
                            noTimerText.setVisibility(View.VISIBLE);
                        } else {
                            noTimerText.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });

        Log.d(tag, "Get timer list from server");
        // loadTimers returns as soon as its thread starts, so disableScheduling runs on the
        // still-empty list and shows the no-timer text until the load arrives.
        loadTimers();
        disableScheduling();
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    private int timerCount() {
        Log.d(tag, "timerList.size() = " + (timers.size()));
        return timers.size();
    }

    /**
     * Gives the same button state as disableScheduling but leaves the ManagementClient edit flag
     * untouched.
     */
    private void showDefaultButtons() {
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Edit mode shows Done and hides Add, stores the edit flag as true, then redraws the rows and
     * the empty-list text.
     */
    private void enableScheduling() {
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.INVISIBLE);

        ManagementClient mgrClient = new ManagementClient(context);
        mgrClient.setTimeEdit(true);

        timerAdapter.notifyDataSetChanged();
        if (timerCount() == 0) {
            noTimerText.setVisibility(View.VISIBLE);
        } else {
            noTimerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * View mode shows Edit and Add, stores the edit flag as false and redraws; onCreate and the
     * Done button both end here.
     */
    private void disableScheduling() {
        cancelButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.VISIBLE);

        ManagementClient managementClient = new ManagementClient(context);
        managementClient.setTimeEdit(false);

        timerAdapter.notifyDataSetChanged();
        if (timerCount() == 0) {
            noTimerText.setVisibility(View.VISIBLE);
        } else {
            noTimerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each setting fragment replaces the frame content and is added to the back stack, so
     * cancelEditing can pop it.
     */
    private void showTurnOffFragment() {
        TimerSettingOffFragment newFragment = new TimerSettingOffFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutFrameManageTimer, newFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    private void showTurnOnFragment() {
        ScheduleSettingOnFragment newFragment = new ScheduleSettingOnFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutFrameManageTimer, newFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    private void showSetTempFragment() {
        TimerSettingFragment newFragment = new TimerSettingFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutFrameManageTimer, newFragment);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * popBackStack is asynchronous, so the count read next still includes the entry being popped:
     * with one entry, the count stays 1, and the default buttons come back.
     */
    private void cancelEditing() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            cancelButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog offers three timer types; each choice opens its fragment and then cancels the
     * dialog.
     */
    private void showTypeDialog() {
        ArrayList options = new ArrayList();
        String[] typeNames = {"Turn On", "Turn Off", "Set Temperature", "Cancel"};
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.control_more_schedule_dialog_type);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        Button btnTurnOn = (Button) dialog.findViewById(R.id.btnTurnOn);
        Button btnTurnOff = (Button) dialog.findViewById(R.id.btnTurnOff);
        Button btnSetTemp = (Button) dialog.findViewById(R.id.btnSettemp);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        LinearLayout linLayoutSettemp = (LinearLayout) dialog.findViewById(R.id.linLayoutSettemp);

        // With no device status the set-temperature row keeps its layout visibility; otherwise a
        // slot1 value of 6 hides it.
        if (device != null) {
            if (device.modeSettings.getSlot1() == 6) {
                linLayoutSettemp.setVisibility(View.GONE);
            } else {
                linLayoutSettemp.setVisibility(View.VISIBLE);
            }
        }

        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTurnOnFragment();
                dialog.cancel();
            }
        });

        btnTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device != null) {
                    int mode = device.modeSettings.getSlot1() & 0xFF;
                }
                showTurnOffFragment();
                dialog.cancel();
            }
        });

        btnSetTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSetTempFragment();
                dialog.cancel();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void loadTimers() {
        // Country codes above 2 fall back to 0, so a code of 5 selects baseUrls[0].
        int country_code = new LoginPrefs(context).getCountryCode();
        if (country_code > 2)
            country_code = 0;

        final String url = AppState.baseUrls[country_code] + AppState.GET_TIMER;

        // Cleared before the account check, so the early return leaves an empty list and never
        // calls refreshListener.
        timers.clear();
        this.currentDevice = device;
        // Returns before the progress dialog is created, which is why onDestroy checks
        // progressDialog for null.
        if (currentDevice == null || currentDevice.serverAccount == false) {
            Log.d(tag, "server_account = null or false");
            return;
        }

        progressDialog = ProgressDialog.show(ControlMore_Schedule.this, null, "Please wait...", true);

        // The POST runs off the UI thread. Entries are parsed on this thread, handed to the timers
        // list on the UI thread and redrawn through refreshListener.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cus_email", AppState.systemInfo.email);
                params.put("cus_token", AppState.systemInfo.token);
                params.put("air_serial", currentDevice.identity.serial);

                String apiResponse = HttpClient.post(url, params);
                Log.d(tag, apiResponse);

                try {
                    JSONObject jsonApi = new JSONObject(apiResponse);
                    // getString throws when "code" is missing, which skips straight to the catch
                    // block.
                    String responseCode = jsonApi.getString("code");

                    // Any other code adds nothing and does not call the listener, so the list
                    // stays empty.
                    if (responseCode.equals("MGR_EVENT_SUCCESS")) {
                        // A missing event array is treated as empty, so the listener still runs
                        // and shows the no-timer text.
                        JSONArray event = jsonApi.optJSONArray("event");
                        if (event == null) {
                            event = new JSONArray();
                        }
                        final ArrayList loaded = new ArrayList();
                        for (int i = 0; i < event.length(); i++) {
                            JSONObject e = event.getJSONObject(i);

                            ScheduleData scheduleData = new ScheduleData();
                            // getString throws JSONException when a field is missing. That ends
                            // the loop, discards the entries parsed so far and skips refreshListener.
                            scheduleData.mgrId = e.getString("mgr_id");
                            scheduleData.time = e.getString("time");
                            scheduleData.utcZone = e.getString("utc");
                            scheduleData.latitude = e.getString("latitude");
                            scheduleData.longitude = e.getString("longitude");
                            scheduleData.powerEvent = e.getString("power");
                            scheduleData.energyEvent = e.getString("energy");
                            scheduleData.setTempEvent = e.getString("set_temp");
                            scheduleData.groupEvent = e.getString("group");
                            scheduleData.enableEvent = e.getString("enable");
                            scheduleData.weekday = e.getString("weekday");

                            // filter out timers with specified latitude & longitude
                            if (scheduleData.latitude.equals("-") && scheduleData.longitude.equals("-")) {
                                loaded.add(scheduleData);
                            }
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Results that arrive after this instance is replaced or destroyed
                                // are dropped, so they never touch another instance's list.
                                if (activity != ControlMore_Schedule.this) {
                                    return;
                                }
                                timers.addAll(loaded);
                                refreshListener.onTimersLoaded();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.d(tag, "GetTimer=" + e.getMessage());
                }

                // Runs after success, non-success codes and JSON failures alike, so the progress
                // dialog never stays up once the request returns.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The static references are cleared only when this is still the current instance; a newer
     * instance created before this one is destroyed keeps its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy");
        if (activity == this) {
            activity = null;
            editButton = null;
            addButton = null;
            cancelButton = null;
            doneButton = null;
            fragmentManager = null;
            timerAdapter = null;
        }
        // progressDialog is null when loadTimers returned early, hence the null check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The remaining lifecycle overrides only log.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(tag, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(tag, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(tag, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(tag, "onStop");
    }
}
