/*
 * Drives the control card's three cycle buttons for swing, mode and fan. A click steps the
 * matching static level, redraws the card and sends the level as a byte through the shared
 * DeviceHolder.filterService. It then pushes the level to the matching detail card. Each click
 * also arms a countdown so the next six refresh() calls skip that setting instead of overwriting
 * the clicked value with the status read back. refresh() and the static update methods draw
 * through static view fields, so they do nothing until a holder has been constructed and then draw
 * on the most recently constructed one.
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
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class ControlCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared with refresh(), which reads slots 7, 1 and 6 of its modeSettings for swing, mode and
     * fan.
     */
    protected static AirStatus
            unitStatus;
    protected PollingTimer
            device;
    protected static ImageButton
            swingButton,
            modeButton,
            fanButton;
    protected static TextView
            swingText,
            modeText,
            fanText;
    protected Button
            moreButton;
    protected CardView
            card;
    private Context
            context;
    /**
     * The levels hold the value the next click steps from; the three timers count how many further
     * refresh() calls should leave that setting alone.
     */
    private static int
            fanLevel,
            swingLevel,
            modeLevel,
            swingChangeTimer,
            modeChangeTimer,
            fanChangeTimer;
    private static boolean
            initialized = false;
    /**
     * Either 0 or 2, the result of masking slot 81 with 2; recomputed on every mode click.
     */
    private int
            modeFlag;



    public ControlCardViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        device = DeviceHolder.filterService;

        unitStatus = DeviceHolder.filterService.status;

        initialized = true;

        // // // // // // // // // // ///
        // finds for views // // // ///
        // // // // // // // // // //

        moreButton = itemView.findViewById(R.id.btnControlMore);

        swingButton = itemView.findViewById(R.id.imgBtnSwing);
        modeButton = itemView.findViewById(R.id.imgBtnMode);
        fanButton = itemView.findViewById(R.id.imgBtnFan);

        swingText = itemView.findViewById(R.id.txtSwing);
        modeText = itemView.findViewById(R.id.txtMode);
        fanText = itemView.findViewById(R.id.txtFan);

        card = itemView.findViewById(R.id.cardControlView);

        //-------

        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(myTypeface);


        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openControlMore();
            }
        });

        swingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0 to 5 and back: 4 becomes 5 and 5 becomes 0; a level above 5 read from
                // the unit also wraps to 0.
                if (swingLevel < 5) {
                    swingLevel += 1;
                } else {
                    swingLevel = 0;
                }

                swingChangeTimer = 6; // number of refreshes to skip before reading the value back from the unit

                // The card is redrawn before the byte goes out, so the new level shows at once and
                // the timer keeps refresh() from undoing it.
                updateSwing(swingLevel);

                device.readByte((byte) swingLevel);

                // Keeps the separate swing card showing the same level.
                SwingViewHolder.setLevelViews((byte) swingLevel);
            }
        });

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read at click time, so a change in slot 81 takes effect on the next press.
                modeFlag = unitStatus.modeSettings.getSlot81() & 2;

                // without flag bit 2 the modes 2 and 3 are skipped
                if(modeLevel < 4){
                    modeLevel += 1;

                    // Traced: without the flag the cycle runs 0, 1, 4, 0; with it, 0, 1, 2, 3, 4,
                    // 0.
                    if(modeFlag != 2) {
                        if(modeLevel == 2 || modeLevel == 3) {

                            modeLevel = 4;
                        }
                    }
                } else {
                    // Any level of 4 or more, out-of-range values from the unit included, restarts
                    // at 0.
                    modeLevel = 0;
                }

                modeChangeTimer = 6; // number of refreshes to skip before reading the value back from the unit

                updateMode(modeLevel);

                device.sendByte((byte) modeLevel);

                // Keeps the mode card's icons in step with this card.
                ModeViewHolder2.setModeIcons((byte) modeLevel);
            }
        });

        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same 0 to 5 wrap as swing; the companion fan card is updated after the byte is
                // written.
                if (fanLevel < 5) {
                    fanLevel += 1;
                } else {
                    fanLevel = 0;
                }

                fanChangeTimer = 6; // number of refreshes to skip before reading the value back from the unit

                updateFan(fanLevel);

                device.writeByte((byte) fanLevel);

                FanViewHolder.updateFan((byte) fanLevel);
            }
        });


        // set values; the next click steps from these
        updateSwing(swingLevel = unitStatus.modeSettings.getSlot7());
        // The change timers are static and not reset here, so a countdown started from an earlier
        // holder's click keeps suppressing refresh() for that setting.
        updateMode(modeLevel = unitStatus.modeSettings.getSlot1());
        updateFan(fanLevel = unitStatus.modeSettings.getSlot6());


    }

    // // // // // // // // // // // // // // ///
    // openin menu for new setting // // // // ///
    // // // // // // // // // // // // // //

    private void openControlMore() {

        Intent intent = new Intent(context, ControlMore_Control.class);

        context.startActivity(intent);
    }


    // // // // // // // // // // // // // // ///
    // card updates // // // // // // // // ///
    // // // // // // // // // // // // // //

    public static void updateSwing(int value) {
        // Values outside 0 to 5 fall through to the defaults and show Auto; value 0 also keeps the
        // auto-mode image, since only levels 1 to 5 have swing images.
        if (initialized) {
            String toPrint = "Auto";
            int setImage = R.drawable.ic_card_control_mode_auto_activated;
            if (value == 0) {
                toPrint = "Auto";
            } else if (value == 1) {
                toPrint = "Level 1";
                setImage = R.drawable.ic_card_control_swing_1;
            } else if (value == 2) {
                toPrint = "Level 2";
                setImage = R.drawable.ic_card_control_swing_2;
            } else if (value == 3) {
                toPrint = "Level 3";
                setImage = R.drawable.ic_card_control_swing_3;
            } else if (value == 4) {
                toPrint = "Level 4";
                setImage = R.drawable.ic_card_control_swing_4;
            } else if (value == 5) {
                toPrint = "Level 5";
                setImage = R.drawable.ic_card_control_swing_5;
            }

            swingButton.setImageResource(setImage);
            swingText.setText(toPrint);
        }
    }

    /**
     * Values outside 0 to 4 show Cool with the cool image.
     */
    public static void updateMode(int value) {
        if (initialized) {
            String toPrint = "Cool";
            int setImage = R.drawable.ic_card_control_mode_cool_activated;
            if (value == 0) {
                toPrint = "Cool";
            } else if (value == 1) {
                toPrint = "Dry";
                setImage = R.drawable.ic_card_control_mode_dry_activated;
            } else if (value == 2) {
                toPrint = "Auto";
                setImage = R.drawable.ic_card_control_mode_auto_activated;
            } else if (value == 3) {
                toPrint = "Heat";
                setImage = R.drawable.ic_card_control_mode_heat_activated;
            } else if (value == 4) {
                toPrint = "Fan";
                setImage = R.drawable.ic_card_control_mode_fan_activated;
            }

            modeButton.setImageResource(setImage);
            modeText.setText(toPrint);
        }
    }

    /**
     * Only 0 changes the image, to the auto image; 1 to 5 and any out-of-range value keep the
     * plain fan image, and out-of-range values are labelled Auto.
     */
    public static void updateFan(int value) {
        if (initialized) {
            String toPrint = "Auto";
            int setImage = R.drawable.ic_card_control_fan;
            if (value == 0) {
                toPrint = "Auto";
                setImage = R.drawable.ic_card_control_mode_auto_activated;
            } else if (value == 1) {
                toPrint = "Low";
            } else if (value == 2) {
                toPrint = "Med";
            } else if (value == 3) {
                toPrint = "Hi";
            } else if (value == 4) {
                toPrint = "Hi-Hi";
            } else if (value == 5) {
                toPrint = "Turbo";
            }

            fanButton.setImageResource(setImage);
            fanText.setText(toPrint);
        }
    }


    //data refresh function
    @SuppressLint("LongLogTag")
    public static void refresh() {

        // Each setting is handled on its own: a positive timer is decremented and that setting
        // skipped, otherwise the card is redrawn from status and the level resynced. After a click
        // sets a timer to 6, refresh calls one to six count it down to 0 and the seventh reads the
        // unit again.
        if (initialized) {

            if (swingChangeTimer > 0) {

                swingChangeTimer -= 1;
            } else {

                updateSwing(unitStatus.modeSettings.getSlot7());
                swingLevel = unitStatus.modeSettings.getSlot7();

            }
            if (modeChangeTimer > 0) {

                modeChangeTimer -= 1;
            } else {

                updateMode(unitStatus.modeSettings.getSlot1());
                modeLevel = unitStatus.modeSettings.getSlot1();

            }

            if (fanChangeTimer > 0) {
                fanChangeTimer -= 1;
            } else {

                updateFan(unitStatus.modeSettings.getSlot6());
                fanLevel = unitStatus.modeSettings.getSlot6();
            }
        } else {
            return;
        }
    }


}
