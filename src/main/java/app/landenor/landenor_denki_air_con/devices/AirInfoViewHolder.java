/*
 * Binds one polled air unit to a list card. The constructor wires the card's buttons, sets the
 * name and registers a tick listener on the given PollingTimer, whose status object it keeps as
 * deviceData. Each tick redraws the card through refreshState from bit 0 of getSlot0, except while
 * a command is pending or while a recent power press is still being waited out. Pressing power
 * sends the new state with handleByte, redraws at once and sets skipUpdates so the next polls
 * cannot flip the card back. The card, edit and add controls hand off to DeviceManagement,
 * DeviceEdit or the e-warranty activity.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.DeviceEdit;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;

// Card view holder showing one air unit
public class AirInfoViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Adapter position passed to the constructor; it is only used in log messages.
     */
    private int pos;
    private Handler handler = new Handler();
    private Context  context;
    /**
     * Kept in a field so the click listeners built in showAddDialog can dismiss the dialog that is
     * created after them. Clicks can only arrive after show has run, so the field is set by then.
     */
    private AlertDialog dialog;

    /**
     * Last known power state, 0 or 1. The power button toggles it, and each applied tick
     * overwrites it from bit 0 of getSlot0.
     */
    private int powerState;

    // Polling ticks to ignore after a power command
    private int skipUpdates;

    protected TextView  name;
    protected TextView  status;
    protected ImageView icon;
    protected Button powerButton;
    protected Button editButton;
    protected Button addButton;
    protected CardView card;
    protected LinearLayout background;
    protected LinearLayout editLayout;

    // New data from polling timer
    private AirStatus deviceData;
    /**
     * Commands go out through handleByte, and this holder registers its tick listener on the same
     * timer.
     */
    private PollingTimer device;

    @SuppressLint("LongLogTag")
    public AirInfoViewHolder(View itemView, final PollingTimer Device, int position)
    {
        super(itemView);
        context = itemView.getContext();

        icon  = (ImageView)itemView.findViewById(R.id.imgIcon);
        name  = (TextView) itemView.findViewById(R.id.txtAirName);
        status = (TextView) itemView.findViewById(R.id.txtStatus);
        powerButton = (Button)itemView.findViewById(R.id.btnPower);
        editButton = (Button)itemView.findViewById(R.id.btnEdit);
        addButton = (Button)itemView.findViewById(R.id.btnAdd);
        card = (CardView) itemView.findViewById(R.id.cardView);
        background = (LinearLayout) itemView.findViewById(R.id.cardDeviceBg);
        editLayout = (LinearLayout) itemView.findViewById(R.id.cardDeviceEdit);

        this.device = Device;
        // Holds a reference to Device.status, not a copy, so tick and refreshState read whatever
        // that object holds at the time they run.
        this.deviceData = Device.status;
        this.pos = position;

        // When flagD is set, the card shows the edit layout in place of the device background and
        // is disabled, so its click listener that opens the detail screen does not fire.
        if(device.flagD) {
            editLayout.setVisibility(View.VISIBLE);
            background.setVisibility(View.INVISIBLE);

            // 0xFFFFFF has alpha 0, so this colour is fully transparent.
            card.setBackgroundColor(0xFFFFFF);
            card.setEnabled(false);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DevicesFragment.addPending = true;

                                            openEditor();
                                        }
                                    });

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1, so a press while powerState is 1 sends 0.
                powerState = powerState == 1 ? 0 : 1;
                // The next six counted ticks are ignored, so polled values that predate the
                // command cannot undo the redraw below. Only ticks with non-null deviceData and
                // commandPending false count down.
                skipUpdates = 6;
                device.handleByte((byte)powerState);
                // Redraws from the requested state straight away instead of waiting for a poll.
                refreshState(powerState);
            }
        });

        // Click to open control panel
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("ViewHolder", "OnClick pos = " + pos);

                DeviceManagement.showDeviceDetail(device);
            }
        });

        name.setText(deviceData.identity.name);

        Log.w("DevicesAirInfoViewHolder onBindViewHolder", "pos = " + pos);

        device.setCallbackAndStart(new PollingTimer.TickListener() {
            @Override
            public void tick() {
                Log.w("ViewHolder", "onUpdate pos = " + pos);

                // Ticks while a command is pending neither redraw nor count down skipUpdates.
                if (deviceData != null && !deviceData.commandPending) {
                    if(skipUpdates > 0) skipUpdates--;
                    else {
                        // Bit 0 of getSlot0 selects on or off. For example, 0x03 gives 1 (on) and
                        // 0x02 gives 0 (off).
                        refreshState(deviceData.modeSettings.getSlot0() & 0x1);
                        powerState = deviceData.modeSettings.getSlot0() & 0x1;
                    }
                }
            }});
    }


    /**
     * Reached from the add dialog's QR button; starts the e-warranty activity with the stateAddAir
     * extra set.
     */
    private void openEwarranty(){
        Intent ewarranty = new Intent(context, ControlMore_Ewarranty_Activate.class);
        ewarranty.putExtra(ControlMore_Ewarranty_Activate.stateAddAir, ControlMore_Ewarranty_Activate.stateAddAir);
        context.startActivity(ewarranty);
    }

    private void openEditor(){
        Intent editor_intent = new Intent(context, DeviceEdit.class);
        context.startActivity(editor_intent);
    }

    //region --- Dialog ---
    private void showAddDialog()
    {
        // The cast requires the holder's view to have been inflated with an Activity context; any
        // other context type throws ClassCastException here.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((Activity) context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.device_add_dialog, null);
        dialogBuilder.setView(dialogView);



        Button btnAddWithQR = (Button) dialogView.findViewById(R.id.btnAddWithQR);
        Button btnAddWithSerial = (Button) dialogView.findViewById(R.id.btnAddWithSerial);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);


        btnAddWithQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevicesFragment.addPending = true;
                openEwarranty();

                dialog.dismiss();
            }
        });

        btnAddWithSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });

        dialog = dialogBuilder.create();
        dialog.show();
    }
    //endregion

    //region --- Display UI ---
    //check state of ac unit on and set visual attributes

    protected void refreshState(int state) {
        // Redraws from state, where 1 means on and anything else off, together with deviceData.
        // getSlot79 equal to 6 selects the ap drawables and the ug/m3 reading; any other value
        // selects the ac drawables and the temperature. An identity.state other than "Online"
        // shows Offline with the off drawables and hides the power button, whatever state is.
        if(deviceData.identity.state.equals("Online")) {
            if(powerButton.getVisibility() != View.VISIBLE) powerButton.setVisibility(View.VISIBLE);

            if (state == 1) {
                if(deviceData.modeSettings.getSlot79() == 6) {

                    int count;
                    // Joins word86 as the high 16 bits and word84 as the low 16 bits. Masking each
                    // with 0xFFFF keeps sign extension from spilling into the other half.
                    count = (deviceData.modeSettings.getWord86() & 0xFFFF) << 16
                            | (deviceData.modeSettings.getWord84() & 0xFFFF);
                    // Keeps the low 20 bits and divides by 100, then by 10.0 below. For example,
                    // word86 0x0001 and word84 0x86A0 give 100000, then 1000, shown as "100.0
                    // ug/m3".
                    count = (count & 0xFFFFF) / 100;
                    double ugm3 = count / 10.0;


                    status.setText(ugm3 + " ug/m3");
                    background.setBackgroundResource(R.drawable.bg_device_ap_on);

                    if(deviceData.identity.iot.equals("1"))
                        icon.setImageResource(R.drawable.ic_device_ap_iot);
                    else
                        icon.setImageResource(R.drawable.ic_device_ap);

                } else {
                    // 0xFF shows the error text. Other values are read as quarter degrees, so 100
                    // shows as "25.0°c".
                    int water_temperature = (deviceData.modeSettings.getSlot3() & 0xFF);
                    String tempStr;
                    if(water_temperature == 0xFF)
                        tempStr = context.getString(R.string.text_error);
                    else
                        tempStr = (float)(water_temperature / 4.0) + "°c";

                    status.setText(tempStr);
                    background.setBackgroundResource(R.drawable.bg_device_ac_on);

                    if(deviceData.identity.iot.equals("1"))
                        icon.setImageResource(R.drawable.ic_device_ac_iot);
                    else
                        icon.setImageResource(R.drawable.ic_device_ac);
                }

                powerButton.setBackgroundResource(R.drawable.btn_device_power_ac_on);

            } else {

                if(deviceData.modeSettings.getSlot79() == 6) {
                    // State OFF
                    background.setBackgroundResource(R.drawable.bg_device_ap_off);

                    if(deviceData.identity.iot.equals("1"))
                        icon.setImageResource(R.drawable.ic_device_ap_iot);
                    else
                        icon.setImageResource(R.drawable.ic_device_ap);

                    powerButton.setBackgroundResource(R.drawable.btn_device_power_ap_off);
                }
                else {
                    // State OFF
                    background.setBackgroundResource(R.drawable.bg_device_ac_off);

                    if(deviceData.identity.iot.equals("1"))
                        icon.setImageResource(R.drawable.ic_device_ac_iot);
                    else
                        icon.setImageResource(R.drawable.ic_device_ac);

                    powerButton.setBackgroundResource(R.drawable.btn_device_power_ac_off);
                }

                // Both off branches share this turned-off text.
                status.setText(context.getString(R.string.management_timer_text_turn_off));
            }

        } else {
            if(deviceData.modeSettings.getSlot79() == 6) {
                // State OFF
                background.setBackgroundResource(R.drawable.bg_device_ap_off);

                if(deviceData.identity.iot.equals("1"))
                    icon.setImageResource(R.drawable.ic_device_ap_iot);
                else
                    icon.setImageResource(R.drawable.ic_device_ap);

                powerButton.setBackgroundResource(R.drawable.btn_device_power_ap_off);
            }
            else {
                // State OFF
                background.setBackgroundResource(R.drawable.bg_device_ac_off);

                if(deviceData.identity.iot.equals("1"))
                    icon.setImageResource(R.drawable.ic_device_ac_iot);
                else
                    icon.setImageResource(R.drawable.ic_device_ac);

                powerButton.setBackgroundResource(R.drawable.btn_device_power_ac_off);
            }

            // INVISIBLE rather than GONE keeps the button's space, so the card layout does not
            // shift between online and offline.
            if(powerButton.getVisibility() != View.INVISIBLE) powerButton.setVisibility(View.INVISIBLE);
            status.setText("Offline");
        }
    }
    //endregion

}
