/*
 * Lets the user pick a service type and shows how many technicians are online. onCreateView binds
 * the views, starts loadServiceTypes and observeProgress, and disables the next button. When the
 * type list arrives, buildTypeIds puts a header entry in front of the parsed type codes so list
 * positions match adapter positions. A row click stores the chosen code in selectedType and
 * enables the button. The next button writes that code to the current job and opens the cleaning
 * or repair screen through DeviceManagement; nextButton, adapter and selections are static and
 * shared by every instance.
 */
package app.landenor.landenor_denki_air_con.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.libs.SettingsStore.ServiceType;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServiceSelectFragment extends Fragment
{
    /**
     * Index 0 is the header placeholder. Index n of 1 or more holds the code of the n-th service
     * type, which the click listener reads by adapter position.
     */
    ArrayList<Integer> typeIds;

    private Context context;

    private ServiceApiClient api;
    private ProgressBar progressBar;
    private TextView databaseCountText;
    private TextView onlineCountText;
    public static Button nextButton;

    private RecyclerView typeList;
    public static ServiceTypeAdapter adapter;

    String logTag = "ServiceSelectAC_Fragment";

    /**
     * Stays 0 until a row is clicked, and 0 matches no branch in the next button's listener.
     */
    private int selectedType;

    public static Hashtable<String, String> selections = new Hashtable<String, String>();

    /**
     * Each typeCode must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException. Example: codes "1" and "3" give [header, 1, 3], so clicking position
     * 2 selects 3.
     */
    @SuppressLint("LongLogTag")
    private ArrayList<Integer> buildTypeIds(List<ServiceType> serviceTypes)
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();

        // first entry stands for the header row
        ids.add(R.layout.service_card_select_type);

        for (int i = 0; i < serviceTypes.size(); i++)
        {
            ids.add(Integer.parseInt(serviceTypes.get(i).typeCode));
        }

        return ids;
    }

    /**
     * On success the bar's max is the database count and its progress is the online count. For
     * example, 20 and 5 show a quarter-full bar. On error it shows zeros against a max of 100, so
     * the bar is empty. Both paths reach the UI thread through getActivity() and do nothing once
     * the fragment is detached.
     */
    private void observeProgress()
    {
        api.requestPrices(new ServiceApiClient.PriceCallback()
        {
            @Override
            public void onSuccess(final int techInDatabase, final int activeTechs)
            {
                final Activity activity = getActivity();
                if (activity == null)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        databaseCountText.setText("" + techInDatabase);
                        onlineCountText.setText("" + activeTechs);
                        // The max is set before the progress because ProgressBar clamps progress
                        // into its current range. In the other order, counts of 200 and 150
                        // against the default max of 100 would clamp to 100 and end half full
                        // instead of three quarters full.
                        progressBar.setMax(techInDatabase);
                        progressBar.setProgress(activeTechs);
                    }
                });
            }

            @Override
            public void onError(String methodName, String errorResponse)
            {
                final Activity activity = getActivity();
                if (activity == null)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        databaseCountText.setText("0");
                        onlineCountText.setText("0");
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }
                });
            }
        });
    }

    private void loadServiceTypes()
    {
        api.requestUpdates(new ServiceApiClient.TypeListCallback()
        {
            @Override
            public void onSuccess(List<ServiceType> types)
            {
                // A fresh adapter is built for each response and stored in the static field.
                typeIds = buildTypeIds(types);

                adapter = new ServiceTypeAdapter(typeIds);
                adapter.setListener(new ServiceTypeAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position) {
                        // Positions line up with typeIds because both start with the header entry,
                        // and the adapter never reports position 0.
                        selectedType = typeIds.get(position);

                        // Only the first click changes the button; later clicks just replace
                        // selectedType.
                        if (!nextButton.isEnabled())
                        {
                            nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
                            nextButton.setEnabled(true);
                        }
                    }
                });

                typeList.setAdapter(adapter);
            }

            // On error no adapter is set, so the list stays empty and the next button stays
            // disabled.
            @Override
            public void onError(String methodName, String errorResponse)
            {
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.service_select_type_recyclerview, container, false);

        context = getActivity().getApplicationContext();

        api = new ServiceApiClient();

        nextButton = rootView.findViewById(R.id.btnNext);
        databaseCountText = rootView.findViewById(R.id.txtTechInDataBase);
        onlineCountText = rootView.findViewById(R.id.txtTechOnline);

        progressBar = rootView.findViewById(R.id.progressBarOrange);

        typeList = rootView.findViewById(R.id.recycACList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        typeList.setLayoutManager(mLayoutManager);

        typeList.setNestedScrollingEnabled(false);

        loadServiceTypes();

        // Button Font

        Typeface font = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);

        nextButton.setTypeface(font);

        // The set is emptied on each view creation, so the check below always takes the first
        // branch. The button starts gray and disabled until a row click turns it orange and
        // enables it.
        selections.clear();

        if (selections.size() == 0)
        {
            nextButton.setBackgroundResource(R.drawable.bg_solid_gray);
            nextButton.setEnabled(false);
        } else {
            nextButton.setBackgroundResource(R.drawable.btn_solid_orange);
            nextButton.setEnabled(true);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                typeList.setAdapter(adapter);

                // Types 2 and 3 both open the repair screen. The stored type keeps them
                // apart. Any other value does nothing.
                if (selectedType == 1)
                {
                    AppState.jobLists.currentJob.type = "" + selectedType;

                    DeviceManagement.showServiceCleaning();
                } else if (selectedType == 2) {
                    AppState.jobLists.currentJob.type = "" + selectedType;

                    DeviceManagement.showServiceRepair();
                } else if (selectedType == 3) {
                    AppState.jobLists.currentJob.type = "" + selectedType;

                    DeviceManagement.showServiceRepair();
                }
            }
        });

        // Its callbacks write to the count texts and progress bar, so it must come after those
        // lookups.
        observeProgress();

        // A null container returns no view, even though both requests have already started.
        if (container == null) {
            return null;
        }

        return rootView;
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
