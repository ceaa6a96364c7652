package app.landenor.landenor_denki_air_con.devices;

import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * GPS inverter card of the control_more_card_gpsinverter layout: the same location display as
 * the map card; it keeps the page's fragment manager it is built with.
 */
public class GpsInverterViewHolder extends MapViewHolder {
    protected FragmentManager fragmentManager;

    public GpsInverterViewHolder(View itemView, FragmentManager manager) {
        super(itemView);
        fragmentManager = manager;
    }
}
