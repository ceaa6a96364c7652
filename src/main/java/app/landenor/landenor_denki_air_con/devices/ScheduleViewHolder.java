/*
 * Shows the schedule card: a nested list of timers fetched from the server for the current device,
 * a text shown when there are none, and a button that opens the full schedule screen. The
 * constructor wires the views, registers a refresh listener and then calls loadTimers. loadTimers
 * fetches and parses the timer list on a background thread, posts the results back through a
 * Handler to fill the shared timers list, and fires the listener. The listener refreshes the
 * adapter and the empty text on the UI thread. Only timers with no GPS location are kept.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.landenor.adapters.ScheduleAdapter;
import app.landenor.libs.AirStatus;
import app.landenor.libs.HttpClient;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleViewHolder extends RecyclerView.ViewHolder{
    protected PollingTimer controller;
    protected AirStatus deviceState;
    private Context context;
    private String tag = "ControlMoreSchedule_ViewHolder";
    /**
     * Backing list shared with ScheduleAdapter. It is changed only on the thread that built the
     * holder: cleared in loadTimers and filled in the handler post, which is followed by
     * notifyDataSetChanged.
     */
    protected ArrayList timers = new ArrayList();
    /**
     * Bound to the looper of the thread that constructs the holder, so posts from the worker
     * thread run there.
     */
    private Handler handler = new Handler();
    AirStatus device = null;

    public ScheduleAdapter adapter;
    private ControlMore_Schedule.RefreshListener listener;

    protected Button moreButton;
    protected TextView noTimerText;
    protected ListView timerList;
    protected CardView scheduleCard;

    public ScheduleViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        this.controller = DeviceHolder.filterService;
        this.deviceState = DeviceHolder.filterService.status;

        this.noTimerText = (TextView)itemView.findViewById(R.id.txtNoTimer);
        this.timerList = (ListView)itemView.findViewById(R.id.listViewTime);
        moreButton = (Button)itemView.findViewById(R.id.btnScheduleMore);
        scheduleCard = (CardView)itemView.findViewById(R.id.cardScheduleView);

        // Set fonts
        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSchedule();
            }
        });

        adapter = new ScheduleAdapter(context, timers);

        timerList.setAdapter(adapter);
        timerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent RecyclerView from taking over the gesture so the nested
                // ListView can scroll. Returning false still lets the ListView handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Registered before loadTimers runs, so listener is already set when the worker's post
        // calls it.
        setListener(new ControlMore_Schedule.RefreshListener() {
            @Override
            public void onTimersLoaded() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast above requires the holder's context to be an Activity. The
                        // empty text appears when the filled list has zero entries and is hidden
                        // otherwise.
                        adapter.notifyDataSetChanged();
                        if (getTimerCount() == 0) {
                            noTimerText.setVisibility(itemView.VISIBLE);
                        } else {
                            noTimerText.setVisibility(itemView.INVISIBLE);
                        }
                    }
                });
            }
        });
        loadTimers();
    }

    private void loadTimers() {
        LoginPrefs acc = new LoginPrefs(context);

        int cc = acc.getCountryCode();
        // Country codes above 2 fall back to index 0 of baseUrls. For example, code 5 uses the
        // same base URL as code 0.
        cc = cc > 2 ? 0 : cc;
        final String url = AppState.baseUrls[cc] + AppState.GET_TIMER;
        // Emptied before the request, so a reload starts from no timers. If the request yields
        // nothing, the list stays empty.
        timers.clear();

        device = deviceState;
        // Only devices whose status is flagged as a server account are queried. Otherwise nothing
        // is fetched and the empty text keeps its layout visibility.
        if (device != null && device.serverAccount) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cus_email", AppState.systemInfo.email);
                    params.put("cus_token", AppState.systemInfo.token);
                    params.put("air_serial", device.identity.serial);
                    String result = HttpClient.request(url, params);
                    Log.d(tag, result);

                    JSONObject json;
                    // Parsed entries collect here off the UI thread and are merged into timers
                    // only inside the handler post.
                    final ArrayList loaded = new ArrayList();
                    try {
                        json = new JSONObject(result);
                        String code = json.getString("code");
                        // Any other code leaves the list empty and skips the listener, with no
                        // error logged.
                        if (code.equals("MGR_EVENT_SUCCESS")) {
                            JSONArray array = json.optJSONArray("event");
                            // A missing event array is treated like an empty one, and an empty
                            // result is still posted so the empty text can show.
                            for (int j = 0; array != null && j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                ScheduleData timerData = new ScheduleData();
                                // getString throws if a field is missing. That stops parsing,
                                // drops the entries read so far and skips the listener.
                                timerData.mgrId = obj.getString("mgr_id");
                                timerData.time = obj.getString("time");
                                timerData.utcZone = obj.getString("utc");
                                timerData.latitude = obj.getString("latitude");
                                timerData.longitude = obj.getString("longitude");
                                timerData.powerEvent = obj.getString("power");
                                timerData.energyEvent = obj.getString("energy");
                                timerData.setTempEvent = obj.getString("set_temp");
                                timerData.groupEvent = obj.getString("group");
                                timerData.enableEvent = obj.getString("enable");
                                timerData.weekday = obj.getString("weekday");
                                // Keep only timers without a GPS location
                                if (timerData.latitude.equals("-") && timerData.longitude.equals("-")) {
                                    loaded.add(timerData);
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    timers.addAll(loaded);
                                    listener.onTimersLoaded();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.d(tag, "GetTimer=" + e.getMessage());
                    }
                }
            };
            thread.start();
        } else {
            Log.d(tag, "server_account = null or false");
        }
    }

    private void openSchedule() {
        Intent intent = new Intent(context, ControlMore_Schedule.class);
        context.startActivity(intent);
    }

    /**
     * Get timer count
     *
     * @return int
     */
    private int getTimerCount() {
        Log.d(tag, "timerList.size() = " + timers.size());
        return timers.size();
    }

    /**
     * RefreshListener can be fired when time data is retrieved.
     *
     * @param listener
     */
    public void setListener(ControlMore_Schedule.RefreshListener listener) {
        this.listener = listener;
    }
}
