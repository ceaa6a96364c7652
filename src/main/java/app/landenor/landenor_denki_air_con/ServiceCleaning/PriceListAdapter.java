/*
 * Feeds a RecyclerView with one price card per PriceItem and creates each CleaningPriceViewHolder
 * with the shared serial, its item and its position. All row data goes to the holder when it is
 * created; onBindViewHolder does nothing, so what a row shows is fixed at creation.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.SettingsStore.PriceItem;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class PriceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> layoutIds = new ArrayList<>();
    private ArrayList<PriceItem> items = new ArrayList<>();
    private String serialNumber;

    // pass in the serial number and the list of price items
    public PriceListAdapter(String serial, ArrayList<PriceItem> itemList) {
        items.addAll(itemList);
        serialNumber = serial;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aVH, int i) {
    }

    @Override
    public int getItemViewType(int position) {
        // With a distinct type for each position, RecyclerView only reuses a holder at the same
        // position, which keeps its creation-time data correct.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // each position is its own view type, so viewType is also the item index
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_cleaning_card_select_price_list, parent, false);

        return new CleaningPriceViewHolder(layoutView, serialNumber, items.get(viewType), viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }
}
