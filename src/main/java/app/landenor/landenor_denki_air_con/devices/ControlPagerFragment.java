/*
 * Hosts the device control pager and decides which feature pages it offers before building them.
 * The device, adapter, child fragment manager and pager are static, so setupAdapter can be called
 * from anywhere, but only after onCreateView has set fragmentManager and pager. When online,
 * warranty status comes from the AppState cache or a WarrantyRepository lookup, and the feature
 * list comes from LoginPrefs; the progress overlay stays up until both have reported. When
 * offline, fixed defaults are chosen from the device mode. Each settings result, and the offline
 * branch, rebuilds the adapter after identity.functions changes.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.landenor.libs.PollingTimer;
import app.landenor.libs.AirSystemInfo.UnitInfo;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.Globals;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;
import app.landenor.ui_lib.VerticalViewPager;

/**
 * The fragment is built through a constructor that takes the device. The no-argument constructor
 * is used when the system re-creates it, and it keeps the static device.
 */
@SuppressLint("ValidFragment")
public class ControlPagerFragment extends Fragment
{
    //region --- Fields ---
    String tag = "ControlPager";

    private Context context;
    private WarrantyRepository webApi;
    private static ControlPagerAdapter adapter;
    /**
     * Shared by every instance and read by the static setupAdapter. Each call to
     * ControlPagerFragment(PollingTimer) replaces it for all instances.
     */
    public static PollingTimer device;

    private FrameLayout progressLayout;
    /**
     * settingLoaded and warrantyLoaded are written only on the UI thread. Whichever result arrives
     * second hides the progress overlay.
     */
    private boolean settingLoaded = false;
    private boolean warrantyLoaded = false;

    // Very important : child fragment view pager don't use the same fragment manager with current fragment view pager
    // Set it on created view
    private static FragmentManager fragmentManager;
    public static VerticalViewPager pager;
    //endregion

    public ControlPagerFragment() {
    }

    @SuppressLint("ValidFragment")
    public ControlPagerFragment(PollingTimer Device) {
        device = Device;
    }

    //region  --- Initial Steps ---
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity and is later passed to LoginPrefs from
        // a background thread.
        context =  getActivity().getApplicationContext();
        webApi = new WarrantyRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e(tag, "onCreateView");
        Log.e(tag, "savedInstanceState = " + savedInstanceState);

        // Must run before setupAdapter below, which builds the adapter with this manager.
        fragmentManager = getChildFragmentManager();

        View view = inflater.inflate(R.layout.control_viewpager, container, false);
        progressLayout = (FrameLayout) view.findViewById(R.id.progressLayout);
        pager = (VerticalViewPager) view.findViewById(R.id.pagerControl);

        // This first build uses whatever functions device.status already holds; the adapter is
        // built again once the settings are known.
        setupAdapter();

        // The thread only posts a Runnable back to the UI thread, so the block runs there after
        // onCreateView has returned.
        Thread thread = new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        byte mode = device.status.modeSettings.getSlot79();
                        // The & 0xFF turns the byte into 0..255, so a byte of -1 becomes 255 and
                        // falls to the default branches below.
                        int submode = device.status.modeSettings.getSlot80() & 0xFF;

