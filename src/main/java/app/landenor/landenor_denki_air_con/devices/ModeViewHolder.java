/*
 * Shows the operating mode card and sends mode changes to the device. applyMode maps a mode number
 * onto the boxes: 0 clears sleep, silent and auto, 1 checks only auto, 2 checks only sleep, and
 * any other value clears them like 0. Clicks send the new mode with sendByte, or call setLocked
 * for the powerful box, and set skipCount to 6. refreshModeState reapplies getSlot1() from the
 * settings once that count has run down. The powerful box is not part of the mode number and
 * follows controller.isOnline() whenever applyMode runs.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class ModeViewHolder extends RecyclerView.ViewHolder {
    protected RadioGroup modeGroup;
    protected static CheckBox sleepBox;
    protected static CheckBox silentBox;
    protected static CheckBox autoBox;
    protected static CheckBox powerfulBox;

    protected static PollingTimer controller;
    protected static AirStatus settings;
    private Context context;
    private static int mode;
    private static int skipCount;

    protected CardView cardView;

    private static boolean powerful;

    private static boolean active;

    public ModeViewHolder(View view) {
        super(view);

        context = view.getContext();
        controller = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;
        active = true;

        modeGroup = (RadioGroup) view.findViewById(R.id.radioGroupMode);
        sleepBox = (CheckBox) view.findViewById(R.id.rbtnSleep);
        silentBox = (CheckBox) view.findViewById(R.id.rbtnSilent);
        autoBox = (CheckBox) view.findViewById(R.id.rbtnAuto);
        powerfulBox = (CheckBox) view.findViewById(R.id.rbtnPowerful);

        cardView = (CardView) view.findViewById(R.id.cardSleepView);

        // Shows the device's current mode as soon as the card is built; the static boxes above
        // must be assigned before this call.
        applyMode(settings.modeSettings.getSlot1());

        sleepBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking sleep selects mode 2; unchecking it returns to mode 0.
                mode = sleepBox.isChecked() ? 2 : 0;
                skipCount = 6;
                applyMode(mode);;
                controller.sendByte((byte) mode);;
            }
        });
        silentBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always selects mode 1, which applyMode shows with auto checked and silent
                // cleared.
                mode = 1;
                skipCount = 6;
                applyMode(mode);
                controller.sendByte((byte) mode);;
            }
        });
        autoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking auto selects mode 1; unchecking it sends 0.
                mode = autoBox.isChecked() ? 1 : 0;
                skipCount = 6;
                applyMode(mode);
                controller.sendByte((byte) mode);;
            }
        });
        powerfulBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not change the mode number or call applyMode; the next applyMode sets this
                // box from isOnline again.
                powerful = powerfulBox.isChecked() ? true : false;
                skipCount = 6;
                controller.setLocked(powerful);
            }
        });
    }

    private static void applyMode(int mode) {
        switch (mode) {
            case 0: {
                sleepBox.setChecked(false);
                silentBox.setChecked(false);
                autoBox.setChecked(false);
                break;
            }
            case 1: {
                sleepBox.setChecked(false);
                silentBox.setChecked(false);
                autoBox.setChecked(true);
                break;
            }
            case 2: {
                sleepBox.setChecked(true);
                silentBox.setChecked(false);
                autoBox.setChecked(false);
                break;
            }
            default: {
                sleepBox.setChecked(false);
                silentBox.setChecked(false);
                autoBox.setChecked(false);
                break;
            }
        }

        // Runs after every case, including default, so each sleep, silent or auto click and each
        // refresh resets the powerful box from isOnline.
        if (ModeViewHolder.controller.isOnline()) {
            powerfulBox.setChecked(true);
            powerful = true;
        } else {
            powerfulBox.setChecked(false);
            powerful = false;
        }
    }

    @SuppressLint("LongLogTag")
    public static void refreshModeState() {
        if (active) {
            if (skipCount > 0){
                skipCount--;
            } else {
                // applyMode uses only its argument, so updating mode after it does not change what
                // is shown.
                applyMode(settings.modeSettings.getSlot1());
                mode = settings.modeSettings.getSlot1();
            }
        }
    }
}
