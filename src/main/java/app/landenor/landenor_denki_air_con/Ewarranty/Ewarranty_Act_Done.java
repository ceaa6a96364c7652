/*
 * Shows the result of an e-warranty activation and decides where to go next. onCreate unwraps an
 * AirSystemInfo.UnitInfo from a ParcelableHolder extra, along with a source string, then clears
 * the three text views and fills them from that object. When the button is pressed,
 * completeActivation checks whether the source equals Ewarranty_Activate.stateAddAir. If it does,
 * it opens Ewarranty_Add with the same object. Otherwise it marks ControlPagerFragment's current
 * device as warranty-active and rebuilds its adapter. The screen finishes in both cases.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.ParcelableHolder;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;
import app.landenor.landenor_denki_air_con.devices.ControlPagerFragment;

// Ewarranty activation done activity
public class Ewarranty_Act_Done extends Activity {

    // Model and expiry date views
    private TextView modelText, partExpDateText, compExpDateText;
    // Activate done button
    private Button activateDoneButton;
    // Application context
    private Context context;

    private AirSystemInfo.UnitInfo warranty;

    private String source="";

    private WarrantyRepository api;

    /**
     * Callers must put a ParcelableHolder wrapping a UnitInfo under this key, because onCreate
     * casts both the holder and its value.
     */
    public static String warrantyExtraKey="OBJ_WARRANTY_ACT_DONE";

    String logTag = "Ewarranty_Add";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set screen layout
        setContentView(R.layout.control_more_ewarranty_activate_done);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            // This activity needs these extras: without a bundle, warranty stays null, and
            // fillTexts reads its fields at the end of onCreate. The source string is read under
            // the key stateAddAir and later compared with that same value.
            warranty=(AirSystemInfo.UnitInfo) ((ParcelableHolder) bundle.getParcelable(warrantyExtraKey)).getValue();
            source=bundle.getString(Ewarranty_Activate.stateAddAir);
        }

        // Context
        context = getApplicationContext();

        api =new WarrantyRepository();

        // TextViews
        modelText = (TextView) findViewById(R.id.txtACModel);
        partExpDateText = (TextView) findViewById(R.id.txtPartExpDate);
        compExpDateText = (TextView) findViewById(R.id.txtCompExpDate);

        // Buttons
        activateDoneButton = (Button) findViewById(R.id.btnActivateDone);

        // Click listeners
        activateDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finish activation and close screen
                completeActivation();
                finish();
            }
        });

        // Clear textviews
        clearTexts();
        // Display texts
        fillTexts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(logTag,"onDestroy");
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.e(logTag,"onPause");
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.e(logTag,"onResume");
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.e(logTag,"onStart");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.e(logTag,"onStop");
    }

    // Clear textviews
    private void clearTexts() {
        modelText.setText("");
        partExpDateText.setText("");
        compExpDateText.setText("");
    }

    private void openAddWarranty(AirSystemInfo.UnitInfo info){
        Intent addWarrantyIntent=new Intent(getApplicationContext(), Ewarranty_Add.class);
        // The UnitInfo is wrapped again in a ParcelableHolder, just as this screen received it,
        // under Ewarranty_Add.warrantyKey.
        addWarrantyIntent.putExtra(Ewarranty_Add.warrantyKey,new ParcelableHolder(info));
        startActivity(addWarrantyIntent);
    }

    // Fill textview values
    private void fillTexts() {
        // Each value is shown only when it is non-null: zone goes to the model view, setpoint to
        // the part expiry view and powerState to the compressor expiry view.
        if (warranty.zone!=null) {
            modelText.setText(warranty.zone);
            // model name
        }

        if (warranty.setpoint!=null) {
            partExpDateText.setText(warranty.setpoint);
            // part expiry date
        }

        if (warranty.powerState!=null) {
            compExpDateText.setText(warranty.powerState);
            // compressor expiry date
        }
    }

    private void completeActivation(){
        // Because of the null check, a missing source takes the else path, which updates the
        // current device instead of opening the add screen.
        if(source!=null && source.equals(Ewarranty_Activate.stateAddAir)){
            openAddWarranty(warranty);
        }
        else{
            // This requires ControlPagerFragment.device to be set. The warranty flag is set before
            // the adapter is rebuilt.
            ControlPagerFragment.device.status.warrantyActive=true;
            ControlPagerFragment.setupAdapter();
        }
    }


}
