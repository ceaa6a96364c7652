/*
 * Shows four control cards in a vertical RecyclerView and refreshes them every second. onCreate
 * passes the list of card layout ids to ControlCardAdapter, then calls startRefreshing.
 * startRefreshing schedules a runnable that first runs after 100 ms and re-posts itself every 1000
 * ms, calling static refresh methods on four view-holder classes. onDestroy removes the runnable
 * so the loop ends with the activity.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;

public class HumidityMore_Control extends Activity{
    private String tag = "HumidityMore_Control";
    private Context context;

    private ImageButton exitButton;
    private RecyclerView cardList;
    private Handler handler = new Handler();

    private ControlCardAdapter cardAdapter;
    private Runnable refreshRunnable;

    /**
     * Creates a new runnable on each call; the first run comes 100 ms after posting, and each
     * later run comes about a second after the previous one.
     */
    private void startRefreshing() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The re-post happens before the refresh calls, so each delay counts from the
                // start of the previous run, not its end.
                handler.postDelayed(this, 1000); // re-run after 1 second
                HumidityControlViewHolder.refreshHumidityState();
                GermViewHolder.refreshGermState();
                HealthViewHolder.refreshHealthState();
                HumidityGraphViewHolder.refreshHumidity();
            }
        };

        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Returns four layout ids in a fixed order: humidity, germ, health and graph.
     */
    private ArrayList<Integer> createCardLayouts() {
        ArrayList<Integer> layoutToLoadIdList = new ArrayList<>();
        layoutToLoadIdList.add(R.layout.humidity_control_card_humidity);
        layoutToLoadIdList.add(R.layout.humidity_control_card_germ);
        layoutToLoadIdList.add(R.layout.humidity_control_card_health);
        layoutToLoadIdList.add(R.layout.humidity_control_card_graph);

        return layoutToLoadIdList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.humidity_control_recyclerview);

        context = getApplicationContext();

        exitButton = (ImageButton) findViewById(R.id.btnHumidityExit);
        cardList = (RecyclerView) findViewById(R.id.recyclerList);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayout.VERTICAL);
        cardList.setLayoutManager(llm);
        // Nested scrolling is turned off for the card list.
        cardList.setNestedScrollingEnabled(false);

        ArrayList<Integer> cardLayoutIds = createCardLayouts();
        cardAdapter = new ControlCardAdapter(cardLayoutIds);
        cardList.setAdapter(cardAdapter);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        startRefreshing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable is what stops the loop; otherwise the handler keeps re-posting it
        // after the activity is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
