/*
 * Displays the current humidity as a read-only card. refreshHumidity reads
 * settings.modeSettings.getSlot5(), writes it as text with a percent sign and moves both seek bars
 * to it. Both bars consume every touch, so the user cannot drag them. The views are static, so the
 * refresh updates the most recently constructed card and does nothing before one exists.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class HumidityGraphViewHolder extends RecyclerView.ViewHolder {

    protected static SeekBar humiNowBar;
    protected static SeekBar humidityBar;
    protected static TextView humidityText;

    private static Context context;

    protected static AirStatus settings;
    protected PollingTimer controller;
    private static String logTag = "ControlMoreHumidity_ViewHolder";
    private static boolean active;

    protected CardView cardView;

    private static int skipCount;

    public HumidityGraphViewHolder(View view) {
        super(view);

        context = view.getContext();
        controller = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;
        active = true;

        humidityText = (TextView) view.findViewById(R.id.txtHumidity);
        humiNowBar = (SeekBar) view.findViewById(R.id.seekHumiNow);
        humidityBar = (SeekBar) view.findViewById(R.id.seekHumidity);
        cardView = (CardView) view.findViewById(R.id.cardGraphView);

        // Returning true consumes the touch before the SeekBar handles it, so the bar moves only
        // through showHumidity.
        humiNowBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        humidityBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private static void showHumidity(int humidity) {
        humidityText.setText(humidity + " %");
        // e.g. 48 shows "48 %" and sets both bars to progress 48.
        humiNowBar.setProgress(humidity);
        humidityBar.setProgress(humidity);
    }

    @SuppressLint("LongLogTag")
    public static void refreshHumidity() {
        Log.w(logTag, "onUpdate");
        // There is no skip counter here, so every refresh after construction updates the card.
        if (active) {
            showHumidity(settings.modeSettings.getSlot5());
        }
    }
}
