/*
 * Maps each list position to one layout id from layoutIds and inflates that layout for the
 * position. The item count comes from the layout list alone; the PollingTimer list is copied in
 * but not used by the code shown. Because each position is its own view type, onCreateViewHolder
 * receives the position and builds the holder for it.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of the repair unit list: the technician card, the header card, then one card per unit.
 * Each position is its own view type, and the holders bind themselves from their position.
 */
public class RepairAcAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Integer> layoutIds = new ArrayList<>();
    private ArrayList<PollingTimer> items;

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the adapter.
     */
    public RepairAcAdapter(ArrayList<Integer> layoutIdList, ArrayList<PollingTimer> itemList) {
        layoutIds.addAll(layoutIdList);
        items = new ArrayList<>();
        items.addAll(itemList);
    }

    @Override
    public int getItemCount() {
        return layoutIds.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type makes viewType an index into layoutIds, and keeps
        // holders of one position from being recycled for another.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);
        switch (layoutIds.get(viewType)) {
            case R.layout.service_cleaning_card_tech_online: return new TechInfoViewHolder(layoutView);
            // The holder gets viewType, which equals its position, to bind its own card.
            case R.layout.service_repair_card_select_ac:     return new RepairAcViewHolder(layoutView, viewType);
            default:                                          return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
