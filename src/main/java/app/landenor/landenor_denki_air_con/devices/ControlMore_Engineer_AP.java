/*
 * Runs an engineer screen that shows replacement levels for four filters (pre, scallop, HEPA, UFT)
 * and lets a long press reset each one. Both the status it reads and the service it calls come
 * from DeviceHolder.filterService. onCreate picks a layout, binds the views, clears the toggles,
 * wires the listeners and starts a Handler loop. That loop redraws the level text, the level
 * images and the background once per second. The loop is removed in onStop and onDestroy and
 * rebuilt in onRestart, so it only runs while the screen is started. A reset goes through a
 * confirmation dialog, which only appears when getSlot80() is at least 1.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

/**
 * Activity whose views are all bound in onCreate; every other method assumes those fields are
 * non-null.
 */
public class ControlMore_Engineer_AP extends Activity {
	
	private FrameLayout mainLayout;
	private ImageButton exitButton;
	private ToggleButton preFilterToggle, scallopFilterToggle, hepaToggle, uftToggle;
	private TextView preFilterText, scallopFilterText, hepaFilterText, uftFilterText;
	private TextView nextPreText, nextScallopText, nextHepaText, nextUftText;
	private ImageView preLevelImage, scallopLevelImage, hepaLevelImage, uftLevelImage;
	
	private String logTag = "ControlMore_Engineer";
	
	/**
	 * The refresh task currently posted; removeCallbacks in the lifecycle methods relies on this
	 * holding the same instance that was posted.
	 */
	private Runnable r;
    /**
     * Built with no Looper argument while the activity is constructed, so posted tasks run on that
     * thread's Looper and may touch views.
     */
    private Handler handler = new Handler();
    
    /**
     * Status snapshot holder read every tick; getSlot0, getSlot80, getWord22 and getSlot90..93 all
     * come from its modeSettings.
     */
    private AirStatus acState;
    private PollingTimer filterService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init
		acState = DeviceHolder.filterService.status;
		// acState is the status field read once here, so if the service later gets a new status
		// object this screen keeps reading the old one.
		filterService = DeviceHolder.filterService;
		
		// Set views
		if ( acState.modeSettings.getSlot80() >= 1) {
			// Both layouts must define every id looked up below, because the code casts and uses
			// each view without a null check.
			setContentView(R.layout.control_more_engineer_ap_2);
		} else {
			setContentView(R.layout.control_more_engineer_ap);
		}
		
		
		// Link UI views
		mainLayout = (FrameLayout)findViewById(R.id.frameTechnicMain);
		exitButton = (ImageButton)findViewById(R.id.btnEngineerExit);
		preFilterToggle = (ToggleButton)findViewById(R.id.tgBtnPreFilter);
		scallopFilterToggle = (ToggleButton)findViewById(R.id.tgBtnScallopFilter);
		hepaToggle = (ToggleButton)findViewById(R.id.tgBtnHEPA);
		uftToggle = (ToggleButton)findViewById(R.id.tgBtnUFT);
		preFilterText = (TextView)findViewById(R.id.txtPreFilter);
		scallopFilterText = (TextView)findViewById(R.id.txtScallopFilter);
		hepaFilterText = (TextView)findViewById(R.id.txtHEPAFilter);
		uftFilterText = (TextView)findViewById(R.id.txtUFTFilter);
		
		nextPreText = (TextView)findViewById(R.id.txtNextPre);
		nextScallopText = (TextView)findViewById(R.id.txtNextScallop);
		nextHepaText = (TextView)findViewById(R.id.txtNextHEPA);
		nextUftText = (TextView)findViewById(R.id.txtNextUFT);
		
		preLevelImage = (ImageView)findViewById(R.id.imgPreLv);
		scallopLevelImage = (ImageView)findViewById(R.id.imgScallopLv);
		hepaLevelImage = (ImageView)findViewById(R.id.imgHEPALv);
		uftLevelImage = (ImageView)findViewById(R.id.imgUFTLv);

		// Clear out toggles
		resetToggles();
		
