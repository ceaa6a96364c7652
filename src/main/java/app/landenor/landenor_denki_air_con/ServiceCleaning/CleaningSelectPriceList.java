/*
 * Shows, as a separate activity, the service price options for one unit. onCreate reads the BTU
 * and serial from the launching intent, sets up a vertical RecyclerView, and asks ServiceApiClient
 * for the service list for that BTU. On success the items go into a PriceListAdapter together with
 * the serial; on failure a toast is shown and the list stays empty. The exit button and the back
 * key both close the screen with the same slide.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import app.landenor.libs.SettingsStore.PriceItem;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.util.ArrayList;
import java.util.List;

public class CleaningSelectPriceList extends Activity {
    private String btu, serial;
    private Context appContext;
    private ServiceApiClient helper;
    private ImageButton exitButton;
    private RecyclerView priceList;
    public PriceListAdapter priceAdapter;

    private void exitScreen() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Routes the back key through exitScreen, so the closing animation matches the exit button.
     */
    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_cleaning_select_price_list);
        appContext = getApplicationContext();
        helper = new ServiceApiClient();

        //  get the data passed from previous screen
        Bundle extras = getIntent().getExtras();
        // Without extras, btu and serial both stay null and the request is sent with a null BTU.
        if (extras != null) {
            btu = extras.getString("EXTRA_BTU");
            serial = extras.getString("EXTRA_SERIAL");
        }

        exitButton = (ImageButton) findViewById(R.id.imBtnExit);
        priceList = (RecyclerView) findViewById(R.id.recycPriceList);

        // The layout manager is attached before the request, so an adapter set in the callback can
        // lay out at once.
        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        priceList.setLayoutManager(layoutManager);
        // disable nested scrolling
        priceList.setNestedScrollingEnabled(false);

        // set onclick listener
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });

        // request a list of service items based on the selected BTU
        helper.requestServiceList(btu, new ServiceApiClient.ServiceListCallback() {
            @Override
            public void onSuccess(List<PriceItem> response) {
                // populate list
                ArrayList<PriceItem> priceItems = new ArrayList<>();
                // The response is copied into a new list, and PriceListAdapter copies it again
                // into its own list.
                priceItems.addAll(response);

                // pass the list to the adapter
                priceAdapter = new PriceListAdapter(serial, priceItems);

                // give the adapter to the list
                priceList.setAdapter(priceAdapter);
            }

            // On error no adapter is set, so the list stays empty and a short message is shown to
            // the user.
            @Override
            public void onError(String code, String message) {
                Toast.makeText(appContext, "Could not load service list: " + message,
                        Toast.LENGTH_LONG).show();
            }
        });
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
