/*
 * Binds the edit card, whose button, set in the app font, opens the ControlEditFunction screen
 * from the item view's context.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class EditFunctionViewHolder extends RecyclerView.ViewHolder{

    protected Button
            editButton;
    private Context
            context;

    public EditFunctionViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();

        // The layout must contain btnEdit; otherwise findViewById yields null and the setTypeface
        // call below fails.
        editButton = itemView.findViewById(R.id.btnEdit);

        // The typeface is created from the asset path again for every holder built.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        editButton.setTypeface(myTypeface);


        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditFunction();
            }
        });
    }

    private void openEditFunction() {
        Intent intent = new Intent(context, ControlEditFunction.class);
        context.startActivity(intent);
    }
}
