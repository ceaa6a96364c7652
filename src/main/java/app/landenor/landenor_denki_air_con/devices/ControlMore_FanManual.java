/*
 * Manual fan control screen. The checkbox turns manual mode on or off through handleFlag on the
 * PollingTimer taken from DeviceHolder, and the text field sends a speed through writeByte. A
 * one-second Handler loop mirrors the status object into the checkbox and speed text. Each user
 * action sets pollCountdown so that those refreshes pause briefly and don't overwrite the change
 * on screen. onDestroy stops the loop.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

public class ControlMore_FanManual extends Activity {

	private PollingTimer fanController;

	/** Acquired air conditioner status. */
	private AirStatus airConState;
	private ImageButton exitButton;
	private CheckBox manualCheckBox;
	private EditText speedInput;
	private TextView currentSpeedText;
	private Button setSpeedButton;


	private boolean active = false;

	/** Handler used to update screen synchronously with main thread. */
	private Handler handler = new Handler();
	/** Polling task instance. */
	private Runnable pollRunnable;

	/** Countdown timer for ignoring polling result in waiting condition. */
	private int pollCountdown;

	private void startPolling() {
		pollRunnable = new Runnable() {
			@Override
			public void run() {
				// Rescheduling first keeps the one-second period; the first tick comes 100 ms
				// after startPolling. After an action sets the count to 6, six ticks, about six
				// seconds, only count down before the screen is refreshed.
				handler.postDelayed(this, 1000);
				if (pollCountdown > 0) {
					--pollCountdown;
				} else {
					// Bit 0x40 set: manual fan control is on.
					if ((airConState.modeSettings.getSlot81() & 0x40) == 0x40) {
						byte speed = airConState.modeSettings.getSlot6();
						// The shown speed is the slot value times ten, so 5 displays as 50.
						currentSpeedText.setText(speed * 10 + "");
						manualCheckBox.setChecked(true);
					} else {
						currentSpeedText.setText("-");
						manualCheckBox.setChecked(false);
					}
				}
			}
		};
		handler.removeCallbacks(pollRunnable);
		handler.postDelayed(pollRunnable, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_more_fanmanual);
		
		fanController = DeviceHolder.filterService;
		airConState = DeviceHolder.filterService.status;

		this.exitButton = (ImageButton) findViewById(R.id.btnControlExit);
		this.manualCheckBox = (CheckBox) findViewById(R.id.chkManualEnable);
		this.speedInput = (EditText) findViewById(R.id.eTxtSpeed);
		this.currentSpeedText = (TextView) findViewById(R.id.txtCurrentSpeed);
		this.setSpeedButton = (Button) findViewById(R.id.btnSetSpeed);

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		this.setSpeedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String speedStr = speedInput.getText().toString().trim();
				// Blank input sends 0. The byte cast keeps only the low 8 bits, so 300 is sent as
				// 44.
				int speedPer = 0;
				if (speedStr != null && !speedStr.equals(""))
					speedPer = Integer.parseInt(speedStr);

				pollCountdown = 6;
				fanController.writeByte((byte) speedPer);
			}
		});

		this.manualCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (manualCheckBox.isChecked())
					fanController.handleFlag(true);
				else
					fanController.handleFlag(false);
				pollCountdown = 6;
			}
		});

		startPolling();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending post ends the self-rescheduling loop, which would otherwise keep
		// running after the screen is gone.
		handler.removeCallbacks(pollRunnable);
	}
}
