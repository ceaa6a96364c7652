/*
 * Shows the humidity card: the constructor binds the views, wires the button to the humidity
 * control page and draws once through refresh. Later refresh calls redraw the two values from the
 * current unit's mode settings. Because the views and the ready flag are static, refresh only
 * works after a card has been built, and it then updates the last one built.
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
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

/**
 * Humidity card ("HC"): shows the room humidity and the humidity setting; its button opens the
 * humidity control page. Views are static, so refresh updates the latest card.
 */
public class HumidityViewHolder extends RecyclerView.ViewHolder {
    protected static AirStatus deviceData;
    private Context context;

    protected Button moreButton;
    protected static TextView humidityText;
    protected static TextView settingText;
    protected CardView card;

    /**
     * False until the first card is built, so a refresh called earlier touches no view.
     */
    private static boolean ready = false;

    public HumidityViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        deviceData = DeviceHolder.filterService.status;
        ready = true;

        moreButton = (Button) itemView.findViewById(R.id.btnHumidityMore);
        humidityText = (TextView) itemView.findViewById(R.id.txtHumidity);
        settingText = (TextView) itemView.findViewById(R.id.txtHumiditySetting);
        card = (CardView) itemView.findViewById(R.id.cardHumidityView);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, HumidityMore_Control.class));
            }
        });

        refresh();
    }

    public static void refresh() {
        if (ready) {
            // The slot bytes are masked with 0xFF so values above 127 print as 128 to 255 instead
            // of negative numbers; a raw byte of -56 shows as "200 %". Slot 5 fills the humidity
            // line and slot 4 the setting line.
            humidityText.setText((deviceData.modeSettings.getSlot5() & 0xFF) + " %");
            settingText.setText((deviceData.modeSettings.getSlot4() & 0xFF) + " %");
        }
    }
}
