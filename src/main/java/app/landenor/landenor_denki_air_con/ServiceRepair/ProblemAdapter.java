/*
 * Supplies the rows of the problem list, one row per layout id passed in. Each position gets its
 * own view type, and all binding happens when the holder is created.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.landenor.libs.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class ProblemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SettingsStore.ServiceName> problems;
    private List<Integer> layoutIds = new ArrayList<>();

    public ProblemAdapter(List<Integer> ids, ArrayList<SettingsStore.ServiceName> problems) {
        this.layoutIds.addAll(ids);
        this.problems = new ArrayList<>();
        this.problems.addAll(problems);
    }

    @Override
    public int getItemCount() {
        return this.layoutIds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the position, so it indexes layoutIds and becomes the holder's position;
        // ProblemViewHolder binds its text in its constructor, which is why onBindViewHolder is
        // empty.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutIds.get(viewType), parent, false);
        return new ProblemViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }
}
