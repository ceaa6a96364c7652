/*
 * Confirms a finished warranty activation by showing the model and two expiry values from a
 * UnitInfo passed under EXTRA_WARRANTY_ACT_DONE. The expiry values are displayed exactly as
 * received. An intent string read under the key ControlMore_Ewarranty_Activate.stateAddAir decides
 * what the Done button does. If that string equals the key itself, Done opens the add screen with
 * the same UnitInfo. Otherwise Done marks the activation session as activated and calls
 * ActivationManager.complete(). In both cases the screen then finishes.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.ParcelableHolder;
import app.landenor.libs.AirSystemInfo.UnitInfo;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

public class ControlMore_Ewarranty_Act_Done extends Activity {
	
	public static String EXTRA_WARRANTY_ACT_DONE = "OBJ_WARRANTY_ACT_DONE";
	/**
	 * Defaults to "" so that, when no extras arrive, finishActivation takes the
	 * complete-activation branch.
	 */
	private String activateTag = "";
	
	/********** Variables **********/
	String logTag = "Ewarranty_Add";
	
	/********** Objects **********/
	private Context appContext;
	
	private WarrantyRepository helper;
	private UnitInfo warrantyInfo; 
	
	/********** Views **********/
	private TextView acModelText;
	private TextView partExpDateText;
	private TextView compExpDateText;
	
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_more_ewarranty_activate_done);

        // Collect intent's data
        Bundle b = this.getIntent().getExtras();
        if(b != null){
        	// Callers must supply this extra, because populateFields reads warrantyInfo without a
        	// null check.
        	warrantyInfo = (UnitInfo) ((ParcelableHolder) b.getParcelable(EXTRA_WARRANTY_ACT_DONE)).getValue();
        	// Reads the value stored under the key named by stateAddAir; getString returns null
        	// when that key is absent, which finishActivation checks for.
        	activateTag = b.getString(ControlMore_Ewarranty_Activate.stateAddAir);
        }
        
        // Get application context
        appContext = getApplicationContext();
        helper = new WarrantyRepository();
        
        // Link views
        acModelText = (TextView)findViewById(R.id.txtACModel);
        partExpDateText = (TextView)findViewById(R.id.txtPartExpDate);
        compExpDateText = (TextView)findViewById(R.id.txtCompExpDate);
        
        doneButton = (Button)findViewById(R.id.btnActivateDone);
        
        // Button listener
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivation();
				// Runs after finishActivation in both branches, so this screen leaves the stack
				// whether the add screen was opened or not.
				finish();
			}
		});
		
		// Populate data
        clearFields();
		populateFields();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// DEBUG LOG //
		Log.e(logTag, "onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// DEBUG LOG //
		Log.e(logTag, "onPause");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// DEBUG LOG //
		Log.e(logTag, "onResume");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// DEBUG LOG //
		Log.e(logTag, "onStart");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// DEBUG LOG //
		Log.e(logTag, "onStop");
	}


	
	

	/*******************************************************
	 * LOCAL OPERATIONS
	 *******************************************************/
	private void clearFields() {
		// Cleared to empty strings, so a null source field shows a blank rather than a
		// placeholder.
		acModelText.setText("");
		partExpDateText.setText("");
		compExpDateText.setText("");
	}
	
	private void openAddScreen(UnitInfo info) {
		// Open Add screen
		Intent addScreen = new Intent(ControlMore_Ewarranty_Act_Done.this.getApplicationContext(), ControlMore_Ewarranty_Add.class);
		// Wraps the same UnitInfo in a ParcelableHolder under the add screen's key, the same
		// wrapping this screen expects on its own input.
		addScreen.putExtra(ControlMore_Ewarranty_Add.WARRANTY_ADD_EXTRA_KEY, new ParcelableHolder(info));
		ControlMore_Ewarranty_Act_Done.this.startActivity(addScreen);
	}
	
	private void populateFields() {
		if(warrantyInfo.zone != null)
			acModelText.setText(warrantyInfo.zone);
		
		// Shown as the raw string, without the date reformatting the warranty details screen
		// applies.
		if(warrantyInfo.setpoint != null)
			partExpDateText.setText(warrantyInfo.setpoint);
		
		if(warrantyInfo.powerState != null)
			compExpDateText.setText(warrantyInfo.powerState);
	}
	
	/**
	 * Add mode is chosen only when the tag is non-null and equals stateAddAir; any other value,
	 * including the "" default, completes the activation.
	 */
	private void finishActivation() {
		
		// Check state
		if (activateTag != null && activateTag.equals(ControlMore_Ewarranty_Activate.stateAddAir)) {
			// Open Add screen
			openAddScreen(warrantyInfo);
			
		} else {
			// Set flag and finish activation
			ActivationManager.session.state.activated = true;
			// activated is set first, so it is already true when complete() runs.
			ActivationManager.complete();
		}
	}
}
