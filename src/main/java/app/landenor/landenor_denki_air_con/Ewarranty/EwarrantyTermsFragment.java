/*
 * Displays the warranty terms layout with a back button that pops the fragment back stack, which
 * returns to whatever Ewarranty_Info.showTerms replaced. It also pops the stack each time it
 * pauses, so the terms page does not stay on top once the host leaves the foreground.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

public class EwarrantyTermsFragment extends Fragment {

	private Context context;
	private PollingTimer config;

	private Handler handler = new Handler();

	private Button backButton;

	private AirStatus session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.control_more_ewarranty_terms, container, false);

		context = getActivity().getApplicationContext();
		// Both fields read the shared DeviceHolder.filterService, which must be set before this
		// view is created, or reading its status throws a NullPointerException.
		config = DeviceHolder.filterService;
		session = DeviceHolder.filterService.status;

		this.backButton = (Button) view.findViewById(R.id.btnEwarrantyTerms);

		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		if (container == null) {

			return null;
		}

		return view;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

		// Pausing removes the top back-stack entry, so when the activity comes back the terms page
		// is gone and the earlier content shows again; the check skips the pop when nothing was
		// added.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
