/*
 * Shows PollingTimer entries as cards in a RecyclerView. Because getItemViewType returns the
 * position itself, every row is its own view type, so each row gets a holder created with its
 * entry passed in and never rebound to another row's data.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private List<PollingTimer> items = new ArrayList<>();


    /**
     * Copies the list, so later adds or removes on the caller's list don't change the row count.
     */
    public DeviceListAdapter(List<PollingTimer> item){
        items.addAll(item);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        return createHolder(parent,viewType);
    }

    /**
     * viewType carries the row position: row 3 arrives as viewType 3 and its holder is built from
     * items.get(3).
     */
    public AirInfoViewHolder createHolder(ViewGroup parent,int viewType){
        View v =LayoutInflater.from(parent.getContext()).inflate(R.layout.devices_card_view,parent,false);
        Log.d("onCreateViewHolder","pos = "+viewType);
        AirStatus mad = items.get(viewType).status;
        return new AirInfoViewHolder(v,items.get(viewType),viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindHolder((AirInfoViewHolder)holder,position);
    }

    public void bindHolder(AirInfoViewHolder holder,int position){

    }

    @Override
    public int getItemViewType(int position){
        return position;
    }
}
