package app.landenor.landenor_denki_air_con.Booking;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row gets its own view type equal to its position, and rows are filled when their holder is
 * built rather than in onBindViewHolder.
 */
public class BookingCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Members variables
    private List<Integer>                   layoutIds = new ArrayList<Integer>();
    private ArrayList<SettingsStore.BookingItem> items;
    private String                          category;

    // Constructor
    public BookingCardAdapter(List<Integer> layoutIds, ArrayList<SettingsStore.BookingItem> items, String category) {
        // Both lists are copied, so later changes to the caller's lists do not reach the adapter.
        this.layoutIds.addAll(layoutIds);
        this.items    = new ArrayList<SettingsStore.BookingItem>();
        this.items.addAll(items);
        this.category = category;
    }

    // How many items
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // onBindViewHolder function
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // In this case, all UI items are binded at construction time
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so onCreateViewHolder receives the position itself as
        // viewType.
        return position;
    }

    // onCreateViewHolder function
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Find the layout and instance view with this layout
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);

        // Binding UI items depend on the view type
        switch (layoutIds.get(viewType)) {
            case R.layout.service_booking_card_tech_list:
                // viewType is a position here, so layoutIds and items both need an entry for every
                // position below getItemCount.
                return new BookingTechViewHolder(view, items.get(viewType), category);

            default:
                break;
        }

        // Any layout other than the tech list gets no holder.
        return null;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
    }
}
