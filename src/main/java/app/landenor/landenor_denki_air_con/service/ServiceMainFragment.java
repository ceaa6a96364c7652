/*
 * Hosts the service flow and picks which inner screen fills cleaning_content_frame. onCreateView
 * stores the host activity and its support fragment manager in static fields, wires the menu
 * button to the side drawer, then calls checkJobStatus. checkJobStatus reads the stored job id and
 * action on a worker thread. With no id, it asks the API for the customer's technician and then
 * shows the type selection screen; otherwise it shows the accept or complete screen for that id.
 * The static show methods need onCreateView to have run first, and other screens write the header
 * text through the static titleView.
 */
package app.landenor.landenor_denki_air_con.service;

import android.app.Activity;
import android.content.Context;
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

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

public class ServiceMainFragment extends Fragment
{
    /**
     * Static so the static show methods can reach it. It is set in onCreateView to the activity's
     * support manager, so each replace targets the activity-level frame.
     */
    public static FragmentManager fragmentManager;
    public FragmentManager childFragmentManager;

    private DeviceManagement deviceManagement;

    private ServiceApiClient api;

    private Context context;
    /**
     * Static so the show methods can post their transactions to the UI thread through it.
     */
    private static Activity activity;

    private ImageButton menuButton;
    /**
     * Static so the screens swapped in below can set the header text; ServiceTechAcceptFragment
     * writes to it in its own onCreateView.
     */
    public static TextView titleView;

    private final String logTag = "ServiceMain_Fragment";

    /**
     * The worker thread only posts the transaction to the UI thread, where fragment transactions
     * must run. Until some onCreateView has run, the static activity is null and the call does
     * nothing. commitAllowingStateLoss lets the replace go through even after the activity has
     * saved its state, at the price that the change can be lost on restore.
     */
    public static void showSelectFragment() {
        new Thread() {
            public void run() {
                // Read once into a local so the null check and the post use the same value, even
                // if another instance rewrites the static field.
                final Activity host = activity;
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceSelectFragment serviceSelectFragment = new ServiceSelectFragment();

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, R.anim.slide_out_left);
                        fragmentTransaction.replace(R.id.cleaning_content_frame, serviceSelectFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                });
            }
        }.start();
    }

    /**
     * Like showSelectFragment, this transaction is posted to the UI thread through activity. The
     * accept screen slides in from the right.
     */
    public static void showAcceptFragment(final String techId) {
        new Thread() {
            public void run() {
                final Activity host = activity;
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceTechAcceptFragment techFragment = new ServiceTechAcceptFragment(techId);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        fragmentTransaction.replace(R.id.cleaning_content_frame, techFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                });
            }
        }.start();
    }

    /**
     * Same pattern as showAcceptFragment, but puts the completion screen for techId in the frame.
     */
    public static void showCompleteFragment(final String techId) {
        new Thread() {
            public void run() {
                final Activity host = activity;
                if (host == null) {
                    return;
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceTechCompleteFragment techFragment = new ServiceTechCompleteFragment(techId);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        fragmentTransaction.replace(R.id.cleaning_content_frame, techFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                });
            }
        }.start();
    }

    /**
     * A null or empty id counts as no job and leads to fetchJobId. For a stored id, only the
     * actions "accept" and "complete" show a screen; any other action leaves the frame as it is.
     */
    private void checkJobStatus() {
        new Thread() {
            public void run() {
                String jobId = AppState.getJobId(context);
                String action = AppState.getJobAction(context);

                Log.e(logTag, "Job ID = " + jobId);

                if (jobId == null || jobId.equals(""))
                {
                    fetchJobId();
                } else {
                    if (action.equals("accept"))
                    {
                        showAcceptFragment(jobId);
                    } else if (action.equals("complete")) {
                        showCompleteFragment(jobId);
                    }
                }
            }
        }.start();
    }

    /**
     * Both callbacks end by showing the selection screen, so it appears whether or not the request
     * succeeds. They differ only in the tech id stored on the current job: the returned id on
     * success, an empty string on error.
     */
    private void fetchJobId() {
        api.requestTechIds(new ServiceApiClient.TechCallback()
        {
            @Override
            public void onSuccess(String techId) {
                AppState.jobLists.currentJob.techId = techId;
                showSelectFragment();
            }

            @Override
            public void onError(String paymentId, String paymentStatus) {
                // An empty string means the customer has no technician of their own, which disables the
                // "my tech" box when booking.
                AppState.jobLists.currentJob.techId = "";
                showSelectFragment();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.service_main_fragment, container, false);

        fragmentManager = getActivity().getSupportFragmentManager();
        childFragmentManager = getActivity().getSupportFragmentManager();

        deviceManagement = new DeviceManagement();

        // The application context is what the worker thread in checkJobStatus hands to AppState.
        context = getActivity().getApplicationContext();
        // Must be assigned before checkJobStatus below, because the show methods it reaches return
        // early while activity is null.
        activity = getActivity();

        api = new ServiceApiClient();

        menuButton = rootView.findViewById(R.id.imBtnSlideMenu);

        titleView = rootView.findViewById(R.id.txtTitle);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                deviceManagement.toggleLeftDrawer();
            }
        });

        // Runs on every view creation, so each time this fragment is shown the inner screen is
        // chosen again from stored state.
        checkJobStatus();

        // A null container returns no view, but the job check above has already started and can
        // still swap screens into the activity frame.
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
