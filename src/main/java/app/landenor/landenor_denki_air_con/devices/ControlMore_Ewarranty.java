/*
 * Displays the warranty record of one unit, passed in the launching intent as a UnitInfo wrapped
 * in a ParcelableHolder under EXTRA_WARRANTY. onCreate binds the views, sets every field to "-"
 * and then overwrites each field whose source value is non-null. The three date values are
 * reparsed from "yyyy-MM-dd HH:mm:ss" into "yyyy/MM/dd". The terms button swaps a terms fragment
 * into the main frame on the back stack. The other lifecycle overrides only log.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.libs.ParcelableHolder;
import app.landenor.libs.AirSystemInfo.UnitInfo;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.text.SimpleDateFormat;

public class ControlMore_Ewarranty extends android.support.v4.app.FragmentActivity {
	
	/**
	 * Intent extra key whose value must be a ParcelableHolder wrapping a UnitInfo; the cast in
	 * onCreate depends on that.
	 */
	public static String EXTRA_WARRANTY = "OBJ_WARRANTY";
	
	/********** Variables **********/
	String logTag = "Ewarranty_Info";
	
	/********** Objects **********/
	private Context appContext;
	
	private WarrantyRepository helper;
	private UnitInfo warrantyInfo; 
	
	/********** Views **********/
	private TextView acModelText;
	private TextView inSerialText;
	private TextView outSerialText;
	private TextView partActiveDateText;
	private TextView partExpDateText;
	private TextView compActiveDateText;
	private TextView compExpDateText;
	
	private ImageButton exitButton;
	private Button termsButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_more_ewarranty);

        // Collect intent's data
        Bundle b = this.getIntent().getExtras();
        if(b != null){
        	// Callers must supply this extra: populateFields dereferences warrantyInfo with no
        	// null check.
        	warrantyInfo = (UnitInfo) ((ParcelableHolder) b.getParcelable(EXTRA_WARRANTY)).getValue();
        }

        // Get application context
        appContext = getApplicationContext();
        helper = new WarrantyRepository();
        
        // Link views
        acModelText = (TextView)findViewById(R.id.txtACModel);
        inSerialText = (TextView)findViewById(R.id.txtInSerial);
        outSerialText = (TextView)findViewById(R.id.txtOutSerial);
        partActiveDateText = (TextView)findViewById(R.id.txtPartActiveDate);
        partExpDateText = (TextView)findViewById(R.id.txtPartExpDate);
        compActiveDateText = (TextView)findViewById(R.id.txtCompActiveDate);
        compExpDateText = (TextView)findViewById(R.id.txtCompExpDate);
        
        exitButton = (ImageButton)findViewById(R.id.btnEwarrantyExit);
        termsButton = (Button)findViewById(R.id.btnEwarrantyTerms);
        
        /*** Set UI listeners ***/
        exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTermsFragment();
			}
		});
		
		// Refresh screen
		clearFields();
		// Clearing first means any field whose source is null or fails to parse is left showing
		// "-".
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
	
	

	/************************************************************ LOCAL OPERATIONS *************************************************************/
	
	private void clearFields() {
		acModelText.setText("-");
		inSerialText.setText("-");
        outSerialText.setText("-");
        partActiveDateText.setText("-");
        partExpDateText.setText("-");
        compActiveDateText.setText("-");
        compExpDateText.setText("-");
	}
	
	private void populateFields() {
		// The parser reads the stored timestamp pattern and the formatter keeps only the date
		// part, with slashes instead of dashes.
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		
		// zone fills the model field, uid the indoor serial and name the outdoor serial, each only
		// when non-null.
		if(warrantyInfo.zone != null)
			acModelText.setText(warrantyInfo.zone);
		
		if(warrantyInfo.uid != null)
			inSerialText.setText(warrantyInfo.uid);
		
		if(warrantyInfo.name != null)
			outSerialText.setText(warrantyInfo.name);
		
		// The parts and compressor activation dates are both derived from the same temperature
		// value.
		if(warrantyInfo.temperature != null) {
			// A parse failure is swallowed, so a malformed value leaves both activation fields at
			// "-".
			try {
				partActiveDateText.setText(formatter.format(parser.parse(warrantyInfo.temperature)));
				compActiveDateText.setText(formatter.format(parser.parse(warrantyInfo.temperature)));
			} catch (Exception e) {
			}
		}
		
		// setpoint supplies the parts expiry date and powerState the compressor expiry date, using
		// the same parse-and-format step.
		if(warrantyInfo.setpoint != null) {
			try {
				partExpDateText.setText(formatter.format(parser.parse(warrantyInfo.setpoint)));
			} catch (Exception e) {
			}
		}
		
		if(warrantyInfo.powerState != null) {
			try {
				compExpDateText.setText(formatter.format(parser.parse(warrantyInfo.powerState)));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Replaces the content of layoutFrameWarrantyMain with a new terms fragment; adding the
	 * transaction to the back stack lets Back return to the warranty details.
	 */
	private void showTermsFragment() {
		// Show Terms Fragment
		EwarrantyTermsFragment fragment = new EwarrantyTermsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layoutFrameWarrantyMain, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
}
