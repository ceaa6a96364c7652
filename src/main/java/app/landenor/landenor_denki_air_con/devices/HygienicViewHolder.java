/*
 * Binds the hygienic card's button, in the app font, to start HumidityMore_Control, the same
 * activity the humidity card's button opens. The card holds no unit state, and nothing refreshes
 * it.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

/**
 * Hygienic card: its button opens the page with the germ and health cards.
 */
public class HygienicViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    protected Button moreButton;
    protected CardView card;

    public HygienicViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        moreButton = (Button) itemView.findViewById(R.id.btnHygienicMore);
        card = (CardView) itemView.findViewById(R.id.cardHygienicView);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(tf);
        // The click uses the context the item view was inflated with, so the activity starts from
        // the page that shows the card.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, HumidityMore_Control.class));
            }
        });
    }
}
