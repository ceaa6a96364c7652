/*
 * Shows the step where the user picks which air-conditioner units to book for cleaning. The chosen
 * serials and their PollingTimer units live in two static Hashtables keyed by serial. The static
 * add and remove methods fill and empty them, and both are cleared each time the view is built.
 * The list is a RecyclerView run by CleaningCardAdapter, one card layout per row from
 * buildCardList. Next writes the chosen serials into AppState.jobLists.currentJob.serial, resets
 * the job item and price selection, and moves to the price step through CleaningMainFragment.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.service.ServiceMainFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class CleaningSelectAcFragment extends Fragment {
    private Context appContext;
    private RecyclerView acList;
    public CleaningCardAdapter adapter;
    /**
     * Static, so the buttons of the most recently built view can be reached from other classes.
     */
    public static Button nextButton, backButton;
    /**
     * Maps each serial to itself, so adding the same serial twice leaves a single entry.
     */
    public static Hashtable<String, String> selectedSerials = new Hashtable<>();
    public static Hashtable<String, PollingTimer> selectedUnits = new Hashtable<>();
    String tag = "CleaningSelectAC_Fragment";

    // returns the serial at the given index, or the last one if the index is out of range
    public static String getSerialAt(int index) {
        int count = 0;
        String result = null;

        // Walks the values in Hashtable iteration order, which is not the order of selection. With
        // three entries, index 1 returns the second value visited, index 5 returns the third, and
        // an empty table returns null.
        for (String serial : selectedSerials.values()) {
            result = serial;
            if (count == index) {
                break;
            }

            count++;
        }

        return result;
    }

    public static void addSerial(String aSerial) {
        // Null and empty serials are ignored; a repeated serial overwrites its entry.
        if ((aSerial != null) && (!aSerial.equals("")))
            selectedSerials.put(aSerial, aSerial);
    }

    public static void addUnit(String aSerial, PollingTimer unit) {
        // A null unit makes Hashtable.put throw a NullPointerException.
        if ((aSerial != null) && (!aSerial.equals("")))
            selectedUnits.put(aSerial, unit);
    }

    @SuppressLint("LongLogTag")
    private ArrayList<Integer> buildCardList() {
        ArrayList<Integer> listed = new ArrayList<>();

        Log.d(tag, "UnitAirClient.airControlList.size() = " + UnitAirClient.airUnits.size());

        // Row order is the technician card, then one selection card, then one more selection card
        // per air unit, so three units give five rows. CleaningCardAdapter uses each row's
        // position as its view type and inflates the layout found at that position.
        listed.add(R.layout.service_cleaning_card_tech_online);
        listed.add(R.layout.service_cleaning_card_select_ac);

        // one select card per air unit
        for (int i = 0; i < UnitAirClient.airUnits.size(); i++)
            listed.add(R.layout.service_cleaning_card_select_ac);

        return listed;
    }

    public static void removeSerial(String aSerial) {
        if ((aSerial != null) && (!aSerial.equals("")))
            selectedSerials.remove(aSerial);
    }

    public static void removeUnit(String aSerial) {
        if ((aSerial != null) && (!aSerial.equals("")))
            selectedUnits.remove(aSerial);
    }

    // build the selected array, so it returns as follows :
    // serials = 123456789,987654321,456789123
    @SuppressLint("LongLogTag")
    public void saveSelectedSerials() {
        String temp = "";

        // With no selection the job serial is left unchanged.
        if (selectedSerials.size() == 1)
            AppState.jobLists.currentJob.serial = new String(getSerialAt(0));
        else if (selectedSerials.size() > 1) {
            // For serials a, b and c the loop builds ",a,b,c", and substring(1) drops the leading
            // comma to give "a,b,c".
            for (int c = 0; c < selectedSerials.size(); c++) {
                temp = temp + "," + getSerialAt(c);
            }

            AppState.jobLists.currentJob.serial = new String(temp.substring(1));
        }

        Log.d(tag, "JobAirSerial = " + AppState.jobLists.currentJob.serial);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.service_cleaning_select_ac_recyclerview, container, false);
        appContext = getActivity().getApplicationContext();

        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        backButton = (Button) rootView.findViewById(R.id.btnBack);
        acList = (RecyclerView) rootView.findViewById(R.id.recycACList);

        // access the recyclerview
        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        acList.setLayoutManager(layoutManager);
        // disable nested scrolling
        acList.setNestedScrollingEnabled(false);

        // build a list of type integer
        ArrayList<Integer> cardList = buildCardList();

        // pass this array to the adapter constructor
        adapter = new CleaningCardAdapter(cardList, UnitAirClient.airUnits);
        acList.setAdapter(adapter);

        Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), AppState.fontPath);
        backButton.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        // clean up the selectable ac
        selectedSerials.clear();
        // Every entry into this step starts with nothing selected, dropping choices from an
        // earlier visit.
        selectedUnits.clear();

        // Right after the clear the table is empty, so next starts gray and disabled.
        if (selectedSerials.size() == 0) {
            nextButton.setBackgroundResource(R.drawable.bg_solid_gray);
            nextButton.setEnabled(false);
        } else {
            nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
            nextButton.setEnabled(true);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The serial string goes into the current job first; the price step then starts
                // from a fresh JobItem and an empty price selection.
                saveSelectedSerials();

                // reset the job item selection
                AppState.serviceJob.currentJobItem = AppState.serviceJob.new JobItem();
                AppState.jobLists.selectedPrices.clear();
                CleaningMainFragment.showSelectPriceFragment();
            }
        });

        // back to select fragment
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control back through ServiceMainFragment's static showSelectFragment.
                ServiceMainFragment.showSelectFragment();
            }
        });

        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
