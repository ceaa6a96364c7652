/*
 * Shows an air-quality reading on a card as a coloured thumb on a six-step bar with a labelled
 * figure, and opens a detail screen. The constructor stores views and context in static fields and
 * sets the initialized flag. The static updateAirQuality, called from outside with the raw
 * reading, repaints through those fields. So it needs no holder reference, but it only takes
 * effect once a holder exists. The detail button picks one of two activities from a unit-type slot
 * in the shared DeviceHolder.filterService status.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class AirPurificationViewHolder extends RecyclerView.ViewHolder{

    /**
     * Static so that updateAirQuality, which has no holder reference, can reach the views; each
     * new holder replaces them, so only the most recently constructed card is repainted.
     */
    protected static TextView
            statusText;
    protected TextView
            title;
    protected Button
            moreButton;
    protected CardView
            card;
    protected static SeekBar
            airQualitySeekBar;
    protected PollingTimer
            device;
    private static String
            logTag = "ControlMoreAirPurification_ViewHolder";
    private static boolean
            initialized = false;
    /**
     * Static copy of the latest holder's context, used by the static update to load drawables and
     * by openMoreScreen to start activities.
     */
    private static Context
            context;
    private static int
            qualityLevel;

    public AirPurificationViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        device = DeviceHolder.filterService;

        // Once any holder has been built, updateAirQuality stops ignoring calls; nothing in this
        // class clears the flag again.
        initialized = true;

        // finds
        title = itemView.findViewById(R.id.txtTitle);
        statusText = itemView.findViewById(R.id.txtQualityStatus);
        airQualitySeekBar = itemView.findViewById(R.id.seekAirQuality);
        moreButton = itemView.findViewById(R.id.btnAirpurificationMore);
        card = itemView.findViewById(R.id.cardAirpurificationView);


        //set themes
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(myTypeface);

        // the seek bar only displays the level, touches are consumed
        airQualitySeekBar.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch event, so the user cannot drag the thumb and
                // only setProgress moves it.
                return true;
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreScreen();
            }
        });
    }





    // // // // // // // // //
    // card updates //
    // // // // // // // // //

    @SuppressLint("LongLogTag")
    public static void updateAirQuality(int value) {

        Log.w(logTag, "onUpdate");
        // Integer division by 100 runs first and drops the remainder, then dividing by 10.0 gives
        // one decimal place: 12049 becomes 120 and then 12.0, and 35499 becomes 354 and then 35.4.
        double newValue = value / 100 / 10.0;

        if (initialized) {
            // The bands cover every int input: anything up to 12.0, negatives included, counts as
            // good, and anything above 250.4 as hazardous; each band sets a progress index from 0
            // to 5 and a level from 1 to 6.
            if (newValue <= 12.0) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_good));
                // Only this band sets the thumb offset; the other bands keep whatever offset the
                // bar already has.
                airQualitySeekBar.setThumbOffset(0);
                qualityLevel = 1;
                airQualitySeekBar.setProgress(0);
                statusText.setText("Good Air Quality: " + newValue + " (ug/m3)");
            } else if (newValue > 12.0 && newValue <= 35.4) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_moderate));
                qualityLevel = 2;
                airQualitySeekBar.setProgress(1);
                statusText.setText("Moderate Air Quality: " + newValue + " (ug/m3)");

            } else if (newValue > 35.4 && newValue <= 55.4) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy_sensitive));
                qualityLevel = 3;
                airQualitySeekBar.setProgress(2);
                statusText.setText("Unhealthy For Sensitive Groups: " + newValue + " (ug/m3)");

            } else if (newValue > 55.4 && newValue <= 150.4) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy));
                qualityLevel = 4;
                airQualitySeekBar.setProgress(3);
                statusText.setText("Unhealthy Air Quality: " + newValue + " (ug/m3)");

            } else if (newValue > 150.4 && newValue <= 250.4) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_very_unhealthy));
                qualityLevel = 5;
                airQualitySeekBar.setProgress(4);
                statusText.setText("Very Unhealthy Air Quality: " + newValue + " (ug/m3)");

            } else if (newValue > 250.4) {
                airQualitySeekBar.setThumb(context.getResources().getDrawable(R.drawable.ic_ap_thumb_hazardous));
                qualityLevel = 6;
                airQualitySeekBar.setProgress(5);
                statusText.setText("Hazardous Air Quality: " + newValue + " (ug/m3)");

            }
        }else {
            return;
        }

    }


    // // // // // // // // //
    // menu flow //
    // // // // // // // // //

    private void openMoreScreen() {
        // The unit type is read from the shared status at click time, so the screen follows the
        // latest status; every type other than 6 goes to the AC screen.
        Intent intent;

        // unit type 6 opens the air purifier page
        if (DeviceHolder.filterService.status.modeSettings.getSlot79() == 6) {

            intent = new Intent(context, ControlMore_AirPurification_AP.class);
        } else {

            intent = new Intent(context, ControlMore_AirPurification_AC.class);
        }

        context.startActivity(intent);
    }
}
