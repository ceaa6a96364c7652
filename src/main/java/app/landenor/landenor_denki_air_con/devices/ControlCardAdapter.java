/*
 * Turns a list of layout resource ids into RecyclerView cards, one card per list entry.
 * getItemViewType returns the position itself, so onCreateViewHolder receives the position as its
 * view type. It inflates the layout stored at that position and picks the view holder class by the
 * same layout id. Binding does nothing; each holder wires its own widgets when it is constructed.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class ControlCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> items = new ArrayList<>();

    public ControlCardAdapter(List<Integer> itemList) {
        // Copies the entries into this adapter's own list, so later adds or removes on itemList do
        // not change the cards shown.
        this.items.addAll(itemList);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled holder is only ever reused at the
        // position it was built for.
        return position;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(items.get(viewType), parent, false);

        switch (items.get(viewType)) {
            case R.layout.humidity_control_card_humidity: {
                return new HumidityControlViewHolder(view);
            }
            case R.layout.humidity_control_card_graph: {
                return new HumidityGraphViewHolder(view);
            }
            case R.layout.humidity_control_card_germ: {
                return new GermViewHolder(view);
            }
            case R.layout.humidity_control_card_health: {
                return new HealthViewHolder(view);
            }
        }
        // A layout id not matched above yields null.
        return null;
    }
}
