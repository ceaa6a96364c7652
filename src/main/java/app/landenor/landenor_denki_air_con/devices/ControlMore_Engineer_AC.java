/*
 * Shows an engineer view of one air conditioner's live readings. onCreate binds the views from the
 * control_more_engineer layout and takes the shared status object from DeviceHolder.filterService.
 * It then clears every reading, wires one checked-change listener per toggle and starts polling. A
 * Handler on the main thread runs refreshStatus about once a second; it turns raw values from the
 * status object's modeSettings and timerSettings into temperature, current and percentage labels,
 * switches the fan and wind animations and alternates two flow layouts. onDestroy removes the
 * pending poll so the loop ends with the activity.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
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
 * The activity's lifetime drives the poll loop, which starts at the end of onCreate and stops in
 * onDestroy; the other lifecycle overrides only call through to the superclass.
 */
public class ControlMore_Engineer_AC extends FragmentActivity{
	
	/** Fields **/
	private String tag = "ControlMore_Engineer";
    private FrameLayout mainFrame;
    private ImageButton exitButton;
    /**
     * Shared status object; refreshStatus reads its modeSettings and timerSettings again on every
     * tick, so the labels show whatever it holds at that moment.
     */
    private AirStatus airConUnit;
    private ToggleButton roomTempToggle;
    private ToggleButton setTempToggle;
    private ToggleButton inletToggle;
    private ToggleButton modeToggle;
    private ToggleButton outletToggle;
    private ToggleButton midcoilToggle;
    private ToggleButton dischargeToggle;
    private ToggleButton demandToggle;
    private ToggleButton ambientToggle;
    private ToggleButton currentToggle;
    /**
     * Two overlays that refreshStatus shows one at a time while the fan bit is set, swapping them
     * on each tick; both are hidden when the bit is clear.
     */
    private FrameLayout layoutFlowOne;
    private FrameLayout layoutFlowTwo;
    private TextView roomTempDetail;
    private TextView setTempDetail;
    private TextView inletDetail;
    private TextView modeDetail;
    private TextView outletDetail;
    private TextView midTempDetail;
    private TextView dischargeTempDetail;
    private TextView demandDetail;
    private TextView ambientTempDetail;
    private TextView currentDetail;
    private Button cleaningAlertButton;
    private Button technicDetailButton;
    private ImageView fanImage;
    private ImageView windImage;
    /**
     * Kept so refreshStatus can test isRunning. They start as the layout backgrounds cast in
     * onCreate, so those two image views must carry AnimationDrawable backgrounds or the casts
     * throw ClassCastException.
     */
    private AnimationDrawable fanAnimation;
    private AnimationDrawable windAnimation;
    private TextView technicDetail;
    /**
     * Selects which flow layout comes next; it flips on every tick while the fan runs, so with a
     * one-second poll each layout stays up for about one second.
     */
    private boolean flipped = false;
    private PollingTimer appState;
    
    /**
     * Indexed by the raw mode value in refreshStatus: 0 picks cool and 4 picks fan, while a value
     * of 5 or more leaves the mode toggle's previous background in place. The array order is the
     * mapping, so reordering it changes which icon each mode shows.
     */
    Integer[] modeIcons = {R.drawable.ic_mode_status_cool,
			R.drawable.ic_mode_status_dry,
			R.drawable.ic_mode_status_auto,
			R.drawable.ic_mode_status_heat,
			R.drawable.ic_mode_status_fan };


