/*
 * Lets the user pick a target humidity step on a seek bar and keeps the bar in step with the
 * device. When the user lifts their finger, the step is turned into a byte as step × 5 + 40 and
 * sent with storeByte. refreshHumidityState does the reverse from
 * settings.modeSettings.getSlot4(), moving the bar to (value − 40) / 5. A release sets skipCount
 * to 6, so the next six refreshes leave the bar alone.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class HumidityControlViewHolder extends RecyclerView.ViewHolder {

    protected static LinearLayout statusLayout;
    protected static SeekBar humidityBar;
    protected static TextView statusText;

    private static Context context;
    /**
     * The step last shown on the bar; written both by the listener and by refreshHumidityState.
     */
    private static int level;
    private static int reservedLevel;

    protected static AirStatus settings;
    protected PollingTimer controller;

    private static String logTag = "ControlMoreHumidity_ViewHolder";
    private static boolean active;

    protected CardView cardView;
    private static int skipCount;

    public HumidityControlViewHolder(View view) {
        super(view);

        context = view.getContext();
        controller = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;
        active = true;

        statusLayout = (LinearLayout) view.findViewById(R.id.layoutHumidityStatus);
        humidityBar = (SeekBar) view.findViewById(R.id.seekHumidity);
        statusText = (TextView) view.findViewById(R.id.txtHumidityStatus);
        cardView = (CardView) view.findViewById(R.id.cardHumidityView);

        humidityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Also fires for setProgress calls from showLevel, not only for user drags, so
                // level follows every change of the bar.
                level = i;
                showLevel(level);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                skipCount = 6;
                // e.g. step 3 sends 3 × 5 + 40 = 55.
                controller.storeByte((byte)(level * 5 + 40));
            }
        });

        // Shows the static level left by earlier holders or refreshes, which is 0 before any.
        showLevel(level);
    }

    private static void showLevel(int level) {
        humidityBar.setProgress(level);
    }

    @SuppressLint("LongLogTag")
    public static void refreshHumidityState() {
        Log.w(logTag, "onUpdate");
        if (active) {
            if (HumidityControlViewHolder.skipCount > 0){
                HumidityControlViewHolder.skipCount--;
            } else {
                showLevel((settings.modeSettings.getSlot4() - 40)/5);
                // Clamps the stored step: a value below 40 gives 0, above 60 gives 4, otherwise
                // (value − 40) / 5, so 52 gives 2.
                level = settings.modeSettings.getSlot4() < 40 ?
                        0 : settings.modeSettings.getSlot4() > 60 ?
                        4 : (settings.modeSettings.getSlot4() - 40)/5;
            }
        }
    }
}
