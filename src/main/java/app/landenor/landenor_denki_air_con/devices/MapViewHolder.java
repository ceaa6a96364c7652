/*
 * Shows a unit location card: the constructor draws the "-" and off placeholder, then creates a
 * ManagementClient whose location callback redraws the card with the returned data. showLocation
 * is the one drawing path for both the placeholder and the result, and the GPS inverter card
 * inherits it.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.ManagementClient;
import app.landenor.landenor_denki_air_con.R;

/**
 * GPS inverter card: shows the unit's location event from the server (latitude, longitude and
 * whether it is on), as ManagementClient's location lookup returns it.
 */
public class MapViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected TextView locationText;
    protected TextView stateText;
    protected CardView card;

    public MapViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        locationText = (TextView) itemView.findViewById(R.id.txtLocation);
        stateText = (TextView) itemView.findViewById(R.id.txtGpsStatus);
        card = (CardView) itemView.findViewById(R.id.cardGpsView);
        showLocation(null);

        new ManagementClient(context, new ManagementClient.LocationCallback() {
            @Override
            public void onLocation(final ScheduleData scd) {
                // The redraw is posted to the UI thread of the hosting activity. When the view's
                // context is not an Activity, the result is dropped and the placeholder stays.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLocation(scd);
                        }
                    });
                }
            }
        });
    }

    protected void showLocation(ScheduleData scd) {
        // No data, or a missing latitude or longitude, shows the placeholder.
        if (scd == null || scd.latitude == null || scd.longitude == null) {
            locationText.setText("-");
            stateText.setText(R.string.control_more_gps_off);
        } else {
            locationText.setText(scd.latitude + ", " + scd.longitude);
            // enableEvent is compared as "1".equals, so a null value counts as off.
            stateText.setText("1".equals(scd.enableEvent) ? R.string.control_more_gps_on : R.string.control_more_gps_off);
        }
    }
}
