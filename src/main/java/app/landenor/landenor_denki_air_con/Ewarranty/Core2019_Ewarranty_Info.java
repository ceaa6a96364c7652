/*
 * Shows the warranty details for a unit, given its indoor serial and an optional outdoor serial.
 * onCreate reads the two serials from the extras. bindViews shows them, fills every other field
 * with "-" and then calls loadWarranty, which asks WarrantyRepository for the record. The success
 * callback stores the result in AppState.warrantyCache.lastResult and passes it to showWarranty,
 * which writes the model, activation dates and expiry dates from the indoor unit's data. An error
 * leaves the placeholders in place, and both back and the exit button finish the activity through
 * closeScreen.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("LongLogTag")
public class Core2019_Ewarranty_Info extends Activity {

    // Close button
    private ImageButton exitButton;
    // Textviews
    private TextView modelText, indoorSerialText, outdoorSerialText, indoorText, outdoorText, actPartTitleText, actCompTitleText, dateActPartText, dateExpPartText, dateActCompText, dateExpCompText;

    private Context context;

    private final String logTag = "Tab_QRCode_Ewarranty_Info";

    private String warrantyIndoor, warrantyOutdoor;

    private WarrantyRepository warrantyApi;

    private String placeholder = "";

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_2019_ewarranty_info);

        // Get indoor and outdoor serial
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // These are the serials put in the extras by Core2019_Ewarranty_Enter_Serial.
            // loadWarranty sends them as indoor_serial and outdoor_serial.
            warrantyIndoor = bundle.getString("WARRANTY_INDOOR");
            warrantyOutdoor = bundle.getString("WARRANTY_OUTDOOR");
        } else {
            // With no extras both serials are null. The serial fields then show "-", and
            // loadWarranty still sends indoor_serial with a null value.
            warrantyIndoor = null;
            warrantyOutdoor = null;
        }

        context = getApplicationContext();

        warrantyApi = new WarrantyRepository();

        // bindViews must come after setContentView and after the serials are read, because it
        // displays the serials and starts the load.
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Close view
    private void closeScreen() {
        finish();
    }

    // Bind the views of the activity
    private void bindViews() {
        // Bind imagebutton for exit
        exitButton = (ImageButton) findViewById(R.id.imgBtnExit);

        // Textviews
        modelText = (TextView) findViewById(R.id.txtModel);
        indoorSerialText = (TextView) findViewById(R.id.txtIndoorSerial);
        outdoorSerialText = (TextView) findViewById(R.id.txtOutdoorSerial);

        indoorText = (TextView) findViewById(R.id.txtIndoor);
        outdoorText = (TextView) findViewById(R.id.txtOutdoor);

        actPartTitleText = (TextView) findViewById(R.id.txtTitleActPart);
        actCompTitleText = (TextView) findViewById(R.id.txtTitleActComp);

        dateActPartText = (TextView) findViewById(R.id.txtDateActPart);
        dateExpPartText = (TextView) findViewById(R.id.txtDateExpPart);
        dateActCompText = (TextView) findViewById(R.id.txtDateActComp);
        dateExpCompText = (TextView) findViewById(R.id.txtDateExpComp);

        // Click listeners
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        // Display indoor and outdoor values
        indoorSerialText.setText((warrantyIndoor!=null) ? warrantyIndoor : "-");
        outdoorSerialText.setText((warrantyOutdoor!=null) ? warrantyOutdoor : "-");

        // Set selected
        indoorText.setSelected(true);
        outdoorText.setSelected(true);
        actPartTitleText.setSelected(true);
        actCompTitleText.setSelected(true);

        // The placeholders are set before the load starts, so the screen shows "-" until
        // showWarranty replaces them. Any field that showWarranty does not touch keeps its "-".
        modelText.setText("-");
        dateActPartText.setText("-");
        dateExpPartText.setText("-");
        dateActCompText.setText("-");
        dateExpCompText.setText("-");

        loadWarranty(warrantyIndoor, warrantyOutdoor);
    }

    /**
     * A null result leaves the placeholders. A non-null result must have non-null indoor,
     * indoor.warranties and indoor.activeStatus.
     */
    private void showWarranty(SettingsStore.WarrantyResult warranty){
        if(warranty!=null){
            modelText.setText(warranty.indoor.productModel);
            // Both activation dates come from the same activeDate value.
            dateActPartText.setText(warranty.indoor.activeDate);
            dateActCompText.setText(warranty.indoor.activeDate);

            // Entries are applied in list order, and a later entry overwrites an earlier one for
            // the same view. An unknown type resets both expiry dates to "-", erasing values set
            // by earlier entries. Units with active status "1" use the e-warranty expiry date instead of
            // the default one.
            for(int i=0;i<warranty.indoor.warranties.size();i++){
                // equals is called on each entry's warrantyCategory and on activeStatus, so
                // neither may be null. Example with activeStatus "1" and entries [parts,
                // compressor]: the part expiry shows the parts entry's eWarranty and the
                // compressor expiry shows the compressor entry's eWarranty. With any other status,
                // both show defaultWarranty.
                if(warranty.indoor.warranties.get(i).warrantyCategory.equals("parts")){
                    if(!warranty.indoor.activeStatus.equals("1")){
                        dateExpPartText.setText(warranty.indoor.warranties.get(i).defaultWarranty);
                    }
                    else{
                        dateExpPartText.setText(warranty.indoor.warranties.get(i).eWarranty);
                    }
                }
                else if(warranty.indoor.warranties.get(i).warrantyCategory.equals("compressor")){
                    if(!warranty.indoor.activeStatus.equals("1")){
                        dateExpCompText.setText(warranty.indoor.warranties.get(i).defaultWarranty);
                    }
                    else{
                        dateExpCompText.setText(warranty.indoor.warranties.get(i).eWarranty);
                    }
                }
                else if(warranty.indoor.warranties.get(i).warrantyCategory.equals("product")){
                    if(warranty.indoor.activeStatus.equals("1")){
                        dateExpPartText.setText(warranty.indoor.warranties.get(i).eWarranty);
                    }
                    else{
                        dateExpPartText.setText(warranty.indoor.warranties.get(i).defaultWarranty);
                    }
                    dateActCompText.setText("-");
                }
                else{
                    dateExpPartText.setText("-");
                    dateExpCompText.setText("-");
                }
            }

        }
    }

    private void loadWarranty(String indoor, String outdoor) {
        Map<String, String> params = new HashMap<>();
        // indoor_serial is put even when the serial is null, while outdoor_serial is added only
        // when an outdoor serial was passed.
        params.put("indoor_serial", indoor);
        if(outdoor!=null) {
            params.put("outdoor_serial", outdoor);
        }
        warrantyApi.loadWarranty(params, new WarrantyRepository.WarrantyListener() {
            @Override
            public void onWarranty(SettingsStore.WarrantyResult warranty) {
                // The result is stored in the shared AppState cache before it is shown, and
                // showWarranty reads it back from there. A null result is stored too and then
                // leaves the placeholders on screen.
                AppState.warrantyCache.lastResult=warranty;
                showWarranty(AppState.warrantyCache.lastResult);
            }

            @Override
            public void onError(String message) {

            }
        });
    }

}
