/*
 * Loads upcoming bookings into a RecyclerView. The state lives in static fields (activity,
 * recycler, adapter, api), so loadComingBookings can run without an instance. onCreateView sets
 * those fields and onActivityCreated starts the first load. The request refills
 * AppState.jobLists.comingJobs, and refreshAdapter then installs a new BookingCardAdapter on the
 * UI thread. onDestroyView clears the static view references, so callbacks that arrive later
 * return without touching a destroyed view.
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

public class ComingBookingFragment extends Fragment {
    /**
     * Shared by every instance. api must be set by onCreateView before loadComingBookings runs,
     * otherwise the call throws NullPointerException.
     */
    private static Activity activity;
    private static RecyclerView recycler;
    public static BookingCardAdapter adapter;
    private Context context;
    private static ServiceApiClient api;
    String tag = "BookingComing_Fragment";

    public static ComingBookingFragment newInstance() {
        ComingBookingFragment fragment = new ComingBookingFragment();
        return fragment;
    }

    /**
     * The shared list is replaced with a new empty one before the request, so while the request is
     * in flight AppState.jobLists.comingJobs has zero items; the results are appended to that new
     * list.
     */
    public static void loadComingBookings(){
        AppState.jobLists.comingJobs = new ArrayList<>();
        api.requestAppointments(new ServiceApiClient.AppointmentListCallback() {
            @Override
            public void onSuccess(List<SettingsStore.BookingItem> items) {
                AppState.jobLists.comingJobs.addAll(items);
                refreshAdapter();
            }

            // Errors are logged and shown, while the previous adapter stays on screen.
            @Override
            public void onError(String errorCode, String errorMessage) {
                Log.w("BookingComing_Fragment", "load failed: " + errorCode + " " + errorMessage);
                final Activity current = activity;
                final String message = errorMessage;
                // Null once the view has been destroyed, in which case no toast is shown.
                if (current == null) {
                    return;
                }
                current.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(current, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Adds one entry per job, all with the same layout: 3 upcoming jobs give three identical
     * layout ids, matching the item count handed to the adapter.
     */
    private static ArrayList<Integer> buildItemLayouts() {
        int layoutId = R.layout.service_booking_card_tech_list;
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < AppState.jobLists.comingJobs.size(); i++) {
            list.add(layoutId);
        }
        return list;
    }

    /**
     * The worker thread only reads activity once and hands off to the UI thread. There, a missing
     * activity or a missing recycler ends the refresh quietly. A new adapter labelled "upcoming"
     * is built each time instead of updating the old one.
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
                                layouts, AppState.jobLists.comingJobs,
                                "upcoming");
                        recycler.setAdapter(adapter);
                    }
                });
            }
        }.start();
    }

    /**
     * Runs after onCreateView in the fragment lifecycle, so api and recycler are already set when
     * the first load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadComingBookings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(tag, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.service_booking_coming_recyclerview, container, false);
        context = getActivity().getApplicationContext();
        activity = getActivity();
        api = new ServiceApiClient();

        // Job Coming
        recycler = view.findViewById(R.id.recycComingList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setNestedScrollingEnabled(false);

        // With no container, the inflated view is not returned, although the static recycler
        // already points into it.
        if (container == null) {
            return null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(tag, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(tag, "onDestroyView");
        // Clears the statics only while they still belong to this fragment's activity, so a newer
        // instance attached to a different activity keeps its references.
        if (activity == getActivity()) {
            activity = null;
            recycler = null;
            adapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(tag, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(tag, "onStop");
    }
}
