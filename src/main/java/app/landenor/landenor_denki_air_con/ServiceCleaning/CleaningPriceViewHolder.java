/*
 * Shows one selectable price row. The constructor finds the row's text and checkbox views and
 * fills them from the given price item. It wires the checkbox so that a tap stores the item in
 * AppState.jobLists.selectedPrices under itemKey and then closes the hosting Activity. Each row
 * reads that shared map to show whether its item is already the chosen one for its key.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class CleaningPriceViewHolder extends RecyclerView.ViewHolder {

    protected Context context;
    protected TextView priceText;
    protected CheckBox priceCheck;

    protected SettingsStore.PriceItem priceItem;
    protected int position;
    protected boolean selected = false;
    protected String itemKey;

    private String locale = "en";

    public CleaningPriceViewHolder(View v, String key, SettingsStore.PriceItem item, int pos)
    {
        super(v);

        this.context = v.getContext();
        this.position = pos;
        this.priceItem = item;
        this.itemKey = key;

        // Read once per holder; only the language code "th" switches the labels to Thai names, and
        // any other language gets the English names.
        locale = context.getResources().getConfiguration().locale.getLanguage();

        priceText = (TextView) v.findViewById(R.id.txtCleanPrice);
        priceCheck = (CheckBox) v.findViewById(R.id.chbPriceList);

        priceCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on an already ticked box unticks it, so the box is forced back on and the
                // row ends up selected either way.
                if (!priceCheck.isChecked()) {
                    priceCheck.setChecked(true);
                }

                // put replaces any item stored earlier under this key, so each key holds at most
                // one chosen price item.
                AppState.jobLists.selectedPrices.put(itemKey, priceItem);
                finishWithTransition();
            }
        });

        bindPrice(item);
    }

    private void bindPrice(SettingsStore.PriceItem item)
    {
        SettingsStore.PriceItem selectedItem = AppState.jobLists.selectedPrices.get(itemKey);
        String nameString = "";

        if (locale != null && locale.equals("th")) {
            nameString = item.serviceNameTh;
        } else {
            nameString = item.serviceNameEn;
        }

        // The box is ticked only when the stored choice for this key has the same serviceId;
        // bindPrice never clears the box.
        if (selectedItem != null && selectedItem.serviceId.equals(item.serviceId)) {
            priceCheck.setChecked(true);
        }

        priceCheck.setText(nameString);
        priceText.setText(item.cost + " " + item.unit);
    }

    /**
     * Both casts require the view's context to be an Activity; the slide animation is applied to
     * the finish that was just requested.
     */
    private void finishWithTransition()
    {
        ((Activity)context).finish();
        ((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
