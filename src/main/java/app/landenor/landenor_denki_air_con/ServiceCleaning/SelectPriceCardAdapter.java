/*
 * Feeds a RecyclerView with one price card per PollingTimer unit and creates each
 * PriceItemViewHolder from its unit and position. Binding does nothing, so the holder's
 * constructor sets everything a row shows.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPriceCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> layoutIds = new ArrayList<>();
    private ArrayList<PollingTimer> items = new ArrayList<>();

    // pass in the list of items
    public SelectPriceCardAdapter(ArrayList<PollingTimer> itemList) {
        items.addAll(itemList);
    }

    @Override
    public int getItemCount() {
        // The row count follows the adapter's own copy of the list, so later changes to the
        // caller's list do not change it.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aVH, int i) {
    }

    @Override
    public int getItemViewType(int position) {
        // Each row gets its own view type, so a holder created for one unit is never reused for
        // another.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // each position is its own view type, so viewType is also the item index
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_cleaning_card_select_price, parent, false);

        return new PriceItemViewHolder(layoutView, items.get(viewType), viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }
}
