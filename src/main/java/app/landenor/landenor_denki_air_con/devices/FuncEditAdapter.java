/*
 * Backs the function-card editor list, where each CardItem carries a mode that is also its view
 * type. Mode 0 marks cards to save and shows a delete button, mode 1 marks cards that can be added
 * and shows an add button, and mode 2 marks plain rows. Delete on a mode 0 card moves it to the
 * end as mode 1, while add on a mode 1 card moves it back as mode 0 right after the existing mode
 * 0 cards. prepareItems groups the mode 0 cards first so that this insertion point is the end of
 * that group, and moveItem and removeItem let callers reorder and drop rows.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;

import java.util.Collections;
import java.util.List;

public class FuncEditAdapter extends RecyclerView.Adapter
{
    /**
     * This is the list passed to the constructor, not a copy, and every edit changes it in place,
     * so the caller sees the result.
     */
    private List<CardItem> items;
    private Context context;

    public FuncEditAdapter(Context context, List<CardItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public CardHolder createHolder(ViewGroup parent, int viewType)
    {
        return new CardHolder(LayoutInflater.from(context).inflate(R.layout.control_edit_card_func, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((CardHolder)holder, position);
    }

    public void bindHolder(CardHolder holder, int position)
    {
        CardItem item = items.get(position);
        holder.bind(item, holder);
    }

    /**
     * Counts mode 0 cards. After prepareItems, this is also the index just past the last of them,
     * which is where added cards are inserted.
     */
    public int countDefaultCards()
    {
        int count = 0;
        for(int i=0; i<items.size(); i++)
        {
            CardItem item = items.get(i);
            if(item.getMode() == 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts the mode 0 cards ahead of the others, each group keeping its order, so that the first
     * countDefaultCards positions hold the cards to save.
     */
    public void prepareItems()
    {
        List<CardItem> sorted = new java.util.ArrayList<>();
        for(CardItem item : items) if(item.getMode() == 0) sorted.add(item);
        for(CardItem item : items) if(item.getMode() != 0) sorted.add(item);
        items.clear();
        items.addAll(sorted);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Because the mode is the view type, a holder is created for one mode and reused only for
        // items of that same mode, which is why CardHolder can fix its mode in the constructor.
        return items.get(position).getMode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    /**
     * Swaps the two entries and reports the change to the list as one row moving from from to to.
     */
    public void moveItem(int from, int to)
    {
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Returns the function type of the item at the given index; the parameter is used as a list
     * position.
     */
    public int getFuncId(int viewType)
    {
        return items.get(viewType).getFuncType();
    }

    public void removeItem(int index)
    {
        items.remove(index);
        notifyItemRemoved(index);
    }

    public class CardHolder extends RecyclerView.ViewHolder
    {
        private TextView label;
        private ImageButton deleteButton;
        private ImageView iconView;
        private ImageView moveView;

        /**
         * actionIconRes is set only for modes 0 and 1.
         */
        private int actionIconRes;
        private int iconRes;

        private int mode;

        private int funcType;

        private CardHolder boundHolder;

        /**
         * The mode passed in is the view type from onCreateViewHolder, that is, the item's mode.
         * All three controls start visible, and updateIcons hides the ones a mode does not use.
         */
        public CardHolder(View itemView, final int mode)
        {
            super(itemView);

            this.mode = mode;

            TextView label = (TextView)itemView.findViewById(R.id.txtFunc);
            ImageButton deleteButton = (ImageButton)itemView.findViewById(R.id.imgBtnDelete);
            ImageView iconView = (ImageView)itemView.findViewById(R.id.imgViewIcon);
            ImageView moveView = (ImageView)itemView.findViewById(R.id.imgViewMove);
            this.label = label;
            this.deleteButton = deleteButton;
            this.iconView = iconView;
            this.moveView = moveView;

            deleteButton.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            moveView.setVisibility(View.VISIBLE);

            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The holder's creation mode picks the action: delete for mode 0, add for mode
                    // 1, and nothing for mode 2.
                    if(CardHolder.this.mode == 0)
                    {
                        removeAndAppend();
                    }
                    else if(CardHolder.this.mode == 1)
                    {
                        removeAndInsert();
                    }
                }
            });

        }

        private void updateIcons()
        {
            // Function types 16 through 19 share the control icon, and each of 20 to 27 has its
            // own.
            if(funcType == 16
                || funcType == 17
                || funcType == 18
                || funcType == 19)
            {
                iconRes = R.drawable.ic_card_control;
            }
            else if(funcType == 20)
            {
                iconRes = R.drawable.ic_card_schedule;
            }
            else if(funcType == 21)
            {
                iconRes = R.drawable.ic_card_energy;
            }
            else if(funcType == 22)
            {
                iconRes = R.drawable.ic_card_engineer;
            }
            else if(funcType == 23)
            {
                iconRes = R.drawable.ic_card_hygienic;
            }
            else if(funcType == 24)
            {
                iconRes = R.drawable.ic_card_gpsinverter;
            }
            else if(funcType == 25)
            {
                iconRes = R.drawable.ic_card_airpurification;
            }
            else if(funcType == 26)
            {
                iconRes = R.drawable.ic_card_humidity;
            }
            else if(funcType == 27)
            {
                iconRes = R.drawable.ic_card_sleep;
            }

            if(this.mode == 0)
            {
                //delete - 0
                actionIconRes = R.drawable.ic_btn_delete;
            }
            else if(this.mode == 2)
            {
                //normal - 2
                this.deleteButton.setVisibility(View.GONE);
                this.iconView.setVisibility(View.GONE);
                // INVISIBLE hides the move handle but keeps its space in the layout, unlike the
                // GONE views above.
                this.moveView.setVisibility(View.INVISIBLE);
            }
            else if(this.mode == 1)
            {
                //add - 1
                this.moveView.setVisibility(View.INVISIBLE);
                actionIconRes = R.drawable.ic_btn_add;
            }
            this.deleteButton.setImageResource(this.actionIconRes);
            this.iconView.setImageResource(this.iconRes);
        }

        /**
         * Moves this card out of the mode 0 group to the end of the list as mode 1, keeping its
         * function type and label. For example, with A and B in mode 0 and C in mode 1, deleting A
         * gives B, C, then A in mode 1.
         */
        private void removeAndAppend()
        {
            removeItem(boundHolder.getAdapterPosition());
            // A new CardItem is created because the mode belongs to the item and decides which
            // holder type shows it.
            items.add(new CardItem(1, this.funcType, this.label.getText().toString()));
            // A full refresh follows the removal notice so that the appended item and any changed
            // view types are redrawn.
            FuncEditAdapter.this.notifyDataSetChanged();
        }

        /**
         * Moves this card into the mode 0 group, counting after the removal. For example, with A
         * and B in mode 0 and C in mode 1, adding C removes it, counts 2 and inserts at index 2,
         * giving A, B, C all in mode 0.
         */
        private void removeAndInsert()
        {
            removeItem(boundHolder.getAdapterPosition());
            items.add(FuncEditAdapter.this.countDefaultCards(), new CardItem(0, this.funcType, this.label.getText().toString()));
            FuncEditAdapter.this.notifyDataSetChanged();
        }

        public void bind(CardItem item, CardHolder holder)
        {
            label.setText(item.getLabel());
            // funcType must be set before updateIcons, which reads it, and before any tap, which
            // copies it into the new CardItem.
            this.funcType = item.getFuncType();

            // bindHolder passes the holder itself, so boundHolder.getAdapterPosition() gives the index for removal.
            this.boundHolder = holder;
            updateIcons();
        }
    }
}