	/**
	 * Built with the no-argument constructor while the activity is created, so it posts to the
	 * main thread's looper and each refresh can touch views directly.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept in a field so onDestroy can remove the exact runnable that keeps re-posting itself.
	 */
	private Runnable pollTask;

	
	/* Refreshes the displayed status once a second, starting shortly after creation. */
	private void startPolling(){
		// The runnable schedules its next run before refreshing, giving one refresh every 1000 ms.
		// The first run comes 100 ms after startPolling, after onCreate has finished wiring the
		// views.
		pollTask = new Runnable() {			
			public void run() {				
	            handler.postDelayed(this, 1000);
				refreshStatus();										
			}
		};
		
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, 100);  
	}
	
     /** Clean box for new information **/
	   private void resetViews() {
		    // Called from onCreate before any listener is attached, so these setChecked(false)
		    // calls trigger no listener. That is why backgrounds and detail visibility are set by
		    // hand here to match the unchecked state. The mode toggle keeps its background because
		    // refreshStatus gives it a mode icon rather than the status frame.
		    roomTempToggle.setChecked(false);
		    setTempToggle.setChecked(false);
		    inletToggle.setChecked(false);
		    modeToggle.setChecked(false);
		    outletToggle.setChecked(false);
		    midcoilToggle.setChecked(false);
		    dischargeToggle.setChecked(false);
		    demandToggle.setChecked(false);
		    ambientToggle.setChecked(false);
		    currentToggle.setChecked(false);
		    // Set backgrounds
		    roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    setTempToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    inletToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    outletToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    demandToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    ambientToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    currentToggle.setBackgroundResource(R.drawable.ic_technic_status);
		    // Set visibility
		    roomTempDetail.setVisibility(View.INVISIBLE);
		    setTempDetail.setVisibility(View.INVISIBLE);
		    inletDetail.setVisibility(View.INVISIBLE);
		    modeDetail.setVisibility(View.INVISIBLE);
		    outletDetail.setVisibility(View.INVISIBLE);
		    midTempDetail.setVisibility(View.INVISIBLE);
		    dischargeTempDetail.setVisibility(View.INVISIBLE);
		    demandDetail.setVisibility(View.INVISIBLE);
		    ambientTempDetail.setVisibility(View.INVISIBLE);
		    currentDetail.setVisibility(View.INVISIBLE);
	}

	/** Updates the animations and readings from the current unit status **/
	private void refreshStatus() {	
		// Bit 0 tells whether the fan is running
		if ((airConUnit.timerSettings.getSlot17() & 1) == 1) {
			// Reloads and restarts both animations only when they are not both running, so a
			// steady on state does not restart them every second. After the off branch stops them,
			// these fields still hold the stopped drawables, so the next on tick finds them idle
			// and reloads the animation lists.
			if(!(fanAnimation.isRunning() && windAnimation.isRunning())){
				fanImage.setBackgroundResource(R.drawable.anime_diagram_fan_list);
				windImage.setBackgroundResource(R.drawable.anime_diagram_wind_list);
				// The casts read the backgrounds just set, so the fields always refer to the
				// animations now attached to the images.
				fanAnimation = (AnimationDrawable) fanImage.getBackground();
				fanAnimation.start();
				windAnimation = (AnimationDrawable) windImage.getBackground();
				windAnimation.start();
			}

			// Alternate the two flow layouts on every refresh
			if (flipped) {
				flipped = false;
				layoutFlowOne.setVisibility(View.INVISIBLE);
				layoutFlowTwo.setVisibility(View.VISIBLE);
			}


			else {
				flipped = true;
				layoutFlowOne.setVisibility(View.VISIBLE);
				layoutFlowTwo.setVisibility(View.INVISIBLE);
			}
		}

		else {
			if(fanAnimation.isRunning() || windAnimation.isRunning()){
				fanAnimation.stop();
				windAnimation.stop();
			}
			// Shows a still fan frame and clears the wind image. The fields still point at the
			// stopped animations, which is what lets the on branch detect that it must reload
			// them.
			fanImage.setBackgroundResource(R.drawable.fan_000);
			windImage.setBackgroundResource(0);
			layoutFlowOne.setVisibility(View.INVISIBLE);
			layoutFlowTwo.setVisibility(View.INVISIBLE);
		}


		// Set temp
		setTempToggle.setTextOff(String.valueOf((airConUnit.modeSettings.getSlot2() & 0xFF) / 2) + "°c");
		// The raw byte is masked to 0–255 and halved with integer division, so 51 shows as 25°c.
		// ToggleButton replaces its text with textOn or textOff whenever the checked state
		// changes, so each reading sets all three strings. Setting only the text would be lost on
		// the next tap.
		setTempToggle.setTextOn(String.valueOf((airConUnit.modeSettings.getSlot2() & 0xFF) / 2) + "°c");
		setTempToggle.setText(String.valueOf((airConUnit.modeSettings.getSlot2() & 0xFF) / 2) + "°c");

		// Inlet
		if ((airConUnit.modeSettings.getSlot15() & 0xFF) == 0xFF) {
	    	 // A raw 0xFF counts as no valid reading: the label is blanked and the error
	    	 // background shown, while the checked state and detail visibility stay as they were.
	    	 inletToggle.setTextOff("");
	    	 inletToggle.setTextOn("");
	         inletToggle.setText("");
	    	 inletToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	     } else {
	    	 // Offset conversion is the masked byte minus 40, so 65 shows 25°c and 0 shows -40°c.
	    	 // On a valid reading the background and detail follow the checked state, which also
	    	 // clears the error background once a reading returns.
	    	 inletToggle.setTextOff((airConUnit.modeSettings.getSlot15() & 0xFF) - 40 + "°c");
	    	 inletToggle.setTextOn((airConUnit.modeSettings.getSlot15() & 0xFF) - 40 + "°c");
	         inletToggle.setText((airConUnit.modeSettings.getSlot15() & 0xFF) - 40 + "°c");
	         if (inletToggle.isChecked()) {
	        	 inletDetail.setVisibility(View.VISIBLE);
	           	 inletToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
	         }
	         else {
	              inletDetail.setVisibility(View.INVISIBLE);
	              inletToggle.setBackgroundResource(R.drawable.ic_technic_status);
	         }
	     }

		// Roomtemp
		if ((airConUnit.modeSettings.getSlot3() & 0xFF) == 0xFF) {
	    	 // Same 0xFF error rule as the inlet, with the top popup background when checked.
	    	 roomTempToggle.setTextOff("");
	    	 roomTempToggle.setTextOn("");
	         roomTempToggle.setText("");
	    	 roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	     } else {
	    	 // Room temperature is in quarter units with integer division, so 101 shows 25°c and
	    	 // the fraction is dropped.
	    	 roomTempToggle.setTextOff((airConUnit.modeSettings.getSlot3() & 0xFF) / 4 + "°c");
	    	 roomTempToggle.setTextOn((airConUnit.modeSettings.getSlot3() & 0xFF) / 4 + "°c");
	         roomTempToggle.setText((airConUnit.modeSettings.getSlot3() & 0xFF) / 4 + "°c");
	         if (roomTempToggle.isChecked()) {
	             roomTempDetail.setVisibility(View.VISIBLE);
	             roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
	         }
	         else {
	         roomTempDetail.setVisibility(View.INVISIBLE);
	         roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status);
	         }
	     }

		// Mode
		if (airConUnit.modeSettings.getSlot1() < 5)
			modeToggle.setBackgroundResource(modeIcons[airConUnit.modeSettings.getSlot1()]);

		//Outlet
		if ((airConUnit.modeSettings.getSlot16() & 0xFF) == 0xFF) {
	                  // Outlet follows the inlet pattern: 0xFF blanks the label and shows the
	                  // error background.
	                  outletToggle.setTextOff("");
	                  outletToggle.setTextOn("");
	                  outletToggle.setText("");
	                  outletToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	       } else {
	                  // Minus-40 offset again, so a raw 30 shows -10°c; the bottom popup style
	                  // matches the outlet listener.
	                  outletToggle.setTextOff((airConUnit.modeSettings.getSlot16() & 0xFF) - 40 + "°c");
	                  outletToggle.setTextOn((airConUnit.modeSettings.getSlot16() & 0xFF) - 40 + "°c");
	                  outletToggle.setText((airConUnit.modeSettings.getSlot16() & 0xFF) - 40 + "°c");
	                  if (outletToggle.isChecked()) {
	                        outletDetail.setVisibility(View.VISIBLE);
	            			    outletToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
	                  }
	                  else {
	                        outletDetail.setVisibility(View.INVISIBLE);
	            			    outletToggle.setBackgroundResource(R.drawable.ic_technic_status);
	                  }
					 }

		// Middle coil temperature
		if ((airConUnit.timerSettings.getSlot0() & 0xFF) == 0xFF) {
	                        // Middle coil, ambient and discharge readings come from timerSettings
	                        // but use the same 0xFF error value and minus-40 offset as the inlet.
	                        midcoilToggle.setTextOff("");
	                        midcoilToggle.setTextOn("");
	                        midcoilToggle.setText("");
	                        midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	       } else {
	                        midcoilToggle.setTextOff((airConUnit.timerSettings.getSlot0() & 0xFF) - 40 + "°c");
	                        midcoilToggle.setTextOn((airConUnit.timerSettings.getSlot0() & 0xFF) - 40 + "°c");
	                        midcoilToggle.setText((airConUnit.timerSettings.getSlot0() & 0xFF) - 40 + "°c");
	                        if (midcoilToggle.isChecked()) {
	                        	midTempDetail.setVisibility(View.VISIBLE);
	                        	midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
	                        }
	                        else {
	                                    midTempDetail.setVisibility(View.INVISIBLE);
	                					midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status);
	                        }
	      }

		// Ambient temperature
		if ((airConUnit.timerSettings.getSlot3() & 0xFF) == 0xFF) {
	                       ambientToggle.setTextOff("");
	                       ambientToggle.setTextOn("");
	                       ambientToggle.setText("");
	                       ambientToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	      } else {
	                     // Ambient uses the bottom popup style when checked and discharge uses the
	                     // top one, matching what their listeners set, so the background does not
	                     // flip between the listener and the next tick.
	                     ambientToggle.setTextOff((airConUnit.timerSettings.getSlot3() & 0xFF) - 40 + "°c");
	                     ambientToggle.setTextOn((airConUnit.timerSettings.getSlot3() & 0xFF) - 40 + "°c");
	                     ambientToggle.setText((airConUnit.timerSettings.getSlot3() & 0xFF) - 40 + "°c");
	                      if (ambientToggle.isChecked()) {
	                              ambientTempDetail.setVisibility(View.VISIBLE);
	                              ambientToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
	                      }
	                      else {
				                           ambientTempDetail.setVisibility(View.INVISIBLE);
            				                ambientToggle.setBackgroundResource(R.drawable.ic_technic_status);
				                            }
	      }

		// Discharged temperature
		if ((airConUnit.timerSettings.getSlot2() & 0xFF) == 0xFF) {
	                          dischargeToggle.setTextOff("");
	                          dischargeToggle.setTextOn("");
	                          dischargeToggle.setText("");
	                          dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status_error);
	       } else {
	                          dischargeToggle.setTextOff((airConUnit.timerSettings.getSlot2() & 0xFF) - 40 + "°c");
	                          dischargeToggle.setTextOn((airConUnit.timerSettings.getSlot2() & 0xFF) - 40 + "°c");
	                          dischargeToggle.setText((airConUnit.timerSettings.getSlot2() & 0xFF) - 40 + "°c");
	                          if (dischargeToggle.isChecked()) {
	                                  dischargeTempDetail.setVisibility(View.VISIBLE);
	                                  dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
	                          }
	                          else {
	                                  dischargeTempDetail.setVisibility(View.INVISIBLE);
	            	                  dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status);
	                          }
	       }

		// Electric current
		currentToggle.setTextOff(((double)airConUnit.timerSettings.getWord10() / 10) + "A");
		// Current is a count of tenths of an amp converted to double before dividing, so 123 shows
		// 12.3A. It has no error value, and only its listener changes its background.
		currentToggle.setTextOn(((double)airConUnit.timerSettings.getWord10() / 10) + "A");
		currentToggle.setText(((double)airConUnit.timerSettings.getWord10() / 10) + "A");

		// Electric power demand
		demandToggle.setTextOff(airConUnit.timerSettings.getSlot16() + "%");
		// Demand shows the raw value followed by a percent sign, with no masking, scaling or error
		// check.
		demandToggle.setTextOn(airConUnit.timerSettings.getSlot16() + "%");
		demandToggle.setText(airConUnit.timerSettings.getSlot16() + "%");

		// Values from 1 to 34 turn the technic detail text red; zero and anything from 35 up leave
		// it black.
		if (airConUnit.timerSettings.getSlot29() > 0 && airConUnit.timerSettings.getSlot29() < 35){
			technicDetail.setTextColor(Color.RED);
		} else {
			technicDetail.setTextColor(Color.BLACK);
		}

		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById call. The shared status must be taken
		// before startPolling, because refreshStatus dereferences it on the first tick.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_more_engineer);
		appState = DeviceHolder.filterService;
        airConUnit = DeviceHolder.filterService.status;
  
        mainFrame = (FrameLayout) findViewById(R.id.frameTechnicMain);
        exitButton = (ImageButton) findViewById(R.id.btnEngineerExit);
        layoutFlowOne = (FrameLayout) findViewById(R.id.layoutFrameFlow1);
        layoutFlowTwo = (FrameLayout) findViewById(R.id.layoutFrameFlow2);
        roomTempToggle = (ToggleButton) findViewById(R.id.tgBtnRoomtemp);
        setTempToggle = (ToggleButton) findViewById(R.id.tgBtnSettemp);
        inletToggle = (ToggleButton) findViewById(R.id.tgBtnInlet);
        modeToggle = (ToggleButton) findViewById(R.id.tgBtnMode);
        outletToggle = (ToggleButton) findViewById(R.id.tgBtnOutlet);
        midcoilToggle = (ToggleButton) findViewById(R.id.tgBtnMidcoil);
        dischargeToggle = (ToggleButton) findViewById(R.id.tgBtnDischarge);
        demandToggle = (ToggleButton) findViewById(R.id.tgBtnDemand);
        ambientToggle = (ToggleButton) findViewById(R.id.tgBtnAmbient);
        currentToggle = (ToggleButton) findViewById(R.id.tgBtnCurrent);
        roomTempDetail = (TextView) findViewById(R.id.txtRoomTempDetail);
        setTempDetail = (TextView) findViewById(R.id.txtSetTempDetail);
        inletDetail = (TextView) findViewById(R.id.txtInletDetail);
        modeDetail = (TextView) findViewById(R.id.txtModeDetail);
        outletDetail = (TextView) findViewById(R.id.txtOutletDetail);
        midTempDetail = (TextView) findViewById(R.id.txtMidTempDetail);
        dischargeTempDetail = (TextView) findViewById(R.id.txtDiscTempDetail);
        demandDetail = (TextView) findViewById(R.id.txtDemand);
        ambientTempDetail = (TextView) findViewById(R.id.txtAmbientTempDetail);
        currentDetail = (TextView) findViewById(R.id.txtCurrent);
        technicDetail = (TextView) findViewById(R.id.txtTechnicDetail);
        cleaningAlertButton = (Button) findViewById(R.id.btnCleaningAlert);
        technicDetailButton = (Button) findViewById(R.id.btnTechnicDetail);
        fanImage = (ImageView) findViewById(R.id.imViewFan);
        windImage = (ImageView) findViewById(R.id.imViewWind);
        // Reading the initial backgrounds here gives refreshStatus non-null animations to query on
        // its first tick.
        fanAnimation = (AnimationDrawable) fanImage.getBackground();
        windAnimation = (AnimationDrawable) windImage.getBackground();
        

        // Runs after every view is found, because it touches each toggle and detail text, and
        // before the listeners are attached.
        resetViews();
        
        // Finishing the activity leads to onDestroy, which ends polling.
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exit		  
                  finish();
             }      	
        });
       
        technicDetailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Each tap builds a new detail fragment and replaces whatever fills the
            	// layoutFrameTechnicMain container. Adding the transaction to the back stack lets
            	// Back return to the readings instead of closing the activity.
            	EngineerDetailFragment engDetail = new EngineerDetailFragment();
        	    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        	    fragmentTransaction.replace(R.id.layoutFrameTechnicMain, engDetail);
        	    fragmentTransaction.addToBackStack(null);
        	    fragmentTransaction.commit();
  
             }      	
           });



        
        // Each listener shows or hides one detail text and switches its toggle between a popup and
        // the plain background. The top or bottom popup choice must match the one refreshStatus
        // uses for the same toggle, or the background would change on each tick.
        roomTempToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             if (isChecked) {
                    roomTempDetail.setVisibility(View.VISIBLE);
                    roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
             }
             else {
                    roomTempDetail.setVisibility(View.INVISIBLE);
                    roomTempToggle.setBackgroundResource(R.drawable.ic_technic_status);
             }
        }
        });
           
        // For the set temperature, demand and current toggles, these listeners are the only code
        // that changes the background, since refreshStatus updates only their text.
        setTempToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             if (isChecked) {
                    setTempDetail.setVisibility(View.VISIBLE);
                    setTempToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
             }
             else {
                    setTempDetail.setVisibility(View.INVISIBLE);
                    setTempToggle.setBackgroundResource(R.drawable.ic_technic_status);
             }
         }
       });
        
        inletToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        inletDetail.setVisibility(View.VISIBLE);
                        inletToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
                 }
                 else {
                        inletDetail.setVisibility(View.INVISIBLE);
                        inletToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        
        // The mode toggle only shows or hides its detail; its background stays the mode icon
        // chosen by refreshStatus.
        modeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        modeDetail.setVisibility(View.VISIBLE);
                 }
                 else {
                        modeDetail.setVisibility(View.INVISIBLE);
                 }
             }
           });
        
        outletToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        outletDetail.setVisibility(View.VISIBLE);
                        outletToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
                 }
                 else {
                       outletDetail.setVisibility(View.INVISIBLE);
                       outletToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        

        midcoilToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        midTempDetail.setVisibility(View.VISIBLE);
                        midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
                 }
                 else {
                        midTempDetail.setVisibility(View.INVISIBLE);
                        midcoilToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        
        dischargeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        dischargeTempDetail.setVisibility(View.VISIBLE);
                        dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
                 }
                 else {
                        dischargeTempDetail.setVisibility(View.INVISIBLE);
                        dischargeToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        
        demandToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        demandDetail.setVisibility(View.VISIBLE);
                        demandToggle.setBackgroundResource(R.drawable.ic_technic_status_top_popup);
                 }
                 else {
                        demandDetail.setVisibility(View.INVISIBLE);
                        demandToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        
        ambientToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        ambientTempDetail.setVisibility(View.VISIBLE);
                        ambientToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
                 }
                 else {
                        ambientTempDetail.setVisibility(View.INVISIBLE);
                        ambientToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });
        
        currentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if (isChecked) {
                        currentDetail.setVisibility(View.VISIBLE);
                        currentToggle.setBackgroundResource(R.drawable.ic_technic_status_bottom_popup);
                 }    
                 else {
                        currentDetail.setVisibility(View.INVISIBLE);
                        currentToggle.setBackgroundResource(R.drawable.ic_technic_status);
                 }
             }
           });

        // Started last so every view and listener exists when the first refresh runs 100 ms later.
        startPolling();

	}

	@Override
	protected void onDestroy()
	{
		// Removes the pending poll. Without this the runnable would keep re-posting itself and
		// refreshing the views of a destroyed activity.
		handler.removeCallbacks(pollTask);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Pausing and stopping only call through, so polling goes on while the activity is in the
		// background until onDestroy runs.
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
