/*
 * Binds the e-warranty information card. At construction it looks up this unit's record in
 * AppState.systemInfo by the status serial and shows two expiry dates. Its button opens
 * Core2019_Ewarranty_Info with fields from the same record. showExpiryDates runs only from the
 * constructor, so the dates reflect the record as it was when the holder was built.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Ewarranty.Core2019_Ewarranty_Info;
import app.landenor.landenor_denki_air_con.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EwarrantyInfoViewHolder extends RecyclerView.ViewHolder{

    protected static AirStatus
            deviceInfo;
    protected PollingTimer
            device;
    protected Button
            ewarrantyButton;
    protected TextView
            partsExpDateText,
            compExpDateText;
    protected CardView
            card;
    private Context
            context;
    private static boolean
            initialized = false;

    public EwarrantyInfoViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        device = DeviceHolder.filterService;

        deviceInfo = DeviceHolder.filterService.status;

        initialized = true;

        // // // // // // // // // // // // ///
        // find for view // // // // // // ///
        // // // // // // // // // // // //

        ewarrantyButton = itemView.findViewById(R.id.btnEwarrantyMore);
        partsExpDateText = itemView.findViewById(R.id.txtPartsExpDate);
        compExpDateText = itemView.findViewById(R.id.txtCompExpDate);
        // The card is looked up under the cardModeView id, the same id the activation card uses.
        card = itemView.findViewById(R.id.cardModeView);

        //-------

        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        ewarrantyButton.setTypeface(myTypeface);

        // listeners
        ewarrantyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEwarrantyInfo();
            }
        });
        showExpiryDates();
    }


    // // // // // // // // // // // // // // // // // // // ///
    // openin menu for new setting // // // // // // // ///
    // // // // // // // // // // // // // // // // // //

    private void openEwarrantyInfo() {

        // The record is looked up again at click time rather than reused from construction; its
        // uid and name go out as the indoor and outdoor extras.
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.findUnit(deviceInfo.identity.serial);
        Intent intent = new Intent(context, Core2019_Ewarranty_Info.class);
        intent.putExtra("WARRANTY_INDOOR", unitInfo.uid);
        intent.putExtra("WARRANTY_OUTDOOR", unitInfo.name);
        context.startActivity(intent);
    }

    private void showExpiryDates(){
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.findUnit(deviceInfo.identity.serial);
        // Converts a full timestamp to a slash-separated date: text in yyyy-MM-dd HH:mm:ss form
        // becomes yyyy/MM/dd, and the time is dropped.
        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy/MM/dd");
        // The record's setpoint feeds partsExpDateText and powerState feeds compExpDateText; a
        // null field, or text that fails to parse, leaves that TextView as it was, since the
        // exception is swallowed.
        if (unitInfo.setpoint != null) {
            try {
                String dt = unitInfo.setpoint;
                Date date = sdfIn.parse(dt);
                dt = sdfOut.format(date);
                partsExpDateText.setText(dt);
            } catch (Exception e) {
            }
        }

        if (unitInfo.powerState != null) {
            try {
                String dt = unitInfo.powerState;
                Date date = sdfIn.parse(dt);
                dt = sdfOut.format(date);
                compExpDateText.setText(dt);
            } catch (Exception e) {
            }
        }
    }
}
