/*
 * Shows the air conditioner's mode card, with five mode buttons and a large icon for the current
 * mode. A button press records the mode, redraws the icons, sends the mode byte through the shared
 * polling controller and tells the control card. It then sets a countdown so the next six
 * refreshMode calls skip re-reading the polled status. Views, mode and flags are static, so the
 * static setModeIcons and refreshMode act on the views of the most recently constructed holder.
 * Both do nothing until a holder has been built and has set ready.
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
import android.widget.ImageButton;
import android.widget.ImageView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class ModeViewHolder2 extends RecyclerView.ViewHolder {
    protected PollingTimer controller;
    /**
     * Shared status object from DeviceHolder.filterService. refreshMode reads the current mode
     * from its modeSettings slot 1.
     */
    protected static AirStatus deviceData;
    private Context context;

    protected Button moreButton;
    /**
     * Static so setModeIcons can run without an instance. Each new holder overwrites these with
     * its own views.
     */
    protected static ImageView modeIcon;
    protected static  ImageButton coolButton;
    protected static  ImageButton dryButton;
    protected static  ImageButton fanButton;
    protected static  ImageButton heatButton;
    protected static  ImageButton autoButton;
    protected CardView modeCard;

    /**
     * Mode codes used here: 0 cool, 1 dry, 2 auto, 3 heat, 4 fan.
     */
    private static int mode = 0;

    /**
     * Stays false until the first holder is built, which keeps the static methods from touching
     * the still-null view fields.
     */
    private static boolean ready = false;
    /**
     * Number of refreshMode calls still to skip after a user change. Each button sets it to 6.
     */
    private static int pendingCount = 0;

    public ModeViewHolder2(View modeView) {
        super(modeView);
        context = modeView.getContext();
        this.controller = DeviceHolder.filterService;
        this.deviceData = DeviceHolder.filterService.status;
        ready = true;

        moreButton = (Button)modeView.findViewById(R.id.btnModeMore);
        modeIcon = (ImageView) modeView.findViewById(R.id.imgModeIcon);
        coolButton = (ImageButton)modeView.findViewById(R.id.imgBtnModeCool);
        dryButton = (ImageButton)modeView.findViewById(R.id.imgBtnModeDry);
        fanButton = (ImageButton)modeView.findViewById(R.id.imgBtnModeFan);
        heatButton = (ImageButton)modeView.findViewById(R.id.imgBtnModeHeat);
        autoButton = (ImageButton)modeView.findViewById(R.id.imgBtnModeAuto);

        modeCard = (CardView)modeView.findViewById(R.id.cardModeView);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openControlMore();
            }
        });

        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 0;
                setModeIcons(mode);
                // With 6 pending, the next six refreshMode calls only count down. A polled status
                // that still reports the old mode therefore cannot redraw it right after the
                // press.
                pendingCount = 6;
                controller.sendByte((byte)mode);
                ControlCardViewHolder.updateMode((byte)mode);
            }
        });

        dryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 1;
                setModeIcons(mode);
                pendingCount = 6;
                controller.sendByte((byte)mode);
                ControlCardViewHolder.updateMode((byte)mode);
            }
        });

        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 2;
                setModeIcons(mode);
                pendingCount = 6;
                controller.sendByte((byte)mode);
                ControlCardViewHolder.updateMode((byte)mode);
            }
        });

        heatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 3;
                setModeIcons(mode);
                pendingCount = 6;
                controller.sendByte((byte)mode);
                ControlCardViewHolder.updateMode((byte)mode);
            }
        });

        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = 4;
                setModeIcons(mode);
                pendingCount = 6;
                controller.sendByte((byte)mode);
                ControlCardViewHolder.updateMode((byte)mode);
            }
        });

        // Starts from the mode in the polled status rather than the static mode field, which may
        // hold a value left by an earlier holder.
        setModeIcons(deviceData.modeSettings.getSlot1());
    }

    private void openControlMore() {
        Intent intent = new Intent(context, ControlMore_Control.class);
        context.startActivity(intent);
    }

    /**
     * Starts every button at its inactive image and the large icon at cool, then activates only
     * the button for the given mode. A code outside 0 to 4, such as 7, leaves the large icon on
     * cool and highlights the cool button.
     */
    public static void setModeIcons(int mode) {
        if (ready) {
            int resIcon = R.drawable.ic_card_control_mode_cool_activated;
            int resCool = R.drawable.ic_card_control_mode_cool_inactivated;
            int resDry = R.drawable.ic_card_control_mode_dry_inactivated;
            int resFan = R.drawable.ic_card_control_mode_fan_inactivated;
            int resHeat = R.drawable.ic_card_control_mode_heat_inactivated;
            int resAuto = R.drawable.ic_card_control_mode_auto_inactivated;

            switch (mode) {
                case 0:
                    resIcon = R.drawable.ic_card_control_mode_cool_activated;
                    resCool = R.drawable.ic_card_control_mode_cool_activated;
                    break;
                case 1:
                    resIcon = R.drawable.ic_card_control_mode_dry_activated;
                    resDry = R.drawable.ic_card_control_mode_dry_activated;
                    break;
                case 2:
                    resIcon = R.drawable.ic_card_control_mode_auto_activated;
                    resAuto = R.drawable.ic_card_control_mode_auto_activated;
                    break;
                case 3:
                    resIcon = R.drawable.ic_card_control_mode_heat_activated;
                    resHeat = R.drawable.ic_card_control_mode_heat_activated;
                    break;
                case 4:
                    resIcon = R.drawable.ic_card_control_mode_fan_activated;
                    resFan = R.drawable.ic_card_control_mode_fan_activated;
                    break;
                default:
                    resCool = R.drawable.ic_card_control_mode_cool_activated;
                    break;
            }

            modeIcon.setImageResource(resIcon);
            coolButton.setImageResource(resCool);
            dryButton.setImageResource(resDry);
            fanButton.setImageResource(resFan);
            heatButton.setImageResource(resHeat);
            autoButton.setImageResource(resAuto);
        }
    }

    @SuppressLint("LongLogTag")
    public static void refreshMode() {
        if (ready) {
            if (pendingCount > 0) {
                pendingCount--;
            } else {
                setModeIcons(deviceData.modeSettings.getSlot1());
                mode  = deviceData.modeSettings.getSlot1();
            }
        }
    }
}
