/*
 * Renders one selectable problem card and keeps its selection in sync with the fragment's static
 * selectedProblems map and Next button. At creation it reads the device language and shows the
 * Thai or English name of the problem at its position in AppState.jobLists.problems. Each tap
 * flips the card's own selected flag, recolours it, and adds or removes the entry keyed by the
 * position string. It then enables Next only while the map is non-empty, so btnNext must already
 * be set by the fragment.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class ProblemViewHolder extends RecyclerView.ViewHolder  {
    private Context context;
    private String language = "en";
    protected CardView cardView;
    protected LinearLayout deviceLayout;
    protected TextView problemText;
    protected boolean selected=false;
    protected int position;

    public ProblemViewHolder(View v, int position) {
        super(v);
        context = v.getContext();
        this.position = position;
        language = context.getResources().getConfiguration().locale.getLanguage();
        deviceLayout = v.findViewById(R.id.cardDevice);
        problemText = v.findViewById(R.id.txtProblem);
        cardView = (CardView)v.findViewById(R.id.cardSelectView);
        cardView.setBackgroundColor(0x00FFFFFF);

        Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        // Binding happens here because the adapter's onBindViewHolder does nothing; position must
        // be a valid index into AppState.jobLists.problems.
        this.bindProblem(this.position);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(ProblemViewHolder.this.position);
            }
        });
    }

    @SuppressLint("LongLogTag")
    private void bindProblem(int position){
        String issue;
        Log.e("RepairSelectProblem_ViewHolder","strLanguage = "+language);
        // Only the language code "th" selects the Thai name; any other language, or a null one,
        // falls back to English.
        if(language != null && language.equals("th")){
            issue = AppState.jobLists.problems.get(position).nameTh;
        }else{
            issue = AppState.jobLists.problems.get(position).nameEn;
        }
        problemText.setText(issue);
    }

    private void toggleSelection(int position) {
        String optionValue="";
        if(language != null && language.equals("th")){
            optionValue = AppState.jobLists.problems.get(position).nameTh;
        }else{
            optionValue = AppState.jobLists.problems.get(position).nameEn;
        }
        if (this.selected) {
            this.selected = false;
            this.deviceLayout.setBackgroundResource(R.drawable.bg_outline_gray);
            this.problemText.setTextColor(0xffc0c0c0);
            // The key is the position as text, the same key used when adding, so a second tap
            // removes exactly this card's entry.
            RepairSelectProblemFragment.removeSelectedProblem(position+"");
        } else {
            this.selected = true;
            this.deviceLayout.setBackgroundResource(R.drawable.bg_solid_orange);
            this.problemText.setTextColor(0xffffffff);
            RepairSelectProblemFragment.addSelectedProblem(position+"",optionValue);
        }

        // Checked after the add or remove above, so tapping the only selected card again disables
        // Next.
        if (RepairSelectProblemFragment.selectedProblems.size() == 0) {
            RepairSelectProblemFragment.btnNext.setBackgroundResource(R.drawable.bg_solid_gray);
            RepairSelectProblemFragment.btnNext.setEnabled(false);
        } else {
            RepairSelectProblemFragment.btnNext.setBackgroundResource(R.drawable.btn_solid_orange);
            RepairSelectProblemFragment.btnNext.setEnabled(true);
        }

    }

}
