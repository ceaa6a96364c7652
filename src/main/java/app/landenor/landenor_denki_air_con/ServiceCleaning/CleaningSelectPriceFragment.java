/*
 * Builds the cleaning flow's price step: it lists the AC units chosen on the previous step,
 * rebuilds the shared price summary in AppState from each unit's chosen price, and shows the
 * total. onCreateView finds the views, sets up the list and wires Back and Next to
 * CleaningMainFragment's static navigation methods. onResume rebuilds the list and summary again,
 * so prices chosen in the editor activity show up when the user returns. Next is enabled only when
 * the count of stored selected prices matches the count of listed units.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.PollingTimer;
import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CleaningSelectPriceFragment extends android.support.v4.app.Fragment {
    String TAG = "CleaningSelectPrice_Fragment";
    private Context appContext;

    private TextView priceText;
    private RecyclerView priceList;
    public SelectPriceCardAdapter priceAdapter;
    public ArrayList<PollingTimer> selectedItems = new ArrayList<PollingTimer>();
    /**
     * Static, so each onCreateView points it at the newest view; updateTotal also enables or
     * disables the button through this field.
     */
    public static Button nextButton;
    public static Button backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.service_cleaning_select_price_recyclerview, container, false);

        appContext = getActivity().getApplicationContext();

        priceText = (TextView) rootView.findViewById(R.id.txtPrice);
        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        backButton = (Button) rootView.findViewById(R.id.btnBack);

        priceList = (RecyclerView) rootView.findViewById(R.id.recycPriceList);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(appContext);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        priceList.setLayoutManager(horizontalLayoutManager);
        priceList.setNestedScrollingEnabled(false);
        // loadPriceList ends by calling updateTotal, which writes to priceText and nextButton, so
        // both must be found before this line.
        priceAdapter = new SelectPriceCardAdapter(this.loadPriceList());
        priceList.setAdapter(priceAdapter);

        //Set font.
        Typeface font = Typeface.createFromAsset(appContext.getAssets(), AppState.fontPath);
        backButton.setTypeface(font);
        nextButton.setTypeface(font);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CleaningMainFragment.showTechFragment();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CleaningMainFragment.showSelectAcFragment();
            }
        });

        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.e(TAG, "onPause");

    }

    @Override
    public void onResume(){
        super.onResume();
        // Creating a new adapter re-reads the selected prices, so changes made in the price editor
        // appear here; loadPriceList clears the summary first, so running it again on each resume
        // does not duplicate entries.
        priceAdapter = new SelectPriceCardAdapter(this.loadPriceList());
        priceList.setAdapter(priceAdapter);

        Log.e(TAG, "onResume");
    }


    /**
     * Returns the selected units in the map's iteration order and, as a side effect, replaces the
     * shared price summary with one entry per unit. For index i it walks the values from the start
     * until it reaches the i-th one, so with three units the third pass stops at the last unit.
     */
    private ArrayList<PollingTimer> loadPriceList(){

        ArrayList<PollingTimer> dataSource = new ArrayList<PollingTimer>();
        ArrayList<SettingsStore.PriceSummaryItem> summaryList = AppState.jobLists.priceSummary.items;

        summaryList.clear();

        for(int i = 0; i < CleaningSelectAcFragment.selectedUnits.size(); i++){
            SettingsStore.PriceSummaryItem summaryItem = AppState.jobLists.new PriceSummaryItem();

            Iterator<PollingTimer> iterator = CleaningSelectAcFragment.selectedUnits.values().iterator();
            PollingTimer unit = null;
            int index = 0;
            while (iterator.hasNext()){
                unit = iterator.next();
                if(index == i)break;
                index++;
            }
            dataSource.add(unit);

            // Prices are keyed by unit serial; a unit with no price yet gets a summary entry with
            // only its serial set.
            SettingsStore.PriceItem priceItem = AppState.jobLists.selectedPrices.get(unit.status.identity.serial);
            if(priceItem!=null){
                summaryItem.priceId = new String(priceItem.serviceId);
                summaryItem.price = new String(priceItem.cost);
            }

            summaryItem.serial = new String(unit.status.identity.serial);
            summaryList.add(summaryItem);
        }

        updateTotal();

        return dataSource;
    }

    /**
     * Sums the price strings as integers and shows the result, e.g. "500" and "700" give 1200.
     * With three units but only two stored prices, the counts differ, so Next turns gray and is
     * disabled.
     */
    private void updateTotal(){
        int total = 0;
        ArrayList<SettingsStore.PriceSummaryItem> summaryList = AppState.jobLists.priceSummary.items;
        int itemCount = summaryList.size();

        for(int i = 0; i < itemCount; i++){
            total += Integer.parseInt(summaryList.get(i).price);
        }

        priceText.setText("" + total);

        if(AppState.jobLists.selectedPrices.size() != itemCount){
            nextButton.setBackgroundResource(R.drawable.bg_solid_gray);
            nextButton.setEnabled(false);
        }else{
            nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
            nextButton.setEnabled(true);
        }
    }
}
