/*
 * Hosts the repair request flow: static methods replace the step fragment shown in
 * cleaning_content_frame, so step fragments can move the flow along without a reference to this
 * fragment. onCreateView fills the static fragment manager, host activity and API client and shows
 * the unit list; onDestroyView clears the manager and activity again. goNext gathers the current
 * job's fields and the problem photos, uploads them, and on success stores the returned ids and
 * shows the wait page, or on failure shows the server's message in a toast. The static methods
 * depend on onCreateView having run; goNext without it hits a null api.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Host of the repair request: the units, then the problems and photos, then the request is sent
 * and the wait page shown. The steps are swapped inside cleaning_content_frame, as
 * CleaningMainFragment does for cleaning.
 */
public class RepairNavigator extends Fragment {

    public static TextView titleView;
    /**
     * Static so the static step methods can reach them; the api client is not cleared in
     * onDestroyView.
     */
    private static FragmentManager fragmentManager;
    private static Activity hostActivity;
    private static ServiceApiClient api;
    private DeviceManagement deviceManagement;
    private static final String logTag = "RepairNavigator";

    private static void showStep(final Fragment step) {
        Activity activity = hostActivity;
        // With no host the step is dropped silently.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the Runnable, because onDestroyView can clear the manager
                // between posting and running.
                if (fragmentManager == null) return;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // No back-stack entry is added, so the Back button does not return to an earlier
                // step.
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.cleaning_content_frame, step);
                // commit() throws IllegalStateException if the activity has already saved its
                // state.
                transaction.commit();
            }
        });
    }

    /** From the unit list to the problems. */
    public static void showNextStep() {
        showStep(new RepairSelectProblemFragment());
    }

    /** From the problems back to the unit list. */
    public static void goBack() {
        showStep(new RepairSelectAcFragment());
    }

    /**
     * Sends the repair request: the chosen units, problems and photos of the job, with the phone
     * and place of the profile. On success the wait page counts down for a technician.
     */
    public static void goNext() {
        Map<String, File> files = new HashMap<>();
        // Photos are keyed problem_img1, problem_img2 and so on in list order; an empty list sends
        // no files.
        for (int i = 0; i < RepairSelectProblemFragment.pictureFiles.size(); i++) {
            files.put("problem_img" + (i + 1), RepairSelectProblemFragment.pictureFiles.get(i));
        }
        // The appointment time is the moment of sending, formatted in the phone's default time
        // zone.
        AppState.jobLists.currentJob.appointmentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // getValue returns "" when there is no profile or no such field, so these become empty
        // strings, never null.
        AppState.jobLists.currentJob.telephone = AppUtil.settings.getValue("telephone");
        AppState.jobLists.currentJob.latitude = AppUtil.settings.getValue("latitude");
        AppState.jobLists.currentJob.longitude = AppUtil.settings.getValue("longitude");
        Map<String, String> map = new HashMap<>();
        // serial, symptom and type are sent as the earlier steps left them on currentJob; HashMap
        // accepts null values.
        map.put("serial", AppState.jobLists.currentJob.serial);
        map.put("symptom", AppState.jobLists.currentJob.symptom);
        map.put("appointment_datetime", AppState.jobLists.currentJob.appointmentDateTime);
        map.put("telephone", AppState.jobLists.currentJob.telephone);
        map.put("latitude", AppState.jobLists.currentJob.latitude);
        map.put("longitude", AppState.jobLists.currentJob.longitude);
        map.put("type", AppState.jobLists.currentJob.type);
        api.requestUpload(files, map, new ServiceApiClient.NotifyJobCallback() {
            @Override
            public void onSuccess(String notifyId, String jobId) {
                // The ids are stored on the current job before the wait page is shown.
                AppState.jobLists.currentJob.jobId = jobId;
                AppState.jobLists.currentJob.notifyId = notifyId;
                // showStep posts to the UI thread, so whichever thread runs this callback is fine.
                showStep(new RepairWaitFragment());
            }

            @Override
            public void onError(String code, String message) {
                Log.e(logTag, "Repair request failed: " + code + " " + message);
                final Activity activity = hostActivity;
                final String text = message;
                // Without a host activity the failure is only logged.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.service_cleaning_main_fragment, container, false);
        // The activity's support manager, so the steps are replaced in the activity's fragment
        // container.
        fragmentManager = getActivity().getSupportFragmentManager();
        hostActivity = getActivity();
        api = new ServiceApiClient();
        deviceManagement = new DeviceManagement();
        ImageButton menuButton = rootView.findViewById(R.id.imBtnSlideMenu);
        titleView = rootView.findViewById(R.id.txtTitle);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManagement.toggleLeftDrawer();
            }
        });
        titleView.setText(R.string.service_repair_title);
        // Each new view starts the flow again at the unit list.
        showStep(new RepairSelectAcFragment());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears only when the stored activity is this fragment's, so destroying an older view
        // does not wipe the values a newer one set.
        if (hostActivity == getActivity()) {
            hostActivity = null;
            fragmentManager = null;
        }
    }
}
