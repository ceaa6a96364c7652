/*
 * Shows live engineering readings of the unit held by DeviceHolder.filterService, refreshing them
 * about once a second. onCreateView binds the text views and loads the SubError strings. It then
 * starts a Handler loop whose Runnable reschedules itself every 1000 ms and calls updateReadings.
 * updateReadings decodes bytes from the shared AirStatus's modeSettings and timerSettings into
 * temperatures, current, demand, frequency, compressor state and error text. onDestroyView removes
 * the pending Runnable to end the loop, and both the button and onPause leave via the fragment
 * back stack.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

// 
// Screen to display engineer details of the unit
// 
public class EngineerDetailFragment extends Fragment {

	// System service
	private Context appContext;
	private Handler uiHandler = new Handler();
	/**
	 * The same instance must both post and remove refreshTask for the loop to be cancelled.
	 */
	private Handler refreshHandler = new Handler();
	/**
	 * Kept so that onDestroyView can remove the pending callback.
	 */
	private Runnable refreshTask;

	// Device parameters
	private PollingTimer deviceSession;
	/**
	 * Status object taken once from the session; every refresh reads this same object.
	 */
	private AirStatus deviceState;
	
	// Control views
	private TextView errorCodeText;
	private TextView roomTempText;
	private TextView setTempText;
	private TextView inletTempText;
	private TextView outletTempText;
	private TextView compStatusText;
	private TextView freqText;
	private TextView demandText;
	private TextView currentText;
	private TextView ambientText;
	private TextView midCoilText;
	private TextView dischargeText;
	private Button techDetailButton;
	/**
	 * Indexed directly by error codes 1 to 34, so the SubError array needs at least 35 entries.
	 */
	private String[] subErrorTexts;
	
	// Initialization
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_more_engineer_detail, container, false);

		// Setup system service
		appContext = this.getActivity().getApplicationContext();
		
		// Set device param
		deviceSession = DeviceHolder.filterService;
		deviceState = deviceSession.status;
		
		// Initialize view
		errorCodeText = (TextView) view.findViewById(R.id.txtErrorCode);
		roomTempText = (TextView) view.findViewById(R.id.txtRoomTemp);
		setTempText = (TextView) view.findViewById(R.id.txtSetTemp);
		inletTempText = (TextView) view.findViewById(R.id.txtInletTemp);
		outletTempText = (TextView) view.findViewById(R.id.txtOutletTemp);
		compStatusText = (TextView) view.findViewById(R.id.txtCompStatus);
		freqText = (TextView) view.findViewById(R.id.txtFreq);
		demandText = (TextView) view.findViewById(R.id.txtDemand);
		currentText = (TextView) view.findViewById(R.id.txtCurrent);
		ambientText = (TextView) view.findViewById(R.id.txtAmbient);
		midCoilText = (TextView) view.findViewById(R.id.txtMidCoil);
		dischargeText = (TextView) view.findViewById(R.id.txtDischarge);
		techDetailButton = (Button) view.findViewById(R.id.btnTechnicDetail);
		
		techDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this screen by popping the back stack.
				getFragmentManager().popBackStack();
			}
		});
		
		subErrorTexts = getActivity().getResources().getStringArray(R.array.SubError);

		// Start display refresh activity
		this.startRefresh();
		
		// No view without a container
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
		// Stops the loop; otherwise the Runnable keeps posting itself and writing to views that
		// are gone.
		refreshHandler.removeCallbacks(refreshTask);
	}

	// Screen to lose focus, so leave the back stack entry
	@Override
	public void onPause() {
		super.onPause();
		
		// Pops only when the back stack holds an entry.
		if(this.getFragmentManager().getBackStackEntryCount() > 0)
			this.getFragmentManager().popBackStack();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Start refresh activity
	private void startRefresh() {
		this.refreshTask = new Runnable() {

			@Override
			public void run() {
				// The next run is queued before this one updates the views.
				refreshHandler.postDelayed(this, 1000);
				updateReadings();
			}
		};
		this.refreshHandler.removeCallbacks(refreshTask);
		// The first reading appears after 100 ms, then once a second.
		this.refreshHandler.postDelayed(this.refreshTask, 100);
	}

	// Refresh readings and update status
	private void updateReadings() {		
		// Masking with 0xFF reads the byte as 0 to 255. Set temperature is in half degrees, so 50
		// shows 25°c.
		setTempText.setText(String.valueOf((deviceState.modeSettings.getSlot2() & 0xFF) / 2) + "°c");
		// Inlet temperature is offset by 40, and 255 shows the error text: 65 shows 25°c.
		inletTempText.setText((deviceState.modeSettings.getSlot15() & 0xFF) == 255 ? appContext.getString(R.string.text_error) : String.valueOf((deviceState.modeSettings.getSlot15() & 0xFF) - 40) + "°c");
		// Room temperature is in quarter degrees, with 255 as the error value: 100 shows 25°c.
		roomTempText.setText((deviceState.modeSettings.getSlot3() & 0xFF) == 255 ? appContext.getString(R.string.text_error) : String.valueOf((deviceState.modeSettings.getSlot3() & 0xFF) / 4) + "°c");

		// modeSettings fields are read before applyStatus, and timerSettings fields after it.
		deviceState.applyStatus();
		
		outletTempText.setText("-");
		// Coil, ambient and discharge use the same offset of 40 and error value of 255 as the
		// inlet reading.
		midCoilText.setText((deviceState.timerSettings.getSlot0() & 0xFF) == 255 ? appContext.getString(R.string.text_error) : String.valueOf((deviceState.timerSettings.getSlot0() & 0xFF) - 40) + "°c");
		ambientText.setText((deviceState.timerSettings.getSlot3() & 0xFF) == 255 ? appContext.getString(R.string.text_error) : String.valueOf((deviceState.timerSettings.getSlot3() & 0xFF) - 40) + "°c");
		dischargeText.setText((deviceState.timerSettings.getSlot2() & 0xFF) == 255 ? appContext.getString(R.string.text_error) : String.valueOf((deviceState.timerSettings.getSlot2() & 0xFF) - 40) + "°c");
		// Current is in tenths of an amp: a word of 123 shows 12.3A.
		currentText.setText(String.valueOf(deviceState.timerSettings.getWord10() / (double)10) + "A");
		// Demand and frequency are printed as returned, without the unsigned mask.
		demandText.setText(String.valueOf(deviceState.timerSettings.getSlot16()) + "%");
		freqText.setText(String.valueOf(deviceState.timerSettings.getSlot9()) + "Hz"); 

		// Any code other than 1 (run) or 2 (delay) is shown as stopped.
		switch (deviceState.timerSettings.getSlot17() & 0xFF) {
			case 0:
				compStatusText.setText(R.string.acunit_text_status_stop);
				break;
			case 1:
				compStatusText.setText(R.string.acunit_text_status_run);
				break;

			case 2:
				compStatusText.setText(R.string.acunit_text_status_delay);
				break;
			default:
				compStatusText.setText(R.string.acunit_text_status_stop);
				break;
		}
		
		// Codes 1 to 34 pick a SubError string; 0 and anything outside that range show a dash.
		if(deviceState.timerSettings.getSlot29() > 0 && deviceState.timerSettings.getSlot29() < 35)
			errorCodeText.setText(subErrorTexts[deviceState.timerSettings.getSlot29()]);
		else
			errorCodeText.setText("-");
	}
}