		// Set UI listeners
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		preFilterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When getWord22() returns 0xFF the toggle still flips its checked state, but its
				// popup text and background stay as they were.
				if (acState.modeSettings.getWord22() != 0xFF) {
					if (isChecked) {
						preFilterText.setVisibility(View.VISIBLE);
						preFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status_top_popup);
					} else {
						preFilterText.setVisibility(View.INVISIBLE);
						preFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
					}
				}
			}
		});
		// Returning true consumes the long press, so the toggle does not also flip checked state
		// from the same touch.
		preFilterToggle.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The name passed here must match one of the literals tested in confirmReset's Yes
				// handler, or confirming does nothing.
				confirmReset("Pre-Filter");
				return true;
			}
		});
		scallopFilterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (acState.modeSettings.getWord22() != 0xFF) {
					if (isChecked) {
						scallopFilterText.setVisibility(View.VISIBLE);
						scallopFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status_top_popup);
					} else {
						scallopFilterText.setVisibility(View.INVISIBLE);
						scallopFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
					}
				}
			}
		});
		scallopFilterToggle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				confirmReset("Scallop-Filter");
				return true;
			}
		});
		hepaToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (acState.modeSettings.getWord22() != 0xFF) {
					if (isChecked) {
						hepaFilterText.setVisibility(View.VISIBLE);
						hepaToggle.setBackgroundResource(R.drawable.ic_technic_ap_status_top_popup);
					} else {
						hepaFilterText.setVisibility(View.INVISIBLE);
						hepaToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
					}
				}
			}
		});
		hepaToggle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				confirmReset("HEPA-Filter");
				return true;
			}
		});
		uftToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (acState.modeSettings.getWord22() != 0xFF) {
					if (isChecked) {
						uftFilterText.setVisibility(View.VISIBLE);
						uftToggle.setBackgroundResource(R.drawable.ic_technic_ap_status_top_popup);
					} else {
						uftFilterText.setVisibility(View.INVISIBLE);
						uftToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
					}
				}
			}
		});
		uftToggle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				confirmReset("UFT-Filter");
				return true;
			}
		});
		
		// The first refresh runs about 100 ms after creation, so values appear almost at once
		// instead of after a full second.
		startRefreshLoop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued tick so the task does not keep firing and touching views after the
		// activity is gone.
		handler.removeCallbacks(r);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// onStop already removed the task; startRefreshLoop then builds a fresh runnable and
		// queues it again.
		handler.removeCallbacks(r);
		startRefreshLoop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops ticking whenever the screen is not visible; onRestart is what resumes it.
		handler.removeCallbacks(r);
	}
	
	/**
	 * Builds a new self-reposting runnable and queues its first run after 100 ms; each later run
	 * is queued 1000 ms after the previous one started.
	 */
	private void startRefreshLoop() {
		r = new Runnable() {
	        @Override
	        public void run() {
	        	// Reposting before doing the UI work keeps the one-second cadence whatever the
	        	// refresh itself costs.
	        	handler.postDelayed(this, 1000);
	        	
	        	refreshLevels();

    			// Background colour depends on bit 0 of the flags
    			if ( (acState.modeSettings.getSlot0() & 0x01) == 0x01 ) 
    				mainLayout.setBackgroundColor(0xFFFEF4B7);
	            else mainLayout.setBackgroundColor(0xFFF8F8F8);
	        }
	    };
	    handler.removeCallbacks(r);
	    // Example: the tick at about 100 ms queues the next one for about 1100 ms, then 2100 ms,
	    // and so on until removed.
	    handler.postDelayed(r, 100);
	}

	/**
	 * Shows a non-cancelable Yes/No dialog naming the filter, and runs the matching reset only on
	 * Yes. When getSlot80() is below 1 it returns without showing anything, so the long press has
	 * no effect.
	 */
	private void confirmReset(final String filterName) {
		if ( acState.modeSettings.getSlot80() >= 1) {
			// Create confirmation dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView title = new TextView(this);
			TextView text = new TextView(this);
		
			// Config title
			title.setTypeface(null, Typeface.BOLD);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);
			title.setPadding(20, 20, 20, 20);
		
			// Config text body
			text.setGravity(Gravity.CENTER);
			text.setTextSize(16);
			text.setPadding(20, 20, 20, 20);
			
			// Assign dialog texts
			title.setText("Northwind Air App");
			text.setText("Please confirm reset\n" + filterName);
		
			// Add to dialog
			builder.setCustomTitle(title);
			builder.setView(text);
		
			// Add button listener
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Chooses the reset by comparing against the exact strings the long-press
					// listeners pass; an unknown name falls through all branches.
					if ( filterName.equals("Pre-Filter") )
						resetPreFilter();
					else if ( filterName.equals("Scallop-Filter") )
						resetScallopFilter();
					else if ( filterName.equals("HEPA-Filter") )
						resetHepaFilter();
					else if ( filterName.equals("UFT-Filter") )
						resetUftFilter();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Nothing to do
				}
			});
			// With cancel disabled, Back or an outside tap cannot dismiss the dialog; the user
			// must pick Yes or No.
			builder.setCancelable(false);
			
			// Show dialog
			builder.create();
			builder.show();
		}
	}
	/**
	 * Puts all four toggles back to unchecked with the plain background and hidden popup text,
	 * matching the unchecked branch of the listeners.
	 */
	private void resetToggles() {
		preFilterToggle.setChecked(false);
		scallopFilterToggle.setChecked(false);
		hepaToggle.setChecked(false);
		uftToggle.setChecked(false);
		
		preFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
		scallopFilterToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
		hepaToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
		uftToggle.setBackgroundResource(R.drawable.ic_technic_ap_status);
		
		preFilterText.setVisibility(View.INVISIBLE);
		scallopFilterText.setVisibility(View.INVISIBLE);
		hepaFilterText.setVisibility(View.INVISIBLE);
		uftFilterText.setVisibility(View.INVISIBLE);
	}	
	
	/**
	 * Each filter reset calls a different filterService method with 0: pre uses handleInt, scallop
	 * sendInt, HEPA receiveInt, UFT storeInt.
	 */
	private void resetPreFilter() {
		filterService.handleInt(0);
	}
	private void resetScallopFilter() {
		filterService.sendInt(0);
	}
	private void resetHepaFilter() {
		filterService.receiveInt(0);
	}
	private void resetUftFilter() {
		filterService.storeInt(0);
	}
	
	/**
	 * The text always shows the raw value, while the image uses three bands: above 65 gives lv3,
	 * 31 to 65 gives lv2, and 0 to 30 gives lv1. A negative value keeps the previous image.
	 * Example: 66 gives lv3, 65 gives lv2, 30 gives lv1, and -1 leaves the image as it was. The
	 * other three level methods use the same thresholds and images.
	 */
	private void updatePreFilterLevel(int percent) {
		nextPreText.setText("Next Pre-Filter Replacement: " + percent + " %");
		
		if ( percent > 65) {
			preLevelImage.setImageResource(R.drawable.ic_ap_uft_lv3);
		} else if ( percent > 30) {
			preLevelImage.setImageResource(R.drawable.ic_ap_uft_lv2);
		} else if ( percent < 0 ) {
			// Negative value: leave the image unchanged
		} else {
			preLevelImage.setImageResource(R.drawable.ic_ap_uft_lv1);
		}
	}
	private void updateScallopLevel(int percent) {
		nextScallopText.setText("Next Scallop-Filter Replacement: " + percent + " %");
		
		if ( percent > 65) {
			scallopLevelImage.setImageResource(R.drawable.ic_ap_uft_lv3);
		} else if ( percent > 30) {
			scallopLevelImage.setImageResource(R.drawable.ic_ap_uft_lv2);
		} else if ( percent < 0 ) {
			// Negative value: leave the image unchanged
		} else {
			scallopLevelImage.setImageResource(R.drawable.ic_ap_uft_lv1);
		}
	}
	private void updateHepaLevel(int percent) {
		nextHepaText.setText("Next HEPA Replacement: " + percent + " %");
		
		if ( percent > 65) {
			hepaLevelImage.setImageResource(R.drawable.ic_ap_uft_lv3);
		} else if ( percent > 30) {
			hepaLevelImage.setImageResource(R.drawable.ic_ap_uft_lv2);
		} else if ( percent < 0 ) {
			// Negative value: leave the image unchanged
		} else {
			hepaLevelImage.setImageResource(R.drawable.ic_ap_uft_lv1);
		}
	}
	private void updateUftLevel(int percent) {
		nextUftText.setText("Next UFT-Filter Replacement: " + percent + " %");
		
		if ( percent > 65) {
			uftLevelImage.setImageResource(R.drawable.ic_ap_uft_lv3);
		} else if ( percent > 30) {
			uftLevelImage.setImageResource(R.drawable.ic_ap_uft_lv2);
		} else if ( percent < 0 ) {
			// Negative value: leave the image unchanged
		} else {
			uftLevelImage.setImageResource(R.drawable.ic_ap_uft_lv1);
		}
	}
	
	/**
	 * Slots 90, 91, 92 and 93 feed the pre, scallop, HEPA and UFT displays in that order; this
	 * runs on every tick.
	 */
	private void refreshLevels() {
		updatePreFilterLevel(acState.modeSettings.getSlot90());
		updateScallopLevel(acState.modeSettings.getSlot91());
		updateHepaLevel(acState.modeSettings.getSlot92());
		updateUftLevel(acState.modeSettings.getSlot93());
	}
}
