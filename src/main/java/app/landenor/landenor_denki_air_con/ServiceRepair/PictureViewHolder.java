/*
 * Shows one tile of the problem-picture grid and routes touches on it to the dialogs owned by
 * RepairSelectProblemFragment. The adapter passes type 1 for the camera tile: tapping it opens the
 * fragment's picture-source sheet. Any other type is a real picture: tapping it opens it full size
 * in a dialog built here. A long press stores the tile index in the fragment's static
 * selectedPosition and opens the delete sheet, whose button then removes that index. Those static
 * dialogs must already exist, so the fragment's view has to be created before any tile can be
 * touched.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.landenor.landenor_denki_air_con.R;

public class PictureViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected Bitmap bitmap;
    /**
     * The picture's position in the fragment's picture lists, which are kept index-aligned, so
     * deleting at this index removes the right bitmap, file and name together.
     */
    protected int index;
    /**
     * 1 marks the trailing camera tile, and any other value a stored picture; both click listeners
     * branch on it.
     */
    protected int type;
    protected ImageView imageView;
    Bitmap dialogBitmap;
    AlertDialog dialog;

    @SuppressLint("LongLogTag")
    public PictureViewHolder(View v, Bitmap bitmap, int position, int type) {
        super(v);

        this.context = v.getContext();
        this.type = type;
        this.index = position;
        this.bitmap = bitmap;

        imageView = v.findViewById(R.id.imgViewBefore);
        imageView.setImageBitmap(this.bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PictureViewHolder.this.type == 1) {
                    RepairSelectProblemFragment.picDialog.show();
                } else {
                    showFullImage(PictureViewHolder.this.bitmap);
                }
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(PictureViewHolder.this.type!=1){
                    RepairSelectProblemFragment.selectedPosition = PictureViewHolder.this.index;
                    RepairSelectProblemFragment.deleteDialog.show();
                    return true;
                }
                // For the camera tile, returning false leaves the long press unconsumed, so the tap
                // handler may also run when the finger lifts.
                return false;
            }
        });

        initLayout();
    }

    private void initLayout(){
    }

    /**
     * A null bitmap opens nothing; the two Activity casts need the view's context to be an
     * Activity, or they throw ClassCastException.
     */
    private void showFullImage(Bitmap bitmap) {
        dialogBitmap = bitmap;
        if (dialogBitmap != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View alertLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.service_booking_imgview_dialog, null);
                    ImageView imgView = alertLayout.findViewById(R.id.imgView);
                    ImageButton exit = (ImageButton) alertLayout.findViewById(R.id.imBtnExit);
                    imgView.setImageBitmap(dialogBitmap);

                    // Not cancelable, so back and outside touches are ignored and only the exit
                    // button closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context);
                    builder.setView(alertLayout);
                    builder.setCancelable(false);
                    exit.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View toolbarView) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                    // Kept in a field because the exit listener is attached before the dialog
                    // exists and looks it up only when clicked.
                    dialog = builder.create();
                    dialog.show();
                }
            });
        }

    }
}
