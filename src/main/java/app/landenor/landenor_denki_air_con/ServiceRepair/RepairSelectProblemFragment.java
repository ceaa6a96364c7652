/*
 * Drives the repair step where the user ticks problems, types extra text and attaches up to three
 * pictures before going on. onCreateView clears the shared static state, wires both lists and the
 * two bottom sheets, and starts loading the problem list from ServiceApiClient. Holders reach back
 * through the static fields: problem cards update selectedProblems and btnNext, picture tiles open
 * picDialog or deleteDialog. Pictures come back through onActivityResult, deletion goes through
 * selectedPosition, and each change rebuilds the grid adapter. On Next, updateJobSymptom joins the
 * choices into the current job's symptom before RepairNavigator moves on.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RepairSelectProblemFragment extends Fragment {
    String logTag = "RepairSelectProblem_Fragment";
    private Context context;

    private ProblemAdapter problemAdapter;
    private ProblemPictureAdapter pictureAdapter;
    private ServiceApiClient repairService;
    // UI widgets
    private EditText problemInput;
    private RecyclerView problemList;
    private RecyclerView pictureGrid;

    public static Button btnBack;
    public static Button btnNext;

    private Button btnCamera, btnGallery, btnCancel;
    private Button btnDelete, btnDeleteCancel;

    private final int sourceCamera = 0;
    private final int sourceGallery = 1;


    public static BottomSheetDialog picDialog;
    private View picSelectView;

    public static BottomSheetDialog deleteDialog;
    private View picDeleteView;

    private final int maxPictures = 100;
    /**
     * These three lists are parallel: the delete handler removes the same index from each, so they
     * must grow and shrink together.
     */
    public static List<Bitmap> pictures = new ArrayList<>();
    public static List<File> pictureFiles = new ArrayList<>();
    public static List<String> pictureNames = new ArrayList<>();

    /**
     * Key is the problem's list position as text and value its shown name; put with an existing
     * key replaces the name.
     */
    public static Hashtable<String, String> selectedProblems = new Hashtable<>();
    /**
     * Written by a picture tile's long press and read by the delete button.
     */
    public static int selectedPosition;
    /**
     * Set in updateJobSymptom: the number of selected problems, plus one when free text is
     * appended.
     */
    public static int selectedCount = 0;

    /**
     * Walks the values in Hashtable enumeration order, which does not follow the order of
     * selection; returns null when nothing is selected.
     */
    public static String getSelectedProblem(int index) {
        int idx = 0;
        String entry = null;
        for (String value : selectedProblems.values()) {
            entry = value;
            if (idx == index) {
                break;
            }
            idx++;
        }
        return entry;
    }

    public static void removeSelectedProblem(String id) {
        if (id == null || id.equals(""))
            return;
        selectedProblems.remove(id);

    }

    /**
     * A null or empty name is not stored.
     */
    public static void addSelectedProblem(String id, String optionId) {
        if (optionId == null || optionId.equals(""))
            return;
        selectedProblems.put(id, optionId);
    }

    @SuppressLint("LongLogTag")
    private void loadProblems() {
        // Reset before the request so the adapter built in onSuccess holds only this response. On
        // error the list stays empty, no adapter is set and the user is told.
        AppState.jobLists.problems = new ArrayList<>();
        repairService.requestServiceList(new ServiceApiClient.ServiceNameCallback() {

            @Override
            public void onError(String code, String message) {
                Toast.makeText(context, "Could not load service list: " + message,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(List<SettingsStore.ServiceName> problems) {
                AppState.jobLists.problems.addAll(problems);
                List<Integer> layouts = buildProblemLayouts();
                problemAdapter = new ProblemAdapter(layouts, AppState.jobLists.problems);
                problemList.setAdapter(problemAdapter);
            }
        });

    }

    // Open activity for select picture from device (camera or gallery)
    private void openPictureActivity(int sourceType) {
        Intent intent = new Intent(context, RepairSelectProblem_PictView.class);
        intent.putExtra("EXTRA_PICT_SELECT_TYPE", sourceType);
        // The source type is sent both as an extra and as the request code; onActivityResult does
        // not branch on the code.
        startActivityForResult(intent, sourceType);
    }

    /**
     * One identical card layout per loaded problem, so the adapter's item count equals the number
     * of problems.
     */
    private ArrayList<Integer> buildProblemLayouts() {
        ArrayList<Integer> layouts = new ArrayList<>();
        for (int i = 0; i < AppState.jobLists.problems.size(); i++) {
            int viewType = R.layout.service_repair_card_select_problem;
            layouts.add(viewType);
        }
        return layouts;
    }

    /**
     * Example: with 2 stored pictures the list holds those 2 plus the camera bitmap; with 3 it
     * holds just the 3.
     */
    private ArrayList<Bitmap> buildPictureList() {
        ArrayList<Bitmap> layouts = new ArrayList<>();
        layouts.addAll(pictures);
        if (layouts.size() < 3) {
            layouts.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_problem_camera));
        }
        return layouts;
    }

    /**
     * Example: selections "A" and "B" with typed text "noise" build ",A,B", drop the leading comma
     * and set "A,B,noise" with selectedCount 3. With no selection the symptom is left unchanged.
     */
    public void updateJobSymptom() {
        selectedCount = selectedProblems.size();
        if (selectedProblems.size() == 1) {
            AppState.jobLists.currentJob.symptom = new String(getSelectedProblem(0));
        } else if (selectedProblems.size() > 1) {
            String symptom = "";
            for (int i = 0; i < selectedProblems.size(); i++) {
                symptom += "," + getSelectedProblem(i);
            }
            if (!problemInput.getText().toString().trim().equals("")) {
                AppState.jobLists.currentJob.symptom = new String(symptom.substring(1)) + "," + problemInput.getText().toString();
                selectedCount = selectedProblems.size() + 1;
            } else {
                AppState.jobLists.currentJob.symptom = new String(symptom.substring(1));
            }
        }
        Log.d(logTag, "JobAirSymptom = " + AppState.jobLists.currentJob.symptom);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag,"onActivityResult = requestCode "+requestCode);

        // The grid is rebuilt from the static pictures list, with its size as pictureCount so the
        // camera tile appears only while fewer than 3 are stored.
        if (resultCode == Activity.RESULT_OK) {
            pictureAdapter = new ProblemPictureAdapter(buildPictureList(), pictures.size());
            pictureGrid.setAdapter(pictureAdapter);

            Log.d(logTag,"onActivityResult = resultCode "+resultCode);

        } else {
            Log.d(logTag,"onActivityResult = resultCode "+resultCode);
        }
        Log.d(logTag,"onActivityResult = Intent "+data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.service_repair_problem_fragment_2019, container, false);

        // Application context is used for toasts, assets and layout managers; the bottom sheets
        // below take getActivity() because a dialog needs an Activity window.
        context = getActivity().getApplicationContext();
        repairService = new ServiceApiClient();
        // The lists are static and outlive the fragment, so they are cleared on each view
        // creation; otherwise pictures from an earlier pass would show.
        pictures.clear();
        pictureFiles.clear();
        pictureNames.clear();

        problemInput= v.findViewById(R.id.eTxtProb);
        btnBack = v.findViewById(R.id.btnBack);
        btnNext = v.findViewById(R.id.btnNext);

        problemList= v.findViewById(R.id.recycProblemList);
        LinearLayoutManager problemLayoutManager = new LinearLayoutManager(context);
        problemLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        problemList.setLayoutManager(problemLayoutManager);
        problemList.setNestedScrollingEnabled(false);


        pictureGrid = v.findViewById(R.id.recyclerGrid);
        GridLayoutManager pictureLayoutManager = new GridLayoutManager(context, 6);
        pictureGrid.setLayoutManager(pictureLayoutManager);
        pictureAdapter = new ProblemPictureAdapter(buildPictureList(), pictures.size());
        pictureGrid.setAdapter(pictureAdapter);


        picSelectView = getLayoutInflater().inflate(R.layout.service_repair_problem_pic_select, null);
        // Stored in static fields so PictureViewHolder can show them; they must exist before the
        // grid's first touch.
        picDialog = new BottomSheetDialog(getActivity());
        picDialog.setContentView(picSelectView);

        picDeleteView = getLayoutInflater().inflate(R.layout.service_repair_problem_pic_delete, null);
        deleteDialog = new BottomSheetDialog(getActivity());
        deleteDialog.setContentView(picDeleteView);

        BottomSheetBehavior.from((View) picSelectView.getParent());
        BottomSheetBehavior.from((View) picDeleteView.getParent());

        btnCamera = picSelectView.findViewById(R.id.btnCamera);
        btnGallery = picSelectView.findViewById(R.id.btnGallery);
        btnCancel = picSelectView.findViewById(R.id.btnCancel);

        btnDelete = picDeleteView.findViewById(R.id.btnDelete);
        btnDeleteCancel = picDeleteView.findViewById(R.id.btnDeleteCancel);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picDialog.dismiss();
                openPictureActivity(sourceCamera);
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picDialog.dismiss();
                openPictureActivity(sourceGallery);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picDialog.dismiss();
            }
        });


        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.hide();
                if(pictures.size()>0){
                    // Removes at the index a tile stored on long press, from all three lists at
                    // once so they stay aligned.
                    pictures.remove(selectedPosition);
                    pictureFiles.remove(selectedPosition);
                    pictureNames.remove(selectedPosition);
                }
                // A new adapter is needed because positions shift and the camera tile may return;
                // deleting one of 3 pictures leaves 2 plus the camera tile.
                pictureAdapter = new ProblemPictureAdapter(buildPictureList(), pictures.size());
                pictureGrid.setAdapter(pictureAdapter);
            }
        });

        btnDeleteCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        // Set font

        Typeface thaiFont = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        btnBack.setTypeface(thaiFont);
        btnNext.setTypeface(thaiFont);



        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepairNavigator.goBack();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The symptom must be written before navigating, since the next step reads the
                // current job.
                updateJobSymptom();
                RepairNavigator.goNext();
            }
        });

        // Next starts disabled and the selection map empty; ProblemViewHolder enables Next again
        // once a card is ticked.
        btnNext.setBackgroundResource(R.drawable.bg_solid_gray);
        btnNext.setEnabled(false);
        selectedProblems.clear();
        loadProblems();
        // With no container the fully wired view is dropped and null is returned.
        if (container == null) {
            return null;
        }
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The static references are cleared so they stop holding dialogs tied to this Activity
        // after the view is gone.
        if (picDialog != null) {
            picDialog.dismiss();
            picDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
