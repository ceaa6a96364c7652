/*
 * Shows how many technicians exist and how many are online, as two numbers and a progress bar.
 * Each new holder issues its own request to ServiceApiClient. The request answers through a
 * callback, and each result is posted to the UI thread, so the holder's context must be an
 * Activity.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

public class TechInfoViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ServiceApiClient repairService;
    protected TextView techInDataBase;
    protected TextView techOnline;
    protected ProgressBar progressBar;

    protected CardView cardView;

    public TechInfoViewHolder(View v) {
        super(v);
        context = v.getContext();
        repairService = new ServiceApiClient();
        techInDataBase = (TextView) v.findViewById(R.id.txtTechInDataBase);
        techOnline = (TextView) v.findViewById(R.id.txtTechOnline);
        progressBar = v.findViewById(R.id.progressBarOrange);

        cardView = (CardView) v.findViewById(R.id.cardTechView);
        cardView.setBackgroundColor(0x00FFFFFF);
        observeTechCounts();
    }

    private void observeTechCounts() {
        // Only the two counts are read from this callback's success result.
        repairService.requestPrices(new ServiceApiClient.PriceCallback() {

            @Override
            public void onSuccess(final int totalTechnicians, final int onlineTechnicians) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TechInfoViewHolder.this.techInDataBase.setText("" + totalTechnicians);
                        TechInfoViewHolder.this.techOnline.setText("" + onlineTechnicians);
                        // Example: 40 technicians with 12 online sets the bar to 12 of 40, so it
                        // is 30% full.
                        TechInfoViewHolder.this.progressBar.setMax(totalTechnicians);
                        TechInfoViewHolder.this.progressBar.setProgress(onlineTechnicians);
                    }
                });
            }

            @Override
            public void onError(String code, String message) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error both counts show 0 and the bar is empty on a 0 to 100 scale.
                        TechInfoViewHolder.this.techInDataBase.setText("0");
                        TechInfoViewHolder.this.techOnline.setText("0");
                        TechInfoViewHolder.this.progressBar.setMax(100);
                        TechInfoViewHolder.this.progressBar.setProgress(0);
                    }
                });
            }
        });
    }
}
