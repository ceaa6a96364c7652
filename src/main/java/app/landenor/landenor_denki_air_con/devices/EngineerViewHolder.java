/*
 * Binds the engineer card, whose button opens one of two engineer screens depending on the
 * connected unit's type.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class EngineerViewHolder extends RecyclerView.ViewHolder{


    protected Button
            moreButton;
    protected CardView
            card;
    private Context
            context;


    public EngineerViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        // Both ids must exist in the card layout; a missing button makes the setTypeface call
        // below fail.
        moreButton = itemView.findViewById(R.id.btnEngineerMore);
        card = itemView.findViewById(R.id.cardEngineerView);


        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(myTypeface);


        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEngineerMore();
            }
        });
    }

    private void openEngineerMore() {
        // The type comes from slot 79 of the shared status at click time; 6 selects the AP screen
        // and every other value the AC screen.
        Intent intent;

        // unit type 6 opens the air purifier page
        if (DeviceHolder.filterService.status.modeSettings.getSlot79() == 6) {

            intent = new Intent(context, ControlMore_Engineer_AP.class);
        } else {

            intent = new Intent(context, ControlMore_Engineer_AC.class);
        }

        context.startActivity(intent);
    }
}
