/*
 * Drives the germ card's four check boxes through the shared controller taken from
 * DeviceHolder.filterService. A click clears the health card's boxes and turns the four germ boxes
 * into an index. It sends the levelValues entry at that index with storeByte, then reports the
 * clicked box through its own controller call. refreshGermState, called from outside, copies four
 * controller flags back into the boxes. After any click it skips six refreshes, so for those six
 * calls the boxes stay as the user set them.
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

public class GermViewHolder extends RecyclerView.ViewHolder {

    /**
     * Indexed by the 4-bit mask from buildCheckMask, so it holds 16 entries; e.g. mites and
     * bacteria checked gives 8 | 2 = 10, and entry 10 sends 40.
     */
    protected int[] levelValues = new int[] {
            50, 60, 45, 55,
            50, 55, 50, 55,
            40, 50, 40, 50,
            45, 50, 40, 50
    };

    /**
     * Static, so these are the boxes of the most recently constructed holder; HealthViewHolder
     * clears them and refreshGermState updates them.
     */
    public static CheckBox mitesBox;
    public static CheckBox fungiBox;
    public static CheckBox bacteriaBox;
    public static CheckBox virusesBox;

    private Context context;

    protected static PollingTimer controller;
    protected static AirStatus settings;
    /**
     * Set by the constructor; until a holder exists refreshGermState does nothing, since the
     * static boxes would still be null.
     */
    private static boolean active;

    protected CardView cardView;

    private static int selectedIndex;
    /**
     * Set to 6 by each click and counted down by refreshGermState; while it is above zero the
     * boxes are not overwritten from the controller.
     */
    private static int skipCount;

    public GermViewHolder(View view) {
        super(view);

        context = view.getContext();
        // Controller and settings are static, so every germ holder and the static refresh share
        // the filter service current at the last construction.
        controller = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;
        active = true;

        mitesBox = (CheckBox) view.findViewById(R.id.chkMites);
        fungiBox = (CheckBox) view.findViewById(R.id.chkFungi);
        bacteriaBox = (CheckBox) view.findViewById(R.id.chkBacteria);
        virusesBox = (CheckBox) view.findViewById(R.id.chkViruses);

        cardView = (CardView) view.findViewById(R.id.cardGermView);

        mitesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before anything is sent, so the next six refreshes cannot undo this click;
                // the other three listeners follow the same order.
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.writeFlag(mitesBox.isChecked() ? true : false);
            }
        });
        fungiBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.setActive(fungiBox.isChecked() ? true : false);
            }
        });
        bacteriaBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.setMuted(bacteriaBox.isChecked() ? true : false);
            }
        });
        virusesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipCount = 6;
                selectedIndex = buildCheckMask();
                controller.storeByte((byte) levelValues[selectedIndex]);
                controller.readFlag(virusesBox.isChecked() ? true : false);
            }
        });
    }

    /**
     * Clears the health boxes and builds a 4-bit mask from the germ boxes
     * (mites = 8, fungi = 4, bacteria = 2, viruses = 1), used as index into levelValues.
     */
    @SuppressLint("LongLogTag")
    private int buildCheckMask() {

        // Germ and health selections exclude each other. Any germ click unchecks all health boxes,
        // which requires a HealthViewHolder to have been constructed first.
        HealthViewHolder.allergicBox.setChecked(false);
        HealthViewHolder.asthmaBox.setChecked(false);
        HealthViewHolder.respiBox.setChecked(false);

        int switches = 0x00;

        if (mitesBox.isChecked()) {
            switches |= 8;
        } else if (mitesBox.isChecked()) {
            switches &= 0b1111 ^ 8;
        }

        if (fungiBox.isChecked()) {
            switches |= 4;
        } else if (!fungiBox.isChecked()) {
            switches &= 0b1111 ^ 4;
        }

        if (bacteriaBox.isChecked()) {
            switches |= 2;
        } else if (!bacteriaBox.isChecked()) {
            switches &= 0b1111 ^ 2;
        }

        if (virusesBox.isChecked()) {
            switches |= 1;
        } else if (!virusesBox.isChecked()) {
            switches &= 0b1111 ^ 1;
        }

        return switches;
    }

    @SuppressLint("LongLogTag")
    public static void refreshGermState() {
        // Both the active check and the skip counter apply only to this static method; the click
        // handlers do not check active.
        if (active) {
            if (skipCount > 0) {
                skipCount--;
            } else {
                // Mapping on refresh: mites from isEnabled, fungi from isOpen, bacteria from
                // isBusy, viruses from isConnected.
                mitesBox.setChecked(controller.isEnabled());
                fungiBox.setChecked(controller.isOpen());
                bacteriaBox.setChecked(controller.isBusy());
                virusesBox.setChecked(controller.isConnected());
            }
        }
    }
}
