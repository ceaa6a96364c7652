/*
 * Mirrors the germ card for three health boxes. A click clears every germ box, forms a 3-bit index
 * from the health boxes and sends the matching levelValues entry through storeByte. It then passes
 * the clicked box's state to its own controller setter. refreshHealthState copies hasError,
 * hasWarning and hasPower back into the boxes, unless a click within the last six refreshes set
 * skipCount. Boxes, controller and counters are static, so all instances and the static refresh
 * share the most recently constructed card.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class HealthViewHolder extends RecyclerView.ViewHolder {

    /**
     * A 3-bit mask reaches at most 7, so only these eight entries are read; e.g. only respiratory
     * checked gives index 1 and sends 60.
     */
    protected int[] levelValues = new int[] {
            50, 60, 50, 50,
            50, 50, 50, 50
    };

    /**
     * Public static so that GermViewHolder can uncheck them when a germ box is clicked.
     */
    public static CheckBox allergicBox;
    public static CheckBox asthmaBox;
    public static CheckBox respiBox;

    private Context context;

    protected static PollingTimer controller;
    protected static AirStatus settings;
    private static boolean active;

    protected CardView cardView;

    private static int selectedIndex;
    /**
     * Set to 6 by each click; refreshHealthState counts it down and leaves the boxes alone until
     * it reaches zero.
     */
    private static int skipCount;

    public HealthViewHolder(View view) {
        super(view);

        context = view.getContext();
        controller = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;
        active = true;

        allergicBox = (CheckBox) view.findViewById(R.id.chkAllergic);
        asthmaBox = (CheckBox) view.findViewById(R.id.chkAsthma);
        respiBox = (CheckBox) view.findViewById(R.id.chkRespi);

        cardView = (CardView) view.findViewById(R.id.cardHealthView);

        allergicBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set first so that the next six refreshes do not revert this box; the other two
                // listeners use the same order.
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.setConnected(allergicBox.isChecked() ? true : false);
            }
        });
        asthmaBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.setBusy(asthmaBox.isChecked() ? true : false);
            }
        });
        respiBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.setOpen(respiBox.isChecked() ? true : false);
            }
        });
    }

    /**
     * Clears the germ boxes and builds a 3-bit mask from the health boxes
     * (allergic = 4, asthma = 2, respiratory = 1), used as index into levelValues.
     */
    @SuppressLint("LongLogTag")
    private int buildCheckMask() {

        // Requires a GermViewHolder to have been constructed, since its static boxes are used
        // here.
        GermViewHolder.mitesBox.setChecked(false);
        GermViewHolder.fungiBox.setChecked(false);
        GermViewHolder.bacteriaBox.setChecked(false);
        GermViewHolder.virusesBox.setChecked(false);

        int switches = 0x00;

        if (allergicBox.isChecked()) {
            switches |= 4;
        } else if (allergicBox.isChecked()) {
            switches &= 0b1111 ^ 4;
        }

        if (asthmaBox.isChecked()) {
            switches |= 2;
        } else if (!asthmaBox.isChecked()) {
            switches &= 0b1111 ^ 2;
        }

        if (respiBox.isChecked()) {
            switches |= 1;
        } else if (!respiBox.isChecked()) {
            switches &= 0b1111 ^ 1;
        }

        return switches;
    }

    @SuppressLint("LongLogTag")
    public static void refreshHealthState() {
        // Does nothing until a holder has been constructed.
        if (active) {
            if (skipCount > 0) {
                skipCount--;
            } else {
                allergicBox.setChecked(controller.hasError());
                asthmaBox.setChecked(controller.hasWarning());
                respiBox.setChecked(controller.hasPower());
            }
        }
    }
}
