/*
 * Collects an indoor serial and, for some units, an outdoor serial, checks them, and asks
 * WarrantyRepository for the warranty record before opening Core2019_Ewarranty_Info. The done
 * button runs submitSerials, which checks the lengths and the fifth indoor character. It then
 * either shows a warning through showWarningDialog or sends the serials to loadWarranty. On
 * success the listener passes the serials found in the result to openWarrantyInfo and finishes
 * this screen. On error the repository's message is shown in the same warning dialog.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.util.HashMap;
import java.util.Map;

public class Core2019_Ewarranty_Enter_Serial extends Activity {

    // Title string
    private String titleMsg;
    // Subtitle string
    private String subtitleMsg;
    // Done and cancel buttons
    private Button doneButton, cancelButton;
    // Serial number edit texts
    private EditText indoorInput, outdoorInput;
    // Dialog type string
    private String dialogType;
    // Job type
    private String jobType;
    private Context context;

    private WarrantyRepository api;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_2019_ewarranty_enter_serial);

        // Get values from previous activity
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            titleMsg = bundle.getString("TITLE_MSG");
            subtitleMsg = bundle.getString("SUBTITLE_MSG");
            jobType = bundle.getString("JOB_TYPE");
            dialogType = bundle.getString("DIALOG_TYPE");
        } else {
            dialogType = null;
            subtitleMsg = null;
            titleMsg = null;
            jobType = null;
        }

        context = getApplicationContext();

        api = new WarrantyRepository();

        // initViews must run after setContentView, because it looks the views up by id in that
        // layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Initialize views
    private void initViews() {
        // Buttons and serial inputs
        doneButton = (Button) findViewById(R.id.btnDone);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        indoorInput = (EditText) findViewById(R.id.eTxtIndoor);
        outdoorInput = (EditText) findViewById(R.id.eTxtOutdoor);

        // Filter all caps
        indoorInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()
        });
        outdoorInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()
        });

        // On click listeners
        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    // On click listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both buttons. Any other view id falls through with no action.
            switch (view.getId()) {
                case R.id.btnDone:
                    submitSerials();
                    break;
                case R.id.btnCancel:
                    finish();
                    break;
            }
        }
    };

    // Show warning messages
    private void showWarningDialog(final String message) {
        // Building and showing the dialog is posted to the UI thread, so this method can be called
        // from the click handler and from the repository listener alike.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Core2019_Ewarranty_Enter_Serial.this);
                TextView tvTitle = new TextView(Core2019_Ewarranty_Enter_Serial.this);
                TextView tvMessage = new TextView(Core2019_Ewarranty_Enter_Serial.this);

                // Title and message to display
                String title;
                String statusMessage = message;

                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTextSize(20);
                tvTitle.setPadding(20, 20, 20, 20);

                tvMessage.setGravity(Gravity.CENTER);
                tvMessage.setTextSize(16);
                tvMessage.setPadding(20, 20, 20, 20);

                title = getString(R.string.control_more_ewarranty);
                final String enterMessage = getString(R.string.control_more_ewarranty_enter);

                // The exact strings "indoor" and "outdoor" act as keys that select a prompt to
                // enter that serial under a "Warning" title. Any other message, such as an error
                // text from loadWarranty, is shown unchanged under the e-warranty title.
                if ("indoor".equals(message)) {
                    title = "Warning";
                    statusMessage = enterMessage + " Serial indoor";
                } else if ("outdoor".equals(message)) {
                    title = "Warning";
                    statusMessage = enterMessage + " Serial outdoor";
                }

                tvTitle.setText(title);
                tvMessage.setText(statusMessage);

                // Set alert dialog title and message
                alertDialog.setCustomTitle(tvTitle);
                alertDialog.setView(tvMessage);

                // Close button
                alertDialog.setNegativeButton(getString(R.string.qr_tab_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Set dialog to not cancellable by touching outside dialog
                alertDialog.setCancelable(false);
                alertDialog.create();
                alertDialog.show();
            }
        });
    }

    private void openWarrantyInfo(String indoor, String outdoor) {
        // Only the two serial strings travel to the info screen, which loads the warranty again
        // from them.
        Intent intent = new Intent(getApplicationContext(), Core2019_Ewarranty_Info.class);
        intent.putExtra("WARRANTY_INDOOR", indoor);
        intent.putExtra("WARRANTY_OUTDOOR", outdoor);
        startActivity(intent);
    }

    private void submitSerials() {
        String indoor = indoorInput.getText().toString().trim();
        String outdoor = outdoorInput.getText().toString().trim();

        String indoorCode = "";
        // The unit code is the fifth character, read only when the trimmed serial has exactly 13
        // characters. For example, "ABCDF12345678" gives "F". Input of any other length leaves the
        // code empty, but such input is rejected below anyway.
        if (indoor.length() == 13) {
            indoorCode = indoor.substring(4, 5);
        }

        boolean isIndoorInvalid = indoor.equals("") || indoor.length() != 13;
        boolean isOutdoorInvalid = outdoor.equals("") || outdoor.length() != 13;
        // Indoor serials with an "F" code also require an outdoor serial
        boolean isFFxcode = indoorCode.equals("F") || indoorCode.equals("f");
        // The checks run in order, so an invalid indoor serial is reported first. The outdoor
        // serial is required only for an F-code indoor unit: with code "A", an empty or
        // wrong-length outdoor field passes.
        if (isIndoorInvalid) {
            showWarningDialog("indoor");
        } else if (isOutdoorInvalid && isFFxcode) {
            showWarningDialog("outdoor");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("indoor_serial", indoor);

            // This is the same test as isFFxcode. The outdoor_serial is sent only for F-code
            // units, so an outdoor value typed for any other unit never reaches the request.
            if (indoorCode.equals("F") || indoorCode.equals("f")) {
                params.put("outdoor_serial", outdoor);
            }

            // On success the next screen receives the unit serials from the result, not the typed
            // serials. Either serial is null when that side is missing from the result.
            api.loadWarranty(params, new WarrantyRepository.WarrantyListener() {
                @Override
                public void onWarranty(SettingsStore.WarrantyResult warranty) {
                    String indoor=null;
                    String outdoor=null;
                    if(warranty.indoor!=null) {
                        indoor=warranty.indoor.serial;
                    }
                    if(warranty.outdoor!=null) {
                        outdoor=warranty.outdoor.serial;
                    }
                    openWarrantyInfo(indoor, outdoor);
                    // Finishing after starting the info screen removes this screen from the back
                    // stack, so going back from the info screen skips serial entry.
                    finish();
                }

                @Override
                public void onError(String message) {
                    // Error text goes through the same dialog and is shown as it is, under the
                    // e-warranty title.
                    showWarningDialog(message);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action value is read and dropped. Returning false reports every touch that reaches
        // the activity as not handled.
        event.getAction();
        return false;
    }
}
