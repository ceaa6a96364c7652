/*
 * Shows an air purifier's live readings: a read-only particulate gauge with health text, a turbo
 * checkbox, and a three-step countdown panel. onCreate binds the views and takes the polling
 * service and its status object from DeviceHolder. It draws everything once through refreshState,
 * then starts a loop that repeats every second on the activity's Handler. Each tick sets whether
 * the turbo checkbox can be used from bit 0 of slot 0. When no command is pending, it also redraws
 * the quality gauge and turbo panel from the status words. The checkbox writes through
 * purifier.setEnabled, and onDestroy stops the loop.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.PollingTimer;
import app.landenor.libs.AirStatus;
import app.landenor.landenor_denki_air_con.R;

public class ControlMore_AirPurification_AP extends Activity {

	private TextView qualityStatus;
	private SeekBar qualitySeekBar;
	private CheckBox turboCheckBox;
	private TextView stepText;
	private TextView stepInfoText;
	private TextView timeLeftText;
	private ImageButton exitButton;
	private ImageView stepIcon;
	private ImageView ozoneImage;
	private LinearLayout defaultLayout;
	private LinearLayout extremeOzoneLayout;
	/**
	 * Kept in a field so onDestroy can remove the same Runnable that keeps reposting itself.
	 */
	private Runnable updateTask;
	
	private String logTag = "ControlMore_AirPurification";
	/**
	 * Both flags are set together from the checkbox; updateTurboState later overwrites
	 * turboRunning with whatever state it draws.
	 */
	private boolean turboEnabled = false;
	private boolean turboRunning = false;
	/**
	 * Shared service whose isLocked() is read as the turbo on/off state and whose setEnabled() is
	 * driven by the checkbox.
	 */
	private PollingTimer purifier;
	private AirStatus device;
	
	private Handler handler = new Handler();
	/**
	 * Last band drawn, 1 (good) to 6 (hazardous); it stays 0 until the first reading, so the first
	 * update always sets a thumb.
	 */
	private int qualityLevel = 0;
	/**
	 * Builds the refresh Runnable and schedules its first run 100 ms later; after that it reposts
	 * itself every 1000 ms until onDestroy removes it.
	 */
	private void startPolling() {
		 updateTask = new Runnable() {

	            @Override
	            public void run() {
					// Rescheduled before any work, so the one-second cadence does not depend on
					// what the rest of the run does.
					handler.postDelayed(this, 1000);
	            	
	            	AirStatus ps = device;
	            	
	            	// bit 0 of the status flags blocks the turbo toggle
	                if ((device.modeSettings.getSlot0() & (1 << 0)) == (1 << 0)) {
						turboCheckBox.setEnabled(false);
					} else {
						turboCheckBox.setEnabled(true);
					}

	            	if (ps != null) {
						// Skips the redraw while commandPending is set, so the screen keeps its
						// last values until the flag clears.
						if (!ps.commandPending) {
							updateQuality();
							// The turbo state comes from the service lock, and the low 16 bits of
							// word 18 are read as the seconds remaining.
							updateTurboState(purifier.isLocked(), ((int) ps.modeSettings.getWord18() & 0xffff));

						}
	            	}
	            }
	        };
		handler.removeCallbacks(updateTask);
		handler.postDelayed(updateTask , 100);  		


	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_more_ap_airpurification_2);
		
		purifier = DeviceHolder.filterService;
		// device is the status object of the same service as purifier, so isLocked() and the
		// status words describe one device.
		device = DeviceHolder.filterService.status;
		
		qualityStatus = (TextView)findViewById(R.id.txtQualityStatus);
		qualitySeekBar = (SeekBar)findViewById(R.id.seekAirQuality);
		turboCheckBox = (CheckBox)findViewById(R.id.chkTurboApsEnable);
		exitButton = (ImageButton)findViewById(R.id.btnAirPurificationExit);

		stepText = (TextView)findViewById(R.id.txtStep);
		stepInfoText = (TextView)findViewById(R.id.txtStepInfo);
		timeLeftText = (TextView)findViewById(R.id.txtTimeLeft);

		stepIcon = (ImageView)findViewById(R.id.imgViewStepIcon);
		ozoneImage = (ImageView)findViewById(R.id.imgViewOzone);

		defaultLayout = (LinearLayout)findViewById(R.id.layoutDefault);
		extremeOzoneLayout = (LinearLayout)findViewById(R.id.layoutExtremeOzone);

		// the seek bar only displays the air quality and ignores touches
		qualitySeekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch stops the user dragging the bar; only updateQuality sets
				// its progress.
				return true;
			}
		});
		
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		turboCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				turboEnabled = turboCheckBox.isChecked();
				turboRunning = turboEnabled;

				// Sends the new turbo state to the service before redrawing locally.
				purifier.setEnabled(turboRunning);

				// Draws a full seven-minute countdown at once (420 s gives "07 : 00", step 1, when
				// slot 27 exceeds 1) until the next poll redraws from word 18.
				updateTurboState(turboRunning, (7 * 60));
			}
		});
		refreshState();
		
		startPolling();
	}
	
	/**
	 * Mirrors state into the checkbox and turboRunning and picks which layout is visible; the
	 * countdown panel shows only when state is true and slot 27 exceeds 1. sec is split into
	 * minutes and seconds, e.g. 200 gives 3 and 20, shown as "03 : 20".
	 */
	private void updateTurboState(boolean state, int sec){
		int min, second;
		min = (int)sec / 60;
		second = (int)sec % 60;
		
		if(state == true){
			turboCheckBox.setChecked(true);
			turboRunning = true;

			if (device.modeSettings.getSlot27() > 1) {
				defaultLayout.setVisibility(View.INVISIBLE);
				extremeOzoneLayout.setVisibility(View.VISIBLE);

				timeLeftText.setText("Time left : " + String.format("%02d : %02d", min, second));

				// Above 300 s is step 1, 61 to 300 s is step 2, and 60 s or less is step 3; e.g.
				// 420 gives step 1, 200 gives step 2, 45 gives step 3.
				if (sec > 60 * 5) {
					stepText.setText("Step 1 of 3");
					stepInfoText.setText("Intensive Air Purification");
					stepIcon.setImageResource(R.drawable.ic_extreme_step_1);

				} else if (sec > 60){
					stepText.setText("Step 2 of 3");
					stepInfoText.setText("Clean Filter");
					stepIcon.setImageResource(R.drawable.ic_extreme_step_2);

				} else {
					stepText.setText("Step 3 of 3");
					stepInfoText.setText("Dissolve Residual Ozone");
					stepIcon.setImageResource(R.drawable.ic_extreme_step_3);
				}
			} else {

				defaultLayout.setVisibility(View.VISIBLE);
				extremeOzoneLayout.setVisibility(View.INVISIBLE);
			}

		}else{
			turboCheckBox.setChecked(false);
			turboRunning = false;

			defaultLayout.setVisibility(View.VISIBLE);
			extremeOzoneLayout.setVisibility(View.INVISIBLE);
		}

		// Runs at the end of every call, so the checkbox's enabled state follows bit 0 of slot 0
		// whichever path called in.
		if ((device.modeSettings.getSlot0() & (1 << 0)) == (1 << 0)) {
			turboCheckBox.setEnabled(false);
		} else {
			turboCheckBox.setEnabled(true);
		}
	}


	/**
	 * One-off full render used by onCreate: it sets the checkbox's enabled state, the ozone
	 * artwork and the layout, then calls updateTurboState, which sets the layout again.
	 */
	private void refreshState() {
		if ((device.modeSettings.getSlot0() & (1 << 0)) == (1 << 0)) {
			turboCheckBox.setEnabled(false);
		} else {
			turboCheckBox.setEnabled(true);
		}

		if (device.modeSettings.getSlot27() > 1) {
			// Only this method picks the ozone artwork; the polling loop never changes it
			// afterwards.
			ozoneImage.setImageResource(R.drawable.bg_ap_extreme_ozone);

			if(purifier.isLocked()) {
				defaultLayout.setVisibility(View.INVISIBLE);
				extremeOzoneLayout.setVisibility(View.VISIBLE);
			} else {
				defaultLayout.setVisibility(View.VISIBLE);
				extremeOzoneLayout.setVisibility(View.INVISIBLE);
			}

		} else {
			defaultLayout.setVisibility(View.VISIBLE);
			extremeOzoneLayout.setVisibility(View.INVISIBLE);
			ozoneImage.setImageResource(R.drawable.bg_ap_ozone_aps);
		}


		updateTurboState(purifier.isLocked(), ((int) device.modeSettings.getWord18()) & 0xffff);
	}


	// update air Quality
	@SuppressLint("LongLogTag")
	private void updateQuality(){
		Log.w(logTag, "onUpdate");
		
		AirStatus ps = device;
		int pm;

			 // Builds a 20-bit raw reading: the low 16 bits come from word 84, word 86 is shifted
			 // into the bits above, and the result is masked to 0xfffff.
			 pm = (int)ps.modeSettings.getWord84() & 0xffff;
			pm |= (int) ps.modeSettings.getWord86() << 16;
			pm &= 0xfffff;

			// pm / 100 is integer division done before widening to double, so the result keeps one
			// decimal: raw 12345 gives 123, then 12.3.
			double pmFinal = pm / 100;

			pmFinal = pmFinal / 10;


			// Bands are inclusive at the top (12, 35.4, 55.4, 150.4, 250.4) and map to progress 0
			// to 5 and levels 1 to 6; e.g. 12.3 lands in the moderate band.
			if (pmFinal <= 12) {
				// The thumb drawable is swapped only when the band changes, with qualityLevel
				// serving as the cache.
				if(qualityLevel != 1) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_good));
					// Only the good band resets the thumb offset; other bands keep whatever offset
					// the bar already has.
					qualitySeekBar.setThumbOffset(0);
				}
				qualityLevel = 1;
				qualitySeekBar.setProgress(0);

				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Good Air Quality: " + pmFinal + " (ug/m3)");

			} else if (pmFinal > 12 && pmFinal <= 35.4) {
				if(qualityLevel != 2) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_moderate));
				}
				qualityLevel = 2;

				qualitySeekBar.setProgress(1);
				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Moderate Air Quality: " + pmFinal + " (ug/m3)" + "\n\nRespiratory symptoms possible in unusually sensitive individuals, possible aggravation of heart or lung disease in people with cardiopulmonary disease and older adults.");
			} else if (pmFinal > 35.4 && pmFinal <= 55.4) {

				if(qualityLevel != 3) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy_sensitive));
				}

				qualityLevel = 3;


				qualitySeekBar.setProgress(2);
				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Unhealthy For Sensitive Groups: " + pmFinal + " (ug/m3)" +
						"\n\nIncreasing likelihood of respiratory symptoms in sensitive individuals, aggravation of heart or lung disease and\npremature mortality in people with cardiopulmonary disease and older adults."
				);
			} else if (pmFinal > 55.4 && pmFinal <= 150.4) {

				if(qualityLevel != 4) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_unhealthy));
				}
				qualityLevel = 4;


				qualitySeekBar.setProgress(3);
				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Unhealthy Air Quality: " + pmFinal + " (ug/m3)" +
						"\n\nIncreased aggravation of heart or lung disease and premature mortality in people with cardiopulmonary\ndisease and older adults; increased respiratory effects in general population."
				);
			} else if (pmFinal > 150.4 && pmFinal <= 250.4) {

				if(qualityLevel != 5) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_very_unhealthy));
				}

				qualityLevel = 5;


				qualitySeekBar.setProgress(4);
				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Very Unhealthy Air Quality: " + pmFinal + " (ug/m3)" +
						"\n\nSignificant aggravation of heart or lung disease and premature mortality in people with cardiopulmonary\ndisease and older adults; significant increase in respiratory effects in general population."
				);
			} else if (pmFinal > 250.4){

				if(qualityLevel != 6) {

					qualitySeekBar.setThumb(getResources().getDrawable(R.drawable.ic_ap_thumb_hazardous));
				}
				qualityLevel = 6;


				qualitySeekBar.setProgress(5);
				qualityStatus.setVisibility(View.VISIBLE);
				qualityStatus.setText("Hazardous Air Quality: " + pmFinal + " (ug/m3)" +
						"\n\nSerious aggravation of heart or lung disease and premature mortality in people with cardiopulmonary\ndisease and older adults; serious risk of respiratory effects in general population."
				);
			}
	}

	@Override
	protected void onStart() {

		super.onStart();
	}
	@Override
	protected void onResume() {

		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
	
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting loop; without this, the Runnable would keep running every
		// second and hold on to the closed activity.
		handler.removeCallbacks(updateTask);
	}
}
