/*
 * Shows the swing card, where the swing is either auto (level 0) or a fixed level from 1 to 5, set
 * by arrow buttons, a seek bar or the auto check box. Each user change redraws the views, passes
 * the level to controller.readByte, tells the control card and sets pendingCount to 6. The next
 * six refreshSwing calls then skip re-reading modeSettings slot 7. As in the mode card, the views
 * and state are static and belong to the most recently built holder. The static methods do nothing
 * until ready is set.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class SwingViewHolder extends RecyclerView.ViewHolder {
    protected PollingTimer controller;
    protected static AirStatus deviceData;
    private Context context;

    protected Button moreButton;
    protected static ImageView swingIcon;
    protected ImageButton decreaseButton;
    protected ImageButton increaseButton;
    /**
     * Static so the static setLevelViews can reach it. A new holder replaces these with its own
     * views.
     */
    protected static SeekBar seekBar;
    protected static CheckBox autoCheck;
    protected static TextView statusText;
    protected CardView swingCard;

    private static int level = 0;   // 0=Auto, 1~5
    private static int pendingCount = 0;
    private static boolean ready = false;
    /**
     * True after the auto check box is clicked. It makes onProgressChanged ignore progress
     * changes, including the one setLevelViews causes through setProgress, until the arrows or a
     * seek bar touch clear it.
     */
    private static boolean manual = false;

    public SwingViewHolder(View swingView) {
        super(swingView);
        context = swingView.getContext();
        this.controller = DeviceHolder.filterService;
        this.deviceData = DeviceHolder.filterService.status;
        ready = true;

        moreButton = (Button) swingView.findViewById(R.id.btnSwingMore);
        swingIcon = (ImageView) swingView.findViewById(R.id.imgSwingIcon);
        decreaseButton = (ImageButton) swingView.findViewById(R.id.imgBtnDecrease);
        increaseButton = (ImageButton) swingView.findViewById(R.id.imgBtnIncrease);
        seekBar = (SeekBar) swingView.findViewById(R.id.seekSwingPos);
        autoCheck = (CheckBox) swingView.findViewById(R.id.chkSwingAuto);
        statusText = (TextView) swingView.findViewById(R.id.txtSwingStatus);
        swingCard = (CardView) swingView.findViewById(R.id.cardSwingView);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openControlMore();
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manual = false;
                // Steps down with wrap-around: 3 becomes 2, 1 becomes 5, and auto (0) also becomes
                // 5.
                if (level > 1)
                    level--;
                else
                    level = 5;
                // Six pending refreshes keep the polled value from overwriting the new level on
                // screen right after the click.
                pendingCount = 6;
                setLevelViews(level);
                controller.readByte((byte) level);
                ControlCardViewHolder.updateSwing((byte) level);
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manual = false;
                // Steps up with wrap-around: 3 becomes 4, 5 becomes 1, and auto (0) becomes 1.
                if (level < 5)
                    level++;
                else
                    level = 1;
                pendingCount = 6;
                setLevelViews(level);
                controller.readByte((byte) level);
                ControlCardViewHolder.updateSwing((byte) level);
            }
        });

        autoCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manual = true;
                // Checking selects auto (0); unchecking picks level 1.
                level = autoCheck.isChecked() ? 0 : 1;
                pendingCount = 6;
                setLevelViews(level);
                controller.readByte((byte) level);
                ControlCardViewHolder.updateSwing((byte) level);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!manual) {
                    pendingCount = 6;
                    // The bar is inverted: progress 0 means level 5 and progress 4 means level 1.
                    level = 5 - progress;
                    setLevelViews(level);
                    ControlCardViewHolder.updateSwing((byte) level);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pendingCount = 6;
                manual = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pendingCount = 6;
                // The level is sent only when the drag ends, not on every progress step.
                controller.readByte((byte) level);
            }
        });

        // Starts from the level in the polled status, slot 7.
        level = deviceData.modeSettings.getSlot7();
        setLevelViews(level);
    }

    private void openControlMore() {
        Intent intent = new Intent(context, ControlMore_Control.class);
        context.startActivity(intent);
    }

    /**
     * Maps a level to an icon, a label and an auto state. Any value outside 1 to 5 is shown as
     * auto with the label Swing.
     */
    public static void setLevelViews(int level) {
        if (ready) {
            String text = "";
            int res = R.drawable.ic_card_control_mode_auto_activated;
            boolean autoMode = true;
            switch (level) {

                case 1:
                    autoMode = false;
                    res = R.drawable.ic_card_control_swing_1;
                    text = "Level 1";
                    break;
                case 2:
                    autoMode = false;
                    res = R.drawable.ic_card_control_swing_2;
                    text = "Level 2";
                    break;
                case 3:
                    autoMode = false;
                    res = R.drawable.ic_card_control_swing_3;
                    text = "Level 3";
                    break;
                case 4:
                    autoMode = false;
                    res = R.drawable.ic_card_control_swing_4;
                    text = "Level 4";
                    break;
                case 5:
                    autoMode = false;
                    res = R.drawable.ic_card_control_swing_5;
                    text = "Level 5";
                    break;
                case 0:
                default:
                    autoMode = true;
                    text = "Swing";
                    break;
            }
            // Auto leaves the seek bar where it was. Levels 1 to 5 move it to 5 minus the level,
            // so level 2 goes to progress 3.
            if (level > 0)
                seekBar.setProgress(5 - level);
            autoCheck.setChecked(autoMode);
            swingIcon.setImageResource(res);
            statusText.setText(text);
        }
    }

    @SuppressLint("LongLogTag")
    public static void refreshSwing() {
        if (ready) {
            if (pendingCount > 0) {
                pendingCount--;
            } else {
                setLevelViews(deviceData.modeSettings.getSlot7());
                level = deviceData.modeSettings.getSlot7();
            }
        }
    }
}
