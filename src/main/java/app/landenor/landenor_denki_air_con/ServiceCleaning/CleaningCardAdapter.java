package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row count follows layoutIds, not items, so rows exist even when items is empty.
 */
public class CleaningCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Integer> layoutIds = new ArrayList<>();
    private ArrayList<PollingTimer> items;

    // pass in the list of layout
    public CleaningCardAdapter(List<Integer> layoutIdList, ArrayList<PollingTimer> itemList) {
        // add the layout views into an ArrayList of Integer, hence the "integer" type for the generic
        layoutIds.addAll(layoutIdList);
        items = new ArrayList<>();
        items.addAll(itemList);
    }

    @Override
    public int getItemCount() {
        return this.layoutIds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aVH, int i) {
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so onCreateViewHolder can use viewType as an index
        // into layoutIds.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view using the right layout file, which is defined at the viewType parameter above
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(layoutIds.get(viewType), parent, false);

        // buildCardList supplies only these two layouts. Any other layout id gets a null holder.
        switch( layoutIds.get(viewType) ) {
            case     R.layout.service_cleaning_card_tech_online  : return new TechViewHolder(layoutView);
            // viewType equals the row position, counting the tech card as row 0.
            case     R.layout.service_cleaning_card_select_ac    : return new DeviceViewHolder(layoutView, viewType);
            default                                              : return null;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }
}
