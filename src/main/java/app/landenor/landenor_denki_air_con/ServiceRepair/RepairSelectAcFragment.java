/*
 * Shows the repair screen's list of air units to choose from and records the chosen serials on the
 * current job. onCreateView builds a layout list of two header cards plus one card per unit and
 * hands it to RepairAcAdapter. It then clears the static selectedSerials table and disables the
 * next button. View holders add and remove serials through addSerial and removeSerial and toggle
 * the static nextButton. Pressing next calls saveSerials, which writes the selection into
 * AppState.jobLists.currentJob.serial, then moves on through RepairNavigator.showNextStep; back
 * returns through ServiceMainFragment.showSelectFragment.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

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
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.service.ServiceMainFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class RepairSelectAcFragment extends Fragment {

    String tag = "RepairSelectAC_Fragment";
    private RecyclerView acList;
    private Context context;
    public static Button nextButton;
    public static Button backButton;
    /**
     * Keyed and valued by serial, so selecting the same serial twice keeps a single entry;
     * RepairAcViewHolder writes to it through addSerial and removeSerial.
     */
    public static Hashtable<String,String> selectedSerials = new Hashtable<String,String>();
    public RepairAcAdapter adapter;


    // Returns the serial at the given index; past the end, the last one is returned.
    public static String getSerialAt(int index) {
        // Walks the values in the Hashtable's iteration order, which need not match the order in
        // which cards were selected; an empty table returns null.
        Iterator<String> iterator = selectedSerials.values().iterator();
        String serialName = null;
        int i = 0;
        while (iterator.hasNext()) {
            serialName = iterator.next();
            if (i == index) {
                break;
            }
            i++;
        }
        return serialName;
    }

    public static void addSerial(String serial){
        // Null or empty serials are ignored, and the same guard applies on removal.
        if(serial != null && !serial.equals("")) selectedSerials.put(serial, serial);
    }

    public static void removeSerial(String serial){
        if(serial != null && !serial.equals("")) selectedSerials.remove(serial);

    }

    public void saveSerials(){
        // With no selection, neither branch runs and the job's serial keeps its previous value.
        if(selectedSerials.size() == 1) {
            String newString = new String(getSerialAt(0));
            AppState.jobLists.currentJob.serial = newString;
        } else if(selectedSerials.size() > 1){
            String jobAirLog = "";
            // Builds a string with a leading comma, e.g. serials A and B give ",A,B", which
            // substring(1) turns into "A,B".
            for (int i = 0; i < selectedSerials.size(); i++) {
                jobAirLog = jobAirLog + "," + getSerialAt(i);
            }
            String newString = new String(jobAirLog.substring(1));
            AppState.jobLists.currentJob.serial = newString;
        }
        Log.d(tag,"JobAirSerial = "+ AppState.jobLists.currentJob.serial);
    }

    private ArrayList<Integer> buildCardList() {
        ArrayList<Integer> itemLayout = new ArrayList<>();
        Log.d(tag, "UnitAirClient.airControlList.size() = " + UnitAirClient.airUnits.size());
        // Two header layouts come first so that list position n maps to airUnits entry n - 2; e.g.
        // three units give five entries.
        itemLayout.add(R.layout.service_cleaning_card_tech_online);
        itemLayout.add(R.layout.service_repair_card_select_ac);
        for(int i = 0; i < UnitAirClient.airUnits.size(); i++) {
            itemLayout.add(R.layout.service_repair_card_select_ac);
        }
        return itemLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.service_cleaning_select_ac_recyclerview, container, false);
        context =getActivity().getApplicationContext();

        nextButton = (Button) v.findViewById(R.id.btnNext);
        backButton = (Button) v.findViewById(R.id.btnBack);
        acList = (RecyclerView)v.findViewById(R.id.recycACList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        acList.setLayoutManager(layoutManager);
        acList.setNestedScrollingEnabled(false);

        ArrayList<Integer> layoutList = buildCardList();

        adapter = new RepairAcAdapter(layoutList,UnitAirClient.airUnits);
        acList.setAdapter(adapter);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);

        backButton.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        // Selections are cleared each time the view is created, so the table is empty afterwards
        // and the else branch below is not reached here; the next button starts gray and disabled.
        selectedSerials.clear();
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
                    // Serials are saved before navigating so that the next step finds them on the
                    // current job.
                    saveSerials();
                    RepairNavigator.showNextStep();
                }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceMainFragment.showSelectFragment();
            }
        });
        // With no container the fragment returns no view, although the buttons and list were
        // already set up.
        if (container == null) {
            return null;
        }
        return v;
    }

    /**
     * These lifecycle overrides only call the superclass, so the static selection table and the
     * button references are not reset by them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
