/*
 * Shows one card in the repair air-con selection list and toggles whether it is chosen. The
 * constructor finds the card's views, binds the air unit at position minus two from the static
 * UnitAirClient.airUnits list, and attaches a click listener. Each click flips the holder's
 * selected flag and restyles the card. It also adds or removes the unit's serial in
 * RepairSelectAcFragment's shared static table, then enables the fragment's next button only while
 * that table holds at least one serial. The fragment must have created its view before any click,
 * because nextButton is read from its static field.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.AppState;

public class RepairAcViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    protected TextView airNameText;
    protected ImageView iconImage;
    protected LinearLayout cardLayout;
    protected LinearLayout cardTextLayout;
    protected LinearLayout cardNextLayout;
    protected CardView cardView;
    /**
     * Set from the constructor's viewType argument and used as the list position by bindItem and
     * by the click handler.
     */
    protected int position;
    /**
     * Per-holder selection flag; it starts false, so the first click selects the card.
     */
    protected boolean selected = false;

    public RepairAcViewHolder(View v, int viewType) {
        super(v);
        context = v.getContext();
        position = viewType;
        cardLayout = (LinearLayout) v.findViewById(R.id.cardDevice);
        cardTextLayout = (LinearLayout) v.findViewById(R.id.cardDeviceText);
        cardNextLayout = (LinearLayout) v.findViewById(R.id.cardDeviceNext);
        airNameText = (TextView) v.findViewById(R.id.txtAirName);
        iconImage = (ImageView) v.findViewById(R.id.imgIcon);
        cardView = (CardView) v.findViewById(R.id.cardSelectView);
        // An alpha byte of 00 makes the card background fully transparent.
        cardView.setBackgroundColor(0x00FFFFFF);
        Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        // A viewType of 1 shows only the text layout and hides the card and next layouts;
        // INVISIBLE keeps their space in the layout.
        if(viewType == 1){
            cardLayout.setVisibility(View.INVISIBLE);
            cardTextLayout.setVisibility(View.VISIBLE);
            cardNextLayout.setVisibility(View.INVISIBLE);
        }
        bindItem(position);
        // Positions 0 and 1 are header cards; air units start at position 2.
        cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(position >= 2) {
                        toggleSelection(position);
                    }
                }
            });
    }

    private void bindItem(int index){
        // Skips the header positions and any position past the end of airUnits; e.g. index 4 binds
        // airUnits entry 2 only when at least three units exist.
        if(index >= 2 && index - 2 < UnitAirClient.airUnits.size()) {
            String airname = UnitAirClient.airUnits.get(index-2).status.identity.name;
            String airtype = UnitAirClient.airUnits.get(index-2).status.identity.iot;
            airNameText.setText(airname);
            // An iot value of "1" picks the IoT icon variant and any other value picks the plain
            // one, both in their off state.
            if (airtype.equals("1")) {
                iconImage.setImageResource(R.drawable.ic_device_ac_iot_off);
            } else {
                iconImage.setImageResource(R.drawable.ic_device_ac_off);
            }
        }
    }

    /**
     * Expects index - 2 to address an entry in airUnits; only the lower bound is enforced, by the
     * click listener.
     */
    private void toggleSelection(int index) {
        String airtype = UnitAirClient.airUnits.get(index-2).status.identity.iot;
        if(selected) {
            selected = false;
            cardLayout.setBackgroundResource(R.drawable.bg_outline_gray);
            airNameText.setTextColor(0xFFC0C0C0);
            if(airtype.equals("1")){
                iconImage.setImageResource(R.drawable.ic_device_ac_iot_off);
            }else{
                iconImage.setImageResource(R.drawable.ic_device_ac_off);
            }
            RepairSelectAcFragment.removeSerial(UnitAirClient.airUnits.get(index-2).status.identity.serial);
        } else {
            selected = true;
            cardLayout.setBackgroundResource(R.drawable.bg_solid_orange);
            airNameText.setTextColor(Color.WHITE);
            if(airtype.equals("1")){
                iconImage.setImageResource(R.drawable.ic_device_ac_iot);
            }else{
                iconImage.setImageResource(R.drawable.ic_device_ac);
            }
            RepairSelectAcFragment.addSerial(UnitAirClient.airUnits.get(index-2).status.identity.serial);
        }
        // Recomputed from the shared table after every toggle, so the next button is enabled while
        // any card in the list is selected, not just this one.
        if(RepairSelectAcFragment.selectedSerials.size() == 0){
            RepairSelectAcFragment.nextButton.setBackgroundResource(R.drawable.bg_solid_gray);
            RepairSelectAcFragment.nextButton.setEnabled(false);
        }else{
            RepairSelectAcFragment.nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
            RepairSelectAcFragment.nextButton.setEnabled(true);
        }
    }
}
