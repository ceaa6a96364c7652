/*
 * Shows one unit's warranty details, read from an intent extra, and opens the terms page as a
 * fragment on request. onCreate unwraps the ParcelableHolder under warrantyKey, binds views,
 * resets every field to a dash with clearFields, then populateFields overwrites the fields whose
 * source value is present and parseable. Date fields are reformatted from yyyy-MM-dd HH:mm:ss to
 * yyyy/MM/dd, and a value that fails to parse keeps its dash. The terms button swaps
 * EwarrantyTermsFragment into the main frame with a back-stack entry.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.ParcelableHolder;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.text.SimpleDateFormat;

public class Ewarranty_Info extends FragmentActivity {

    /**
     * Extra key under which callers place a ParcelableHolder wrapping an AirSystemInfo.UnitInfo;
     * it must be present, because populateFields reads warranty directly.
     */
    public static String warrantyKey = "OBJ_WARRANTY";

    private Context context;
    private AirSystemInfo.UnitInfo warranty;
    private WarrantyRepository warrantyService;

    private TextView modelText;
    private TextView inSerialText;
    private TextView outSerialText;

    private TextView partActiveDateText;
    private TextView partExpDateText;
    private TextView compActiveDateText;
    private TextView compExpDateText;

    private ImageButton exitButton;
    private Button termsButton;

    String TAG = "Ewarranty_Info";

    /**
     * Runs before populateFields, so any field whose source is null or unparseable shows a dash
     * instead of the layout text.
     */
    private void clearFields() {

        modelText.setText("-");
        inSerialText.setText("-");
        outSerialText.setText("-");
        partActiveDateText.setText("-");
        partExpDateText.setText("-");
        compActiveDateText.setText("-");
        compExpDateText.setText("-");
    }

    private void populateFields() {

        // Parsing and then formatting drops the time part and swaps dashes for slashes. Both
        // formats use the default time zone, so the day shown matches the day in the source text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat postFormat = new SimpleDateFormat("yyyy/MM/dd");

        // zone goes to modelText, uid to inSerialText and name to outSerialText.
        if (warranty.zone != null) {
            modelText.setText(warranty.zone);
        }

        if (warranty.uid != null) {
            inSerialText.setText(warranty.uid);
        }

        if (warranty.name != null) {
            outSerialText.setText(warranty.name);
        }

        // The temperature field supplies both partActiveDateText and compActiveDateText, so it is
        // parsed twice and both views always show the same value; a parse failure is swallowed and
        // leaves both at the dash.
        if (warranty.temperature != null) {

            try {
                String dateStr = postFormat.format(
                        format.parse(warranty.temperature));

                partActiveDateText.setText(
                        dateStr);

                dateStr = postFormat.format(
                        format.parse(warranty.temperature));

                compActiveDateText.setText(
                        dateStr);
            } catch (Exception e) {

            }
        }

        // setpoint feeds partExpDateText and powerState feeds compExpDateText; each is parsed in
        // its own try, so one bad value does not block the other.
        if (warranty.setpoint != null) {
            try {

                String dateStr = postFormat.format(
                        format.parse(warranty.setpoint));

                partExpDateText.setText(dateStr);

            } catch (Exception e) {

            }
        }

        if (warranty.powerState != null) {
            try {
                String dateStr = postFormat.format(
                        format.parse(warranty.powerState));

                compExpDateText.setText(dateStr);
            } catch (Exception e) {

            }
        }
    }

    /**
     * replace swaps out whatever is in layoutFrameWarrantyMain, and addToBackStack(null) lets the
     * fragment's back button or the Back key undo it.
     */
    private void showTerms() {

        EwarrantyTermsFragment terms = new EwarrantyTermsFragment();

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.layoutFrameWarrantyMain, terms);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_ewarranty);

        Bundle extra = this.getIntent().getExtras();

        if (extra != null) {

            ParcelableHolder wrapper = extra.getParcelable(warrantyKey);
            warranty = (AirSystemInfo.UnitInfo) wrapper.getValue();
        }

        context = this.getApplicationContext();
        warrantyService = new WarrantyRepository();

        modelText = (TextView) this.findViewById(R.id.txtACModel);
        inSerialText = (TextView) this.findViewById(R.id.txtInSerial);
        outSerialText = (TextView) this.findViewById(R.id.txtOutSerial);

        partActiveDateText = (TextView) this.findViewById(R.id.txtPartActiveDate);
        partExpDateText = (TextView) this.findViewById(R.id.txtPartExpDate);

        compActiveDateText = (TextView) this.findViewById(R.id.txtCompActiveDate);
        compExpDateText = (TextView) this.findViewById(R.id.txtCompExpDate);

        exitButton = (ImageButton)this.findViewById(R.id.btnEwarrantyExit);
        termsButton = (Button) this.findViewById(R.id.btnEwarrantyTerms);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTerms();
            }
        });

        clearFields();

        populateFields();
    }

    /**
     * These lifecycle overrides only log their own name at error level.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e(TAG, "onStop");
    }
}
