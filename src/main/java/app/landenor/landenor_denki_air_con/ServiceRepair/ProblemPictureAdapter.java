/*
 * Feeds the picture grid from a prepared bitmap list, giving each position its own view type and
 * building a PictureViewHolder per tile. It also tells the holder whether its tile is the camera
 * placeholder.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

public class ProblemPictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Bitmap> pictures = new ArrayList<>();
    private int layoutId;
    private int pictureCount;

    public ProblemPictureAdapter(List<Bitmap> pictures, int pictureCount) {
        this.pictures.addAll(pictures);
        this.pictureCount = pictureCount;
    }


    @Override
    public int getItemCount() {
        return this.pictures.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        layoutId = R.layout.service_repair_card_select_problem_pic;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        int type = 0; // 0 =show picture, 1 = open dialog select picture
        // The fragment appends the camera bitmap only when fewer than 3 pictures are stored, so
        // only then is the last tile type 1; with 2 pictures the list has 3 entries and index 2
        // opens the picker, while with 3 pictures every tile is a real picture.
        if (pictureCount < 3 && viewType == pictures.size() - 1) {
            type = 1;
        }
        return new PictureViewHolder(view, pictures.get(viewType), viewType,type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
