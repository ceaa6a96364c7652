/*
 * Shows a card with two technician counts and a progress bar: one request through
 * ServiceApiClient.requestPrices is started in the constructor. On success, max is shown as the
 * in-database count and value as the online count, and the bar shows value out of max. On error,
 * both counts read 0 and the bar is empty. Both callbacks post their view updates through the
 * context, which must be an Activity.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

public class TechViewHolder extends RecyclerView.ViewHolder{
    protected TextView inDatabaseText;
    protected TextView onlineText;
    protected CardView cardView;
    protected ProgressBar progressBar;
    private ServiceApiClient progressSource;
    private Context context;

    public TechViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        // Each holder makes its own client, so each new holder sends its own request.
        progressSource = new ServiceApiClient();

        inDatabaseText = (TextView) itemView.findViewById(R.id.txtTechInDataBase);
        onlineText = (TextView) itemView.findViewById(R.id.txtTechOnline);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarOrange);

        cardView = (CardView) itemView.findViewById(R.id.cardTechView);
        // An alpha of 00 makes the card background fully transparent.
        cardView.setBackgroundColor(0x00FFFFFF);

        this.bindProgress();
    }

    private void bindProgress(){
        progressSource.requestPrices(new ServiceApiClient.PriceCallback() {
            @Override
            public void onError(String errorHeader, String errorBody) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inDatabaseText.setText("0");
                        onlineText.setText("0");
                        // Max 100 with progress 0 draws an empty bar.
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }
                });
            }

            @Override
            public void onSuccess(final int max, final int value) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inDatabaseText.setText(""+max);
                        onlineText.setText(""+value);
                        // For example, max 20 and value 5 fill a quarter of the bar.
                        progressBar.setMax(max);
                        progressBar.setProgress(value);
                    }
                });
            }
        });
    }

}
