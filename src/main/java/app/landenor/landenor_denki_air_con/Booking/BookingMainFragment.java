/*
 * Runs a two-tab booking screen in which a FragmentTabHost and a ViewPager are kept in step:
 * picking a tab moves the pager, and swiping the pager picks the matching tab. onCreateView
 * inflates the layout, stores the child fragment manager in a static field, sets up the tab host
 * and wires both listeners. onActivityCreated then posts setupTabs to the UI thread with a
 * half-second delay. That call adds the tabs, gives the pager its adapter and hides the progress
 * overlay, which consumes touches while it is visible. onDestroy clears the shared manager only if
 * it still belongs to this instance.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

public class BookingMainFragment extends Fragment {
	private static String TAG = "BookingMain_Fragment";
	/**
	 * Static, so every instance shares it. onCreateView overwrites it with the newest instance's
	 * child manager, and setupTabs later hands it to the pager adapter.
	 */
	public static FragmentManager fragmentManager;
	private Context appContext;
	private DeviceManagement      deviceManagement;
	private TabWidget             tabWidget;
	private FragmentTabHost       tabHost;
	private BookingViewPagerAdapter pagerAdapter;
	private ViewPager             viewPager;
	private ImageButton           slideMenuButton;
	private FrameLayout           progressLayout;
	private ServiceApiClient repository;

	/**
	 * Inflates the tab layout with no parent and sets the string resource title_id on its text
	 * view, giving one tab indicator.
	 */
	private View createTabView(final Context context, int title_id) {
		View view = LayoutInflater.from(context).inflate(R.layout.service_booking_tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.textView);
		tv.setText(title_id);
		return view;
	}

	/**
	 * Both tabs are backed by BookingListFragment with no arguments. The method needs onCreateView
	 * to have run first, because tabHost, viewPager and the static fragmentManager are assigned
	 * there.
	 */
	public synchronized void setupTabs() {
		// Setup tab 1
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createTabView(tabHost.getContext(), R.string.service_booking_upcoming_title)), BookingListFragment.class, null);
		// Setup tab 2
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createTabView(tabHost.getContext(), R.string.service_booking_history_title)), BookingListFragment.class, null);

		// Init ViewPager
		pagerAdapter = new BookingViewPagerAdapter(fragmentManager);
		// Tabs and pages are linked only by index through the two listeners set in onCreateView,
		// so the adapter's page order must match the tab order.
		viewPager.setAdapter(pagerAdapter);
	}

	// The onActivityCreated function for booking main fragment
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The worker thread only hops back to the UI thread. The Handler created there is bound to
		// the main looper, and postDelayed defers setupTabs by 500 ms.
		Thread thread = new Thread() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								setupTabs();
								// An INVISIBLE view no longer receives touch events, so hiding the
								// overlay here also ends its touch blocking.
								progressLayout.setVisibility(View.INVISIBLE);
							}
						}, 500);
					}
				});
			}
		};
		thread.start();
	}

	// The onCreateView function for booking main fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.w(TAG, "onCreateView");

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.service_booking_viewpager, container, false);

		// Init parameters
		fragmentManager    = getChildFragmentManager();
		// Used only by the slide-menu button's click listener.
		deviceManagement   = new DeviceManagement();
		appContext		   = getActivity().getApplicationContext();
		repository 		   = new ServiceApiClient();

		// Init UI views
		slideMenuButton = (ImageButton) view.findViewById(R.id.imBtnSlideMenu);
		viewPager       = (ViewPager) view.findViewById(R.id.pager);
		progressLayout  = (FrameLayout) view.findViewById(R.id.progressLayout);

		// Init tab layout
		tabHost   = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget)       view.findViewById(android.R.id.tabs);

		// Setup the tab
		tabHost.setup(getActivity(), fragmentManager, R.id.realtabcontent);

		// Set imageButton onClickListener
		slideMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deviceManagement.toggleLeftDrawer();
			}
		});

		// Set tab onTabChangeListener
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Maps the tab id to a page: "tab1" selects page 0 and every other id selects page 1.
			public void onTabChanged(String tabId) {
				// Set current tab
				if(tabId.equals("tab1")){
					viewPager.setCurrentItem(0);
				}
				else {
					viewPager.setCurrentItem(1);
				}
			}
		});

		// Supply viewPager with onPageChangeListener
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			// Mirrors the pager back to the tab host, so a swipe updates the highlighted tab.
			@Override
			public void onPageSelected(int position) {
				// Set current tab
				tabHost.setCurrentTab(position);
			}
		});

		// Consume touch events while the progress overlay is shown
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true consumes every touch on the overlay, so the views underneath
				// don't react while it is shown.
				return true;
			}
		});

		// With no container the fragment returns no view, although the layout was still inflated
		// and its listeners were attached.
		if (container == null) {
			return null;
		} else {
			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		// Another instance's onCreateView may have replaced the shared field with its own manager.
		// The identity check keeps this instance from clearing that newer value.
		if (fragmentManager == getChildFragmentManager()) {
			fragmentManager = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.w(TAG, "onDestroyView");
		// Leaves the overlay hidden when the view is torn down.
		progressLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "onStop");
	}
}
