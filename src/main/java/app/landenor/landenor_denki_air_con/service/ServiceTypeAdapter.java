/*
 * Feeds the service type list of ServiceSelectFragment. Every position gets its own view type, so
 * position 0 builds a header card with the device part hidden and the other positions build type
 * cards. A click on any row past the header reports the position to the listener, moves
 * selectedPosition and refreshes the old and new rows. bindItem then draws a row highlighted only
 * when it is at selectedPosition. Type values 1, 2 and 3 choose the cleaning, repair and
 * repair-plus-cleaning text and icons.
 */
package app.landenor.landenor_denki_air_con.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceTypeAdapter extends RecyclerView.Adapter
{
    public static int typeCount;
    /**
     * Filled by copying the caller's elements, so later changes to that list do not reach the
     * adapter.
     */
    private List<Integer> types = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Starts at 0, the header, whose device card is invisible, so no type card is highlighted
     * before the first click.
     */
    private int selectedPosition = 0;

    public ServiceTypeAdapter(List<Integer> types) {
        this.types.addAll(types);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class ServiceTypeViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout cardDevice;
        public LinearLayout cardDeviceText;
        public LinearLayout cardDeviceNext;
        public TextView typeNameText;
        public ImageView iconView;
        public CardView cardView;

        /**
         * viewType equals the adapter position, because getItemViewType returns the position.
         */
        ServiceTypeViewHolder(final View itemView, int viewType) {
            super(itemView);

            cardDevice = itemView.findViewById(R.id.cardDevice);
            cardDeviceText = itemView.findViewById(R.id.cardDeviceText);
            cardDeviceNext = itemView.findViewById(R.id.cardDeviceNext);
            typeNameText = itemView.findViewById(R.id.txtTypeName);
            iconView = itemView.findViewById(R.id.imgIcon);
            cardView = itemView.findViewById(R.id.cardSelectView);

            // Alpha is 0, so the card's own background is transparent.
            cardView.setBackgroundColor(0x00FFFFFF);

            if (viewType == 0)
            {
                cardDevice.setVisibility(View.INVISIBLE);
                cardDeviceText.setVisibility(View.VISIBLE);
                cardDeviceNext.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                    {
                        int position = getAdapterPosition();

                        // position 0 is the header row and cannot be selected
                        if (position != -1 && position > 0)
                        {
                            // The listener runs first, so the fragment has the new selection
                            // before any row is redrawn.
                            listener.onItemClick(itemView, position);

                            // The rebind this schedules runs after selectedPosition has moved, so
                            // the previous row is drawn unselected.
                            ServiceTypeAdapter.this.notifyItemChanged(selectedPosition);

                            selectedPosition = getAdapterPosition();

                            ServiceTypeAdapter.this.notifyItemChanged(selectedPosition);

                            // Highlights the clicked card at once instead of waiting for the
                            // scheduled rebind.
                            setSelectedState(position, true);
                        }
                    }
                }
            });
        }

        /**
         * Resets the card to the unselected look before setting the text. A value other than 1, 2
         * or 3 leaves the text and icon as inflated.
         */
        private void bindTypeText(int position)
        {
            cardDevice.setBackgroundResource(R.drawable.bg_outline_gray);

            typeNameText.setTextColor(0xFFC0C0C0);

            if (types.get(position) == 1) {
                // Casts the row's context to Activity, so the list must be inflated from an
                // Activity context or this throws ClassCastException.
                typeNameText.setText(((Activity) itemView.getContext()).getString(R.string.service_type_cleaning));

                iconView.setImageResource(R.drawable.ic_core19_clean);
            } else if (types.get(position) == 2) {
                typeNameText.setText(((Activity) itemView.getContext()).getString(R.string.service_type_repair));

                iconView.setImageResource(R.drawable.ic_core19_repair);
            } else if (types.get(position) == 3) {
                typeNameText.setText(((Activity) itemView.getContext()).getString(R.string.service_type_repair_cleaning));

                iconView.setImageResource(R.drawable.ic_core19_repair_clean);
            }
        }

        /**
         * Selected cards get an orange fill, white text and a white icon; unselected cards get a
         * gray outline, light gray text and the normal icon. For values outside 1 to 3, only the
         * background and text color change.
         */
        public void setSelectedState(int position, boolean isSelected)
        {
            if (isSelected)
            {
                cardDevice.setBackgroundResource(R.drawable.bg_solid_orange);

                typeNameText.setTextColor(0xFFFFFFFF);

                if (types.get(position) == 1) {
                    iconView.setImageResource(R.drawable.ic_core19_clean_white);
                } else if (types.get(position) == 2) {
                    iconView.setImageResource(R.drawable.ic_core19_repair_white);
                } else if (types.get(position) == 3) {
                    iconView.setImageResource(R.drawable.ic_core19_repair_clean_white);
                }
            } else {
                cardDevice.setBackgroundResource(R.drawable.bg_outline_gray);

                typeNameText.setTextColor(0xFFC0C0C0);

                if (types.get(position) == 1) {
                    iconView.setImageResource(R.drawable.ic_core19_clean);
                } else if (types.get(position) == 2) {
                    iconView.setImageResource(R.drawable.ic_core19_repair);
                } else if (types.get(position) == 3) {
                    iconView.setImageResource(R.drawable.ic_core19_repair_clean);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        recycleHolder((ServiceTypeViewHolder) holder);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Returning the position gives every row a distinct view type. A holder built for the header,
     * whose visibility was set once in its constructor, is therefore never rebound to a type row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public ServiceTypeViewHolder createHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflator = LayoutInflater.from(context);

        // Header and type rows inflate the same card layout and differ only in the visibility set
        // in the holder constructor.
        View containerView = inflator.inflate(R.layout.service_card_select_type, parent, false);

        return new ServiceTypeViewHolder(containerView, viewType);
    }

    public void recycleHolder(ServiceTypeViewHolder holder) {
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((ServiceTypeViewHolder) holder, position);
    }

    /**
     * Order matters: bindTypeText resets every row to the unselected look, and setSelectedState
     * then redraws only the row at selectedPosition. Example: with selectedPosition 2, row 2 gets
     * the orange card and row 1 the gray outline.
     */
    @SuppressLint("LongLogTag")
    public void bindItem(ServiceTypeViewHolder viewHolder, int position)
    {
        viewHolder.bindTypeText(position);

        viewHolder.setSelectedState(position, selectedPosition == position);
    }
}
