/*
 * Shows one row of the price list for a selected AC unit: its name, the chosen cleaning service
 * and its cost. The service and cost are looked up by the unit's serial in AppState's selected
 * prices, and the data is bound once in the constructor. The row's button opens
 * CleaningSelectPriceList for this unit with a slide transition; its icon is add when no price is
 * chosen yet and edit when one is.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.libs.PollingTimer;
import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class PriceItemViewHolder extends RecyclerView.ViewHolder{



    protected TextView nameText;
    protected TextView typeText;
    protected TextView priceText;
    protected ImageButton editButton;
    protected Context context;
    protected PollingTimer unit;
    protected int position;
    protected boolean expanded = false;

    private String language = "en";

    public PriceItemViewHolder(View itemView, PollingTimer unit, int position) {
        super(itemView);
        context = itemView.getContext();
        this.position = position;
        this.unit = unit;
        // The device locale's language picks the service name in bindData: "th" uses the Thai
        // name, any other language the English one.
        language = context.getResources().getConfiguration().locale.getLanguage();

        nameText = (TextView) itemView.findViewById(R.id.txtAirName);
        typeText = (TextView) itemView.findViewById(R.id.txtCleanType);
        priceText = (TextView) itemView.findViewById(R.id.txtCleanPrice);
        editButton = (ImageButton) itemView.findViewById(R.id.imgBtnEdit);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(PriceItemViewHolder.this.unit);
            }
        });

        this.bindData();
    }

    private void openEditor(PollingTimer item){
        Intent intent = new Intent(context, CleaningSelectPriceList.class);
        // The unit's word-14 timer setting times 1000 is sent as the BTU extra, so a value of 12
        // becomes "12000"; the serial lets the editor know which unit's price to store.
        intent.putExtra("EXTRA_BTU", String.valueOf(item.status.timerSettings.getWord14() * 1000));
        intent.putExtra("EXTRA_SERIAL", item.status.identity.serial);

        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void bindData(){
        String name = unit.status.identity.name;
        String serial = unit.status.identity.serial;
        SettingsStore.PriceItem priceItem = AppState.jobLists.selectedPrices.get(serial);

        nameText.setText(name);

        if(priceItem!=null){
            String typeName = null;
            if(language != null && language.equals("th")){
                typeName = priceItem.serviceNameTh;
            }else{
                typeName = priceItem.serviceNameEn;
            }

            typeText.setText(typeName);
            // Cost and unit are joined with one space, e.g. "500" and "THB" show "500 THB".
            priceText.setText(priceItem.cost + " " + priceItem.unit);

            editButton.setImageResource(R.drawable.ic_core19_price_edit);
        }else{
            // Without a price the row shows "-" as the type and "0" as the price.
            typeText.setText("-");
            priceText.setText("0");

            editButton.setImageResource(R.drawable.ic_core19_price_add);
        }
    }
}