                        if(!Globals.offlineMode) {
                            // Check warranty online and load the settings to set up the pages

                            // Check warranty

                            UnitInfo unit = AppState.systemInfo.findUnit(device.status.identity.serial);
                            // A cached unit settles warranty at once and marks it loaded.
                            // Otherwise loadWarranty fetches it in the background and shows the
                            // overlay.
                            if(unit == null) loadWarranty();
                            else {
                                // warrantyActive is true only when fanSpeed is non-null and
                                // non-empty.
                                if(unit.fanSpeed != null && !unit.fanSpeed.equals("")) device.status.warrantyActive = true;
                                else device.status.warrantyActive = false;

                                warrantyLoaded = true;
                            }

                            // Runs in both cases, so the overlay remains until the settings report
                            // as well.
                            loadUserSetting();
                        } else {
                            // Offline: use the default page settings
                            progressLayout.setVisibility(View.INVISIBLE);

                            // Mode 6 picks by submode. For example, submode 4 gives
                            // "APS,Fan,HC,SM,Engineer", and an unlisted submode such as 255 gets
                            // "APS,Fan,Engineer". Any other mode gets the Control list.
                            if(mode == 6) {
                                if (submode == 1 ) device.status.identity.functions = "APS,Fan,SM,Engineer";
                                else if ((submode == 2) || (submode == 4)) device.status.identity.functions = "APS,Fan,HC,SM,Engineer";
                                else if (submode == 8) device.status.identity.functions = "APS,HC,SM,Engineer";
                                else device.status.identity.functions = "APS,Fan,Engineer";
                            } else {
                                device.status.identity.functions = "Control,Mode,Fan,Swing,Engineer,APS";
                            }

                            setupAdapter();
                        }
                    }
                });
            }
        };
        thread.start();

        // Consumes every touch, so the pages underneath cannot be used while the overlay is
        // showing.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (container == null) {
            return null;
        }

        return view;
    }

    //endregion


    //region  --- View Pager ---
    public static synchronized void setupAdapter()
    {
        // Creates a new adapter on each call instead of refreshing the old one, so getItem is
        // asked again for pages built from the current device. Being static synchronized,
        // concurrent calls are serialised on the class.
        adapter = new ControlPagerAdapter(fragmentManager, device);
        pager.setAdapter(adapter);
    }
    //endregion


    //region Load Warranty & Setting
    private void loadUserSetting() {
        progressLayout.setVisibility(View.VISIBLE);
        // LoginPrefs is constructed on a background thread. Its callbacks write identity.functions
        // directly and return to the UI thread only for view work.
        new Thread(new Runnable() {
            @Override
            public void run() {

                new LoginPrefs(context, device.status.identity.serial, null, new LoginPrefs.CustomFunctionCallback() {
                    @Override
                    public void onSuccess(String setting) {

                        // Written before the activity check, so the device keeps the setting even
                        // if the fragment has been detached by now.
                        device.status.identity.functions = setting;
                        Log.e(tag, "GetUserSetting Success");

                        Activity activity = getActivity();
                        // getActivity returns null once the fragment is detached; the result is
                        // then dropped without touching any views.
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                settingLoaded = true;
                                if(warrantyLoaded) progressLayout.setVisibility(View.INVISIBLE);

                                // Set up the adapter again once the settings are loaded
                                setupAdapter();
                            }
                        });
                    }
                    @Override
                    public void onError(String error) {
                        // On failure, defaults are chosen by mode. Under mode 6, submode 2, 4 or 8
                        // gets the HC,SM list, while submode 1 and all others get a Fan list. Any
                        // other mode gets the full Control list.
                        byte mode = device.status.modeSettings.getSlot79();
                        int submode = device.status.modeSettings.getSlot80() & 0xFF;

                        if(mode == 6) {
                            if ((submode == 1))
                                device.status.identity.functions = "APS,Fan,Schedule,Engineer,GPS,Service";
                            else if ((submode == 2 || submode == 4 || submode == 8))
                                device.status.identity.functions = "APS,HC,SM,Schedule,Engineer,GPS,Service";
                            else
                                device.status.identity.functions = "APS,Fan,Schedule,Engineer,GPS,Service";
                        } else {
                            device.status.identity.functions = "Control,Mode,Fan,Swing,Schedule,Engineer,APS,GPS,Energy,Service";
                        }

                        Log.e(tag, error);

                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                settingLoaded = true;
                                if(warrantyLoaded) progressLayout.setVisibility(View.INVISIBLE);

                                // Set up the adapter again once the settings are loaded
                                setupAdapter();
                            }

                        });
                    }
                });
            }
        }).start();

    }

    private void loadWarranty() {
        progressLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lookup runs off the UI thread; only the flag and overlay updates return to
                // it.
                webApi.loadCustomer(device.status.identity.serial, new WarrantyRepository.CustomerListener() {
                    @Override
                    public void onFound(UnitInfo c_) {

                        Log.w(tag, "privSubmit : onSuccess");

                        // Caching the unit lets the next onCreateView resolve warranty through
                        // findUnit without another lookup.
                        AppState.systemInfo.addUnit(c_);

                        if(c_.fanSpeed != null && !c_.fanSpeed.equals("")) {
                            device.status.warrantyActive = true;
                            Log.w(tag, "EWarranty : Active");
                        }

                        else
                        {
                            device.status.warrantyActive = false;
                            Log.w(tag, "EWarranty : InActive");
                        }

                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                warrantyLoaded = true;
                                if(settingLoaded) progressLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(tag, "privSubmit : onFailed");

                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed lookup still counts as loaded so the overlay can close;
                                // warrantyActive keeps whatever value it already had.
                                warrantyLoaded = true;
                                if(settingLoaded) progressLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            }
        }).start();
    }
    //endregion


    //region --- Lifecycle ---
    @Override
    public void onStart() {
        super.onStart();
        Log.w(tag, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(tag, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(tag, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(tag, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(tag, "onDestroyView");
        progressLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(tag, "onDestroy");
    }

    //endregion
}
