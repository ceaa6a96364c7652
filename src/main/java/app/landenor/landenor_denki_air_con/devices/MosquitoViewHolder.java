/*
 * Holds the mosquito card's button and card view; the click handler is empty, so tapping the
 * button has no effect.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import app.landenor.landenor_denki_air_con.R;

public class MosquitoViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    protected CardView cardView;
    protected ImageButton mosquitoButton;

    public MosquitoViewHolder(View view) {
        super(view);

        context = view.getContext();

        mosquitoButton = (ImageButton) view.findViewById(R.id.imgBtnMosquito);
        cardView = (CardView) view.findViewById(R.id.cardMosquitoView);

        mosquitoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

}
