/*
 * Supplies a fixed list of card layouts to a RecyclerView, one item per layout id, with each
 * position acting as its own view type. onCreateViewHolder inflates the layout at that index and
 * chooses the holder class by layout id. The holders fill their views from stored settings when
 * they are constructed, so binding has nothing to do.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class UserInfo_Card_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Adapter for displaying multiple RecyclerView cards with different layout types
    private List<Integer> cardLayoutIds = new ArrayList<Integer>();
    private Context context;

    public UserInfo_Card_Adapter(List<Integer> layoutIds) {
        // The ids are copied into the adapter's own list, so later changes to the caller's list do
        // not change the cards.
        cardLayoutIds.addAll(layoutIds);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // viewType is the position (see getItemViewType), so this inflates the layout stored at
        // that index.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(cardLayoutIds.get(viewType), parent, false);

        context = itemView.getContext();

        int layoutId = cardLayoutIds.get(viewType);
        // A layout id other than the two listed leaves viewHolder null, and null is what gets
        // returned.
        switch (layoutId) {
            case R.layout.core_2019_card_user_contact:
                viewHolder = new AccountViewHolder(itemView, viewType);
                break;
            case R.layout.core_2019_card_user_address:
                viewHolder = new AddressCard_ViewHolder(itemView, viewType);
                break;
        }

        return viewHolder;
    }

    /**
     * Each view type belongs to exactly one position, so a holder only ever shows the card it was
     * built for, and there is nothing to rebind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return cardLayoutIds.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every card its own view type, so RecyclerView never hands
        // one card's holder to another card.
        return position;
    }
}
