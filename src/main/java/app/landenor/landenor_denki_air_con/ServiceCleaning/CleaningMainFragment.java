/*
 * Hosts the cleaning service flow: a header with title and menu button, and a frame whose content
 * is swapped between step fragments. onCreateView stores the activity's support FragmentManager,
 * the header TextView and the activity in static fields, then shows the air-conditioner selection
 * step. The static show methods that step screens call therefore work only between this fragment's
 * onCreateView and onDestroy. Each one replaces whatever is in R.id.cleaning_content_frame with a
 * new fragment instance and adds nothing to the back stack.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

public class CleaningMainFragment extends Fragment {
    public FragmentManager contentManager;
    /**
     * Static, so other classes can switch the flow's screens through the static show methods
     * without a reference to this fragment.
     */
    public static FragmentManager fragmentManager;
    /**
     * Shared header view; step fragments such as CleaningBookDoneFragment change its text
     * directly.
     */
    public static TextView titleText;
    private Context appContext;
    private ImageButton menuButton;
    private DeviceManagement deviceManagement;
    private ServiceApiClient helper;
    /**
     * Activity whose UI thread runs the posted transactions; null again after onDestroy of the
     * fragment that set it.
     */
    private static Activity hostActivity;

    /**
     * The new thread only posts the transaction to the UI thread, so the replace and commit run on
     * the main thread wherever this is called from.
     */
    public static void showSelectAcFragment() {
        final Thread csaThread = new Thread() {
            @Override
            public void run() {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = new CleaningSelectAcFragment();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(android.R.anim.slide_in_left, R.anim.slide_out_left);
                        transaction.replace(R.id.cleaning_content_frame, fragment);
                        transaction.commit();
                    }
                });
            }
        };
        csaThread.start();
    }

    public static void showSelectPriceFragment() {
        final Thread cspThread = new Thread() {
            @Override
            public void run() {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = new CleaningSelectPriceFragment();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(android.R.anim.slide_in_left, R.anim.slide_out_left);
                        transaction.replace(R.id.cleaning_content_frame, fragment);
                        transaction.commit();
                    }
                });
            }
        };
        cspThread.start();
    }

    /**
     * Replaces the content with a CleaningSelectLocationFragment that enters from the right.
     */
    public static void showTechFragment() {
        final Thread stThread = new Thread() {
            @Override
            public void run() {
                Fragment fragment = new CleaningSelectLocationFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.cleaning_content_frame, fragment);
                transaction.commit();
            }
        };
        stThread.start();
    }

    public static void showBookDoneFragment() {
        final Thread bdThread = new Thread() {
            @Override
            public void run() {
                Fragment fragment = new CleaningBookDoneFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.cleaning_content_frame, fragment);
                transaction.commit();
            }
        };
        bdThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.service_cleaning_main_fragment, container, false);
        fragmentManager = getActivity().getSupportFragmentManager();
        contentManager = getActivity().getSupportFragmentManager();
        deviceManagement = new DeviceManagement();

        appContext = getActivity().getApplicationContext();
        // These statics must be set before showSelectAcFragment below, whose posted task reads
        // hostActivity and fragmentManager.
        hostActivity = getActivity();

        // initialize the ServiceClient
        helper = new ServiceApiClient();

        menuButton = (ImageButton) rootView.findViewById(R.id.imBtnSlideMenu);
        titleText = (TextView) rootView.findViewById(R.id.txtTitle);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManagement.toggleLeftDrawer();
            }
        });

        titleText.setTextSize(16.0F);
        titleText.setText(R.string.service_cleaning_title);

        // The first step is shown as soon as the view is built; the posted task runs after
        // onCreateView has returned.
        showSelectAcFragment();

        if (container == null) {
            return null;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the statics only while they still point at this fragment's activity, so a newer
        // instance on another activity keeps its references. Clearing releases the activity and
        // view held in static fields.
        if (hostActivity == getActivity()) {
            fragmentManager = null;
            titleText = null;
            hostActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
