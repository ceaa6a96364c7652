/*
 * Shows a device's air-quality reading and lets the user toggle the APS, turbo APS, ozone and UFT
 * options. startPolling runs a Handler task every second that, unless device.commandPending is
 * set, calls updateAirQuality to place the reading in one of six bands and refreshState to repaint
 * the buttons from slot 8, pick which controls are shown and update the ozone step panel. Click
 * handlers flip the shared apsOn and turboOn flags, repaint at once and pass the new state to the
 * PollingTimer, and the next poll repaints from the device values. onCreate must find every view
 * before its first refreshState call, and onDestroy removes the polling task.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class ControlMore_AirPurification_AC extends Activity {
    private TextView qualityText;
    private ImageButton exitButton;
    private SeekBar qualitySeek;
    private Button apsButton;
    private Button turboApsButton;
    private String logTag = "ControlMore_AirPurification_AC";
    private AirStatus device;
    private PollingTimer appState;
    private boolean apsOn = false;
    private boolean turboOn = false;
    /**
     * Built with the no-argument constructor on the thread that creates the Activity, the main
     * thread, so its posted tasks run where the views may be changed.
     */
    private Handler handler = new Handler();
    private Runnable updateTask;
    private CheckBox uftEnableCheck;
    private LinearLayout ultrafineLayout;
    private LinearLayout ozoneLayout;
    private TextView stepText;
    private TextView stepInfoText;
    private TextView timeLeftText;
    private ImageView stepIcon;
    private ImageView ozoneIcon;
    private CheckBox ozoneCheck;
    /**
     * Last copy of slot 8; only its low two bits choose the button state.
     */
    private int airMode;
    private int qualityLevel = 0;
    private LinearLayout defaultLayout;
    private LinearLayout extremeOzoneLayout;

    /**
     * The task posts its next run before doing any work, so it keeps ticking once a second even on
     * ticks skipped while a command is pending. The first run comes 100 ms after the start.
     */
    private void startPolling() {
        updateTask = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);

                if(device != null && !device.commandPending) {
                    updateAirQuality();
                    refreshState();
                }
            }
        };

        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 100);
    }

    /**
     * timeLeft is in seconds, so 425 shows "07 : 05". The step panel appears only while turbo is
     * on and slot 79 is 14. The thresholds are strict: 301 is step 1, 300 down to 61 is step 2,
     * and 60 or less is step 3.
     */
    private void showStep(boolean turbo, int timeLeft) {
        int mins = timeLeft / 60;
        int secs = timeLeft % 60;

        if(turbo && device.modeSettings.getSlot79() == 14) {
            defaultLayout.setVisibility(View.INVISIBLE);
            extremeOzoneLayout.setVisibility(View.VISIBLE);

            timeLeftText.setText("Time left : " + String.format("%02d : %02d", mins, secs));

            if (timeLeft > 300) {
                stepText.setText("Step 1 of 3");
                stepInfoText.setText("Intensive Air Purification");
                stepIcon.setImageResource(R.drawable.ic_extreme_step_1);
            } else if (timeLeft > 60) {
                stepText.setText("Step 2 of 3");
                stepInfoText.setText("Clean Filter");
                stepIcon.setImageResource(R.drawable.ic_extreme_step_2);
            } else {
                stepText.setText("Step 3 of 3");
                stepInfoText.setText("Dissolve Residual Ozone");
                stepIcon.setImageResource(R.drawable.ic_extreme_step_3);
            }
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            extremeOzoneLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each view is changed only when its current state differs, so the one-second polls do not
     * keep resetting it. Ultrafine controls show when slot 79 is 10 or more. If bit 0 of slot 81
     * is set, only the APS button is offered; otherwise APS is hidden and slot 79 chooses between
     * the ozone controls (14) and turbo APS (any other value).
     */
    private void updateOzoneVisibility() {

        if(device.modeSettings.getSlot79() >= 10) {
            ultrafineLayout.setVisibility(View.VISIBLE);
        } else {
            ultrafineLayout.setVisibility(View.GONE);
        }

        if((device.modeSettings.getSlot81() & 1) == 1) {
            // Only the regular APS button is offered.
            if(!apsButton.isEnabled()) {
                apsButton.setEnabled(true);
                apsButton.setVisibility(View.VISIBLE);
            }

            if(turboApsButton.isEnabled()) {
                turboApsButton.setEnabled(false);
                turboApsButton.setVisibility(View.GONE);
            }

            if(ozoneLayout.getVisibility() != View.GONE) {
                ozoneLayout.setVisibility(View.GONE);
            }
        }
        else {
            if(apsButton.isEnabled()) {
                apsButton.setEnabled(false);
                apsButton.setVisibility(View.GONE);
            }

            if(device.modeSettings.getSlot79() == 14) {
                // Device supports extreme ozone mode, show the ozone controls instead of turbo APS.
                if(turboApsButton.getVisibility() != View.GONE) {
                    turboApsButton.setVisibility(View.GONE);
                }

                if(ozoneLayout.getVisibility() != View.VISIBLE) {
                    ozoneLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Show the turbo APS button, hide the ozone controls.
                if(!turboApsButton.isEnabled()) {
                    turboApsButton.setEnabled(true);
                    turboApsButton.setVisibility(View.VISIBLE);
                }

                if(ozoneLayout.getVisibility() != View.GONE) {
                    ozoneLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The suppression is needed because logTag is 30 characters, longer than lint allows for a log
     * tag.
     */
    @SuppressLint("LongLogTag")
    private void updateAirQuality() {

        Log.w(logTag, "onUpdate");

        // The reading is two unsigned 16-bit words, word 84 as the low half and word 86 as the
        // high half, joined into one 32-bit value.
        int pm25mod = 0xFFFF & device.modeSettings.getWord84();
        int pm25res = 0xFFFF & device.modeSettings.getWord86();
        long pm25value = pm25mod | ((long) pm25res << 16);

        // Only the low 20 bits are kept, then integer division by 100 drops two digits before
        // dividing by 10.0, leaving one decimal: 12345 becomes 123 and then 12.3, a moderate
        // reading. The largest value, 1048575, gives 1048.5.
        double m = (0xFFFFF & pm25value) / 100 / 10.0;

        // The bands are contiguous and the value is never negative, so exactly one branch runs;
        // each sets a thumb drawable, a level from 1 to 6 and a progress from 0 to 5. Only the
        // first band resets the thumb offset.
        if(m <= 12) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_good));
            qualitySeek.setThumbOffset(0);
            qualityLevel = 1;
            qualitySeek.setProgress(0);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Good Air Quality: " + m + " (ug/m3)");
        }
        else if(m > 12 && m <= 35.4) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_moderate));
            qualityLevel = 2;
            qualitySeek.setProgress(1);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Moderate Air Quality: " + m + " (ug/m3)");
        }
        else if(m > 35.4 && m <= 55.4) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy_sensitive));
            qualityLevel = 3;
            qualitySeek.setProgress(2);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Unhealthy For Sensitive Groups: " + m + " (ug/m3)");
        }
        else if(m > 55.4 && m <= 150.4) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy));
            qualityLevel = 4;
            qualitySeek.setProgress(3);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Unhealthy Air Quality: " + m + " (ug/m3)");
        }
        else if(m > 150.4 && m <= 250.4) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_very_unhealthy));
            qualityLevel = 5;
            qualitySeek.setProgress(4);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Very Unhealthy Air Quality: " + m  + " (ug/m3)");
        }
        else if(m > 250.4) {
            qualitySeek.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_hazardous));
            qualityLevel = 6;
            qualitySeek.setProgress(5);
            qualityText.setVisibility(View.VISIBLE);
            qualityText.setText("Hazardous Air Quality: " + m  + " (ug/m3)");
        }

    }

    @SuppressLint("LongLogTag")
    private void refreshState() {

        airMode = device.modeSettings.getSlot8();

        updateOzoneVisibility();

        // Low two bits of slot 8: 0 means both off, 1 means APS only, 2 or 3 means both on; the
        // three branches cover all four values.
        if((airMode & 3) == 0) {
            apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
            turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_inactivated);
            apsOn = false;
            turboOn = false;
        }
        else if((airMode & 3) == 1) {
            apsButton.setBackgroundResource(R.drawable.ic_btn_aps_activated);
            turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_inactivated);
            apsOn = true;
            turboOn = false;
        }
        else if((airMode & 3) == 3 || (airMode & 3) == 2) {
            apsButton.setBackgroundResource(R.drawable.ic_btn_aps_activated);
            turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_activated);
            apsOn = true;
            turboOn = true;
        }

        // The ozone box, step panel and UFT box are set here from the device state, so a click's
        // local change is overwritten on the next tick if the device reports otherwise.
        ozoneCheck.setChecked(turboOn);

        // Word 18 is read unsigned as the seconds left for showStep.
        showStep(turboOn, device.modeSettings.getWord18() & 0xFFFF);

        Log.e(logTag, "UFTEnable Status = " + appState.isActive());

        uftEnableCheck.setChecked(appState.isActive());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_ac_airpurification_2);

        appState = DeviceHolder.filterService;
        device = appState.status;

        qualityText = (TextView) findViewById(R.id.txtQualityStatus);
        qualitySeek = (SeekBar) findViewById(R.id.seekAirQuality);
        exitButton = (ImageButton) findViewById(R.id.btnAirPurificationExit);
        apsButton = (Button) findViewById(R.id.btnAPS);
        turboApsButton = (Button) findViewById(R.id.btnTuboAPS);
        uftEnableCheck = (CheckBox) findViewById(R.id.chkUFTEnable);
        ultrafineLayout = (LinearLayout) findViewById(R.id.layoutUltrafine);
        ozoneLayout = (LinearLayout) findViewById(R.id.layoutBtnOzone);
        stepText = (TextView) findViewById(R.id.txtStep);
        stepInfoText = (TextView) findViewById(R.id.txtStepInfo);
        timeLeftText = (TextView) findViewById(R.id.txtTimeLeft);
        stepIcon = (ImageView) findViewById(R.id.imgViewStepIcon);
        ozoneIcon = (ImageView) findViewById(R.id.imgViewOzone);
        ozoneCheck = (CheckBox) findViewById(R.id.chkOzone);
        defaultLayout = (LinearLayout) findViewById(R.id.layoutDefault);
        extremeOzoneLayout = (LinearLayout) findViewById(R.id.layoutExtremeOzone);

        // First paint from the current device state, before listeners and polling start; every
        // view above must already be found.
        refreshState();

        // The seek bar only displays the air quality level.
        qualitySeek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch ( View v, MotionEvent event){
                // Returning true consumes every touch, so the thumb cannot be dragged.
                return true;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // APS toggles on its own state and always turns turbo off; the new APS state goes
                // to sendFlag.
                if (apsOn) {
                    apsOn = false;
                    turboOn = false;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
                } else {
                    apsOn = true;
                    turboOn = false;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_activated);
                }
                turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_inactivated);

                appState.sendFlag(apsOn);
            }
        });

        turboApsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turbo toggles both flags together and sends the turbo state through receiveFlag.
                // While turbo is on, the APS button is drawn inactive here, whereas refreshState
                // draws both as active on the next poll.
                if(turboOn) {
                    apsOn = false;
                    turboOn = false;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
                    turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_inactivated);
                }
                else {
                    apsOn = true;
                    turboOn = true;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
                    turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_activated);
                }

                ozoneCheck.setChecked(turboOn);

                appState.receiveFlag(turboOn);
            }
        });

        uftEnableCheck.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                // The box's new checked state goes to storeFlag; each poll then sets the box from
                // appState.isActive().
                if(uftEnableCheck.isChecked()) {
                    appState.storeFlag(true);
                }
                else {
                    appState.storeFlag(false);
                }
            }
        });

        ozoneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isChecked already holds the new state when onClick runs, so unchecking turns
                // both modes off and checking turns both on, as the turbo button does.
                if(!ozoneCheck.isChecked()) {
                    apsOn = false;
                    turboOn = false;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
                    turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_inactivated);
                }
                else {
                    apsOn = true;
                    turboOn = true;
                    apsButton.setBackgroundResource(R.drawable.ic_btn_aps_inactivated);
                    turboApsButton.setBackgroundResource(R.drawable.ic_btn_turbo_aps_activated);
                }

                appState.receiveFlag(turboOn);

                // Shows the step panel at once with 420 seconds, "07 : 00" and step 1, until the
                // next poll supplies word 18.
                showStep(turboOn, 7 * 60);
            }
        });

        // Started last, so the first tick runs only after every listener is set.
        startPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the self-rescheduling task would keep running after the Activity is
        // destroyed.
        handler.removeCallbacks(updateTask);
    }

    /**
     * These overrides only call the superclass, so polling keeps running while the screen is
     * paused or stopped; only onDestroy removes it.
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
