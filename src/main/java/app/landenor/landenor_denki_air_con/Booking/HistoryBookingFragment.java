/*
 * Shows booking history in a RecyclerView using static state (activity, recycler, adapter, api)
 * set in onCreateView. onActivityCreated calls loadHistoryBookings, which resets
 * AppState.jobLists.historyJobs and asks ServiceApiClient.requestServices for jobs. On success it
 * appends the jobs and calls refreshAdapter, which installs a new BookingCardAdapter labelled
 * "history" on the UI thread. onDestroyView clears the static references so that late callbacks
 * stop early.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.util.ArrayList;
import java.util.List;

public class HistoryBookingFragment extends Fragment {
    /**
     * Static so that the static loader and its callbacks can log with it.
     */
    static String tag = "BookingHistory_Fragment";
    private static Activity activity;
    private static RecyclerView recycler;
    public static BookingCardAdapter adapter;
    private Context context;
    /**
     * Set in onCreateView; loadHistoryBookings needs it to be non-null.
     */
    private static ServiceApiClient api;

    public static HistoryBookingFragment newInstance() {
        HistoryBookingFragment fragment = new HistoryBookingFragment();
        return fragment;
    }

    /**
     * The list is reset to empty before the request and filled only on success, so a failed load
     * leaves AppState.jobLists.historyJobs empty.
     */
    public static void loadHistoryBookings(){
        AppState.jobLists.historyJobs = new ArrayList<>();
        api.requestServices(new ServiceApiClient.JobListCallback() {
            @Override
            public void onSuccess(List<SettingsStore.BookingItem> jobs) {
                AppState.jobLists.historyJobs.addAll(jobs);
                refreshAdapter();
            }

            // Failures are logged and reported, while the previous adapter stays on screen.
            @Override
            public void onError(String errorCode, String errorMessage) {
                Log.e(tag, "Loading booking history failed: " + errorCode + " " + errorMessage);
                final Activity current = activity;
                // A null activity means the view is gone, so the error toast is skipped.
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(current, "Unable to load booking history",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Builds one identical layout id per history job, e.g. five jobs give five entries; the job
     * count is logged first.
     */
    private static ArrayList<Integer> buildItemLayouts() {
        int layoutId = R.layout.service_booking_card_tech_list;
        ArrayList<Integer> list = new ArrayList<>();
        Log.w(tag, "jobHistories = " + AppState.jobLists.historyJobs.size());
        for (int i = 0; i < AppState.jobLists.historyJobs.size(); i++) {
            list.add(layoutId);
        }
        return list;
    }

    /**
     * Reads activity once on a worker thread, then on the UI thread stops if the recycler has been
     * cleared; otherwise it replaces the adapter with a new one.
     */
    private static void refreshAdapter() {
        System.gc();
        new Thread() {
            @Override
            public void run() {
                Activity current = activity;
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recycler == null) {
                            return;
                        }
                        ArrayList<Integer> layouts = buildItemLayouts();
                        adapter = new BookingCardAdapter(
                                layouts, AppState.jobLists.historyJobs,
                                "history");
                        recycler.setAdapter(adapter);
                    }
                });
            }
        }.start();
    }

    /**
     * Starts the load after onCreateView has set api and recycler.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadHistoryBookings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.service_booking_history_recyclerview, container, false);
        context = getActivity().getApplicationContext();
        activity = getActivity();
        api = new ServiceApiClient();

        recycler = view.findViewById(R.id.recycACList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setNestedScrollingEnabled(false);

        // With no container nothing is returned, even though the static recycler has already been
        // assigned.
        if (container == null) {
            return null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the statics only if they were last set from this fragment's activity.
        if (activity == getActivity()) {
            activity = null;
            recycler = null;
            adapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
