/*
 * Drives the fan card: the constructor binds the views, reads the unit's current speed from slot 6
 * of the mode settings and wires the buttons, the auto check box and the seek bar to one shared
 * speed value. Each local change goes through send, which redraws the card, writes the speed byte
 * to the unit and mirrors it on the control card. refresh, called from outside, redraws from the
 * unit's reported state, but skips a number of calls after each local change so an older report
 * does not undo the user's choice. Because the views and flags are static, the holder built last
 * is the one every static call updates.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

/**
 * Fan card (layouts control_more_card_fan and control_more_card_fan_ap): speed 0 is auto and 1 to 5
 * are fixed speeds, sent with writeByte. Like the swing card, views and state are static, so
 * updateFan and refresh act on the latest holder.
 */
public class FanViewHolder extends RecyclerView.ViewHolder {
    /**
     * Channel to the current unit (DeviceHolder.filterService); send writes the speed byte through
     * it.
     */
    protected PollingTimer controller;
    protected static AirStatus deviceData;
    private Context context;

    protected Button moreButton;
    protected ImageButton decreaseButton;
    protected ImageButton increaseButton;
    protected static SeekBar seekBar;
    protected static CheckBox autoCheck;
    protected static TextView statusText;
    protected CardView fanCard;

    /**
     * Speed last chosen or reported: 0 is auto and 1 to 5 are fixed speeds. The constructor sets
     * it from slot 6 of the unit's mode settings.
     */
    private static int speed = 0;
    // refresh calls still to skip after a local change
    private static int pendingCount = 0;
    /**
     * Stays false until a holder has been built, so the static updateFan and refresh do nothing
     * before the static views exist.
     */
    private static boolean ready = false;
    // set while the views are being updated, so the seek bar listener ignores the change
    private static boolean updating = false;

    public FanViewHolder(View fanView) {
        super(fanView);
        context = fanView.getContext();
        this.controller = DeviceHolder.filterService;
        deviceData = DeviceHolder.filterService.status;
        ready = true;

        moreButton = (Button) fanView.findViewById(R.id.btnFanMore);
        decreaseButton = (ImageButton) fanView.findViewById(R.id.imgBtnDecrease);
        increaseButton = (ImageButton) fanView.findViewById(R.id.imgBtnIncrease);
        seekBar = (SeekBar) fanView.findViewById(R.id.seekFanSpeed);
        autoCheck = (CheckBox) fanView.findViewById(R.id.chkFanAuto);
        statusText = (TextView) fanView.findViewById(R.id.txtFanStatus);
        fanCard = (CardView) fanView.findViewById(R.id.cardFanView);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMore();
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down and wraps around: 3 gives 2, 1 gives 5, and auto (0) also gives 5.
                speed = speed > 1 ? speed - 1 : 5;
                send();
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up and wraps around: 4 gives 5, 5 gives 1, and auto (0) gives 1.
                speed = speed < 5 ? speed + 1 : 1;
                send();
            }
        });

        autoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box selects auto (0). Unchecking it falls back to the lowest fixed
                // speed, 1.
                speed = autoCheck.isChecked() ? 0 : 1;
                send();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!updating) {
                    pendingCount = 6;
                    // Progress 0 to 4 maps to speeds 1 to 5. During the drag the card is only
                    // redrawn; nothing is written to the unit until onStopTrackingTouch.
                    speed = progress + 1;
                    updateFan(speed);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                pendingCount = 6;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // the speed is sent once, when the drag ends
                send();
            }
        });

        updateFan(deviceData.modeSettings.getSlot6());
        speed = deviceData.modeSettings.getSlot6();
    }

    private void send() {
        // For the next six refresh calls the card keeps the new speed instead of showing the
        // unit's older report.
        pendingCount = 6;
        updateFan(speed);
        controller.writeByte((byte) speed);
        ControlCardViewHolder.updateFan((byte) speed);
    }

    // The purifier's fan card leads to the manual fan page, the air conditioner's to the control page.
    private void openMore() {
        Intent intent;
        if (deviceData.modeSettings.getSlot79() == 6)
            intent = new Intent(context, ControlMore_FanManual.class);
        else
            intent = new Intent(context, ControlMore_Control.class);
        context.startActivity(intent);
    }

    public static void updateFan(int value) {
        // A value outside 1 to 5 is shown as Auto with the check box set, and the seek bar stays
        // where it is. For example, 7 shows Auto, while 3 moves the bar to 2 and shows Hi.
        if (ready) {
            String text = "Auto";
            boolean auto = true;
            switch (value) {
                case 1: auto = false; text = "Low"; break;
                case 2: auto = false; text = "Med"; break;
                case 3: auto = false; text = "Hi"; break;
                case 4: auto = false; text = "Hi-Hi"; break;
                case 5: auto = false; text = "Turbo"; break;
                default: break;
            }
            // The flag brackets setProgress so the seek bar listener, which also fires on changes
            // made in code, does not treat this redraw as a user drag and restart the skip count.
            updating = true;
            if (value > 0 && value <= 5)
                seekBar.setProgress(value - 1);
            updating = false;
            autoCheck.setChecked(auto);
            statusText.setText(text);
        }
    }

    public static void refresh() {
        if (ready) {
            // While changes are pending, each call only counts down. Once the count reaches 0, the
            // next call reloads the speed from slot 6. After send, six calls are skipped and the
            // seventh redraws.
            if (pendingCount > 0) {
                pendingCount--;
            } else {
                updateFan(deviceData.modeSettings.getSlot6());
                speed = deviceData.modeSettings.getSlot6();
            }
        }
    }
}
