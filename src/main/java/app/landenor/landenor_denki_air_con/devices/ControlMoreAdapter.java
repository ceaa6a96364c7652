/*
 * Builds the cards of a RecyclerView from a list of layout resource IDs, one card per entry. Each
 * position is its own view type, so onCreateViewHolder receives the position, inflates the layout
 * stored there and picks the holder class by matching that layout ID. The holders set themselves
 * up in their constructors, so binding does nothing. The fragment manager given to the constructor
 * is handed only to the GPS inverter holder.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class ControlMoreAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Holds layout resource IDs in display order. The constructor copies the caller's entries into
     * this list, so later changes to the caller's list do not reach the adapter.
     */
    private List<Integer> items = new ArrayList<>();
    private FragmentManager fragmentManager;

    public ControlMoreAdapter(List<Integer> items, FragmentManager manager) {
        this.items.addAll(items);
        fragmentManager = manager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so viewType in
        // onCreateViewHolder is an index into items. RecyclerView then never reuses one card's
        // holder for another position. For example, items [control, swing] gives types 0 and 1.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View thisView = LayoutInflater.from(parent.getContext()).inflate(items.get(viewType), parent, false);
        RecyclerView.ViewHolder resultViewHolder = null;

        // Two pairs of layouts share a holder: both mode layouts use ModeViewHolder2 and both fan
        // layouts use FanViewHolder. A layout ID with no case leaves resultViewHolder null.
        switch (items.get(viewType)) {
            case (R.layout.control_more_card_control):
                resultViewHolder = new ControlCardViewHolder(thisView);
                break;
            case (R.layout.control_more_card_mode_cool_only):
            case (R.layout.control_more_card_mode):
                resultViewHolder = new ModeViewHolder2(thisView);
                break;
            case (R.layout.control_more_card_ap_mosquito):
                resultViewHolder = new MosquitoViewHolder(thisView);
                break;
            case (R.layout.control_more_card_fan_ap):
            case (R.layout.control_more_card_fan):
                resultViewHolder = new FanViewHolder(thisView);
                break;
            case (R.layout.control_more_card_swing):
                resultViewHolder = new SwingViewHolder(thisView);
                break;
            case (R.layout.control_more_card_edit):
                resultViewHolder = new EditFunctionViewHolder(thisView);
                break;
            case (R.layout.control_more_card_gpsinverter):
                resultViewHolder = new GpsInverterViewHolder(thisView, fragmentManager);
                break;
            case (R.layout.control_more_card_gpsinverter_mapview):
                resultViewHolder = new MapViewHolder(thisView);
                break;
            case (R.layout.control_more_card_energy):
                resultViewHolder = new EnergyViewHolder(thisView);
                break;
            case (R.layout.control_more_card_humidity):
                resultViewHolder = new HumidityViewHolder(thisView);
                break;
            case (R.layout.control_more_card_airpurification):
                resultViewHolder = new AirPurificationViewHolder(thisView);
                break;
            case (R.layout.control_more_card_hygienic):
                resultViewHolder = new HygienicViewHolder(thisView);
                break;
            case (R.layout.control_more_card_ap_sleep):
                resultViewHolder = new ModeViewHolder(thisView);
                break;
            case (R.layout.control_more_card_schedule):
                resultViewHolder = new ScheduleViewHolder(thisView);
                break;
            case (R.layout.control_more_card_ewarranty):
                resultViewHolder = new EwarrantyActivateViewHolder(thisView);
                break;
            case (R.layout.control_more_card_ewarranty_detail):
                resultViewHolder = new EwarrantyInfoViewHolder(thisView);
                break;
            case (R.layout.control_more_card_engineer):
                resultViewHolder = new EngineerViewHolder(thisView);
                break;

        }
        return resultViewHolder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }
}
