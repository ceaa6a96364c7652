/*
 * Backs one row of the cleaning unit picker, where list positions from 2 upward map to entries of
 * the shared UnitAirClient.airUnits list at index position minus 2. The constructor binds the
 * unit's name and icon, and a tap on the select card toggles the row. A toggle restyles the row
 * and adds or removes the unit's serial in the static selection state of CleaningSelectAcFragment.
 * It then enables the fragment's next button only while that selection is non-empty.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    private Context context;

    /**
     * Fixed at construction and used both for binding and for the click handler.
     */
    protected int position;
    /**
     * Per-row selection flag; it starts false, so every row is first drawn as unselected.
     */
    protected boolean selected = false;
    protected LinearLayout textCard;
    protected LinearLayout deviceCard;
    protected LinearLayout nextCard;

    protected TextView nameText;
    protected ImageView iconView;
    protected CardView selectView;

    public DeviceViewHolder(View view, int position) {
        super(view);
        this.context = view.getContext();
        this.position = position;
        deviceCard = (LinearLayout) view.findViewById(R.id.cardDevice);
        textCard = (LinearLayout) view.findViewById(R.id.cardDeviceText);
        nextCard = (LinearLayout) view.findViewById(R.id.cardDeviceNext);
        nameText = (TextView) view.findViewById(R.id.txtAirName);
        iconView = (ImageView) view.findViewById(R.id.imgIcon);
        selectView = (CardView) view.findViewById(R.id.cardSelectView);

        selectView.setBackgroundColor(0xffffff);

        Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        // Position 1 shows only the text card and hides the device and next cards.
        if (position == 1){
            deviceCard.setVisibility(View.INVISIBLE);
            textCard.setVisibility(View.VISIBLE);
            nextCard.setVisibility(View.INVISIBLE);
        }
        bindView(this.position);
        selectView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Rows below position 2 hold no unit, so taps on them are ignored.
                if (DeviceViewHolder.this.position >= 2) {
                    toggleSelection(DeviceViewHolder.this.position);
                }
            }
        });
    }

    private void bindView(int position) {
        // Air units start at position 2 of the list
        if ((position >= 2) && (position - 2 < UnitAirClient.airUnits.size())){
            String name = UnitAirClient.airUnits.get(position - 2).status.identity.name;
            String typeUnit = UnitAirClient.airUnits.get(position - 2).status.identity.iot;

            nameText.setText(name);
            // An iot value of exactly "1" selects the IoT icon variant; any other value gets the
            // plain icon.
            if (typeUnit.equals("1")) {
                iconView.setImageResource(R.drawable.ic_device_ac_iot_off);
            } else {
                iconView.setImageResource(R.drawable.ic_device_ac_off);
            }
        }
    }

    /**
     * Expects position - 2 to be a valid airUnits index, as the click handler only checks the
     * lower bound.
     */
    private void toggleSelection(int position) {
        String typeUnit = UnitAirClient.airUnits.get(position -2).status.identity.iot;
        if (selected) {
            selected = false;
            deviceCard.setBackgroundResource(R.drawable.bg_outline_gray);
            nameText.setTextColor(0xffc0c0c0);
            if (typeUnit.equals("1")) {
                iconView.setImageResource(R.drawable.ic_device_ac_iot_off);
            } else {
                iconView.setImageResource(R.drawable.ic_device_ac_off);
            }
            // Both calls use the same serial so the fragment's serial list and unit map stay in
            // step.
            CleaningSelectAcFragment.removeSerial(UnitAirClient.airUnits.get(position - 2).status.identity.serial);
            CleaningSelectAcFragment.removeUnit(UnitAirClient.airUnits.get(position - 2).status.identity.serial);
        } else {
            selected = true;
            deviceCard.setBackgroundResource(R.drawable.bg_solid_orange);
            nameText.setTextColor(0xffffffff);
            if (typeUnit.equals("1")) {
                iconView.setImageResource(R.drawable.ic_device_ac_iot);
            } else {
                iconView.setImageResource(R.drawable.ic_device_ac);
            }
            CleaningSelectAcFragment.addSerial(UnitAirClient.airUnits.get(position - 2).status.identity.serial);
            CleaningSelectAcFragment.addUnit(UnitAirClient.airUnits.get(position - 2).status.identity.serial, UnitAirClient.airUnits.get(position - 2));
        }

        // Runs after every toggle; deselecting the last unit drops the size to 0 and disables the
        // button.
        if (CleaningSelectAcFragment.selectedSerials.size() == 0) {
            CleaningSelectAcFragment.nextButton.setBackgroundResource(R.drawable.bg_solid_gray);
            CleaningSelectAcFragment.nextButton.setEnabled(false);
        } else {
            CleaningSelectAcFragment.nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
            CleaningSelectAcFragment.nextButton.setEnabled(true);
        }
    }
}
