/*
 * Binds the e-warranty activation card: the activate button opens Ewarranty_Activate with a state
 * extra, and the other button is wired to onMoreClicked.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Ewarranty.Ewarranty_Activate;
import app.landenor.landenor_denki_air_con.R;

public class EwarrantyActivateViewHolder extends RecyclerView.ViewHolder{

    /**
     * Static, so every holder shares the status last taken from DeviceHolder.filterService.
     */
    protected static AirStatus
            deviceInfo;
    protected static Button
            activateButton;
    protected PollingTimer
            device;
    protected Button
            ewarrantyButton;
    protected CardView
            card;
    private Context
            context;
    private static boolean
            initialized = false;

    public EwarrantyActivateViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        device = DeviceHolder.filterService;

        deviceInfo = DeviceHolder.filterService.status;

        // Set on every construction and not cleared anywhere in this class.
        initialized = true;

        // // // // // // // // // // // // ///
        // find for view // // // // // // ///
        // // // // // // // // // // // //

        ewarrantyButton = itemView.findViewById(R.id.btnEwarrantyMore);
        // Static, so a newly constructed holder replaces the button reference held by earlier
        // ones.
        activateButton = itemView.findViewById(R.id.btnActivate);
        card = itemView.findViewById(R.id.cardModeView);

        //-------

        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        // Only the more button gets the app typeface; the activate button keeps its layout style.
        ewarrantyButton.setTypeface(myTypeface);

        // listeners
        ewarrantyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClicked();
            }
        });
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivate();
            }
        });

    }

    private void onMoreClicked(){

    }

    private void openActivate(){
        Intent page = new Intent(context, Ewarranty_Activate.class);
        // The stateAddAir constant serves as both the extra's key and its value, so the extra
        // holds that same string under that key.
        page.putExtra(Ewarranty_Activate.stateAddAir, Ewarranty_Activate.stateAddAir);
        context.startActivity(page);
    }
}
