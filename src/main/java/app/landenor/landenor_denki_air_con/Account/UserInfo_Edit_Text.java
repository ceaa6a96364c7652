/*
 * Reads the edit mode from the intent in onCreate; initViews then relabels and shows the rows for
 * that mode and pre-fills them from AppUtil.settings. Confirm runs validateAndSubmit, which checks
 * the trimmed inputs and either shows an error dialog or sends the data. A password is sent as
 * JSON and every other mode as a field map. Only the result "SUCCESS" sets
 * UserInfo_Main_Fragment.needsRefresh, which makes the profile screen reload when it resumes.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.landenor.landenor_denki_air_con.ApiClient;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.AppUtil;
import app.landenor.landenor_denki_air_con.R;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits one group of profile fields, chosen by the "EXTRA_TXT_EDIT_POS" extra: PROFILE, PASS,
 * PHONE, ADDRESS or LANDENOR. The same four label/edit rows are relabelled and shown or hidden for
 * each mode.
 */
public class UserInfo_Edit_Text extends Activity {
    private ApiClient apiService;
    private TextView titleText, firstLabel, secondLabel, thirdLabel, fourthLabel;
    /**
     * The edits follow the row order: addressEdit is index 0, firstEdit 1, secondEdit 2 and
     * postalCodeEdit 3, matching the _0 to _3 ids of the labels and row layouts.
     */
    private EditText addressEdit, firstEdit, secondEdit, postalCodeEdit;
    private Button confirmButton, cancelButton;
    private LinearLayout row1Layout, row2Layout, row3Layout, row4Layout;
    private String editType;

    /**
     * Must run after setContentView and after editType has been read, because it looks up views
     * and branches on the mode.
     */
    private void initViews() {
        apiService = new ApiClient();

        titleText = (TextView) findViewById(R.id.txtTitle);
        firstLabel = (TextView) findViewById(R.id.txtArg_0);
        secondLabel = (TextView) findViewById(R.id.txtArg_1);
        thirdLabel = (TextView) findViewById(R.id.txtArg_2);
        fourthLabel = (TextView) findViewById(R.id.txtArg_3);

        addressEdit = (EditText) findViewById(R.id.editTxtArg_0);
        firstEdit = (EditText) findViewById(R.id.editTxtArg_1);
        secondEdit = (EditText) findViewById(R.id.editTxtArg_2);
        postalCodeEdit = (EditText) findViewById(R.id.editTxtArg_3);

        confirmButton = (Button) findViewById(R.id.btnConfirm);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        row1Layout = (LinearLayout) findViewById(R.id.layoutArg_0);
        row2Layout = (LinearLayout) findViewById(R.id.layoutArg_1);
        row3Layout = (LinearLayout) findViewById(R.id.layoutArg_2);
        row4Layout = (LinearLayout) findViewById(R.id.layoutArg_3);

        // The confirm and cancel buttons use the font loaded from the asset path in
        // AppState.fontPath.
        Typeface typeface = Typeface.createFromAsset(getAssets(), AppState.fontPath);
        confirmButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);

        // PROFILE shows only rows 1 and 2 (name and last name) and pre-fills them from the stored
        // profile.
        if (editType != null && editType.equals("PROFILE")) {
            row1Layout.setVisibility(View.GONE);
            row2Layout.setVisibility(View.VISIBLE);
            row3Layout.setVisibility(View.VISIBLE);
            row4Layout.setVisibility(View.GONE);

            titleText.setText(getString(R.string.core2019_txt_profile_update_pro));
            secondLabel.setText(getString(R.string.core2019_txt_confirm_name));
            thirdLabel.setText(getString(R.string.core2019_txt_confirm_last_names));
            firstEdit.setHint(getString(R.string.core2019_txt_confirm_name));
            secondEdit.setHint(getString(R.string.core2019_txt_confirm_last_names));

            fillFirstField();
            fillSecondField();
        } else if (editType != null && editType.equals("PASS")) {
            row1Layout.setVisibility(View.GONE);
            row2Layout.setVisibility(View.VISIBLE);
            row3Layout.setVisibility(View.VISIBLE);
            row4Layout.setVisibility(View.GONE);

            titleText.setText(getString(R.string.core2019_txt_profile_change_pass));
            secondLabel.setText(getString(R.string.core2019_txt_profile_new_pass));
            thirdLabel.setText(getString(R.string.core2019_txt_confirm_password));
            firstEdit.setHint(getString(R.string.core2019_txt_profile_new_pass));
            secondEdit.setHint(getString(R.string.core2019_txt_confirm_password));
        } else if (editType != null && editType.equals("PHONE")) {
            row1Layout.setVisibility(View.GONE);
            row2Layout.setVisibility(View.VISIBLE);
            row3Layout.setVisibility(View.GONE);
            row4Layout.setVisibility(View.GONE);

            titleText.setText(getString(R.string.core2019_txt_profile_update_phone));
            secondLabel.setText(getString(R.string.core2019_txt_profile_phone));
            firstEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            firstEdit.setHint(getString(R.string.core2019_txt_profile_phone));

            fillPhone();
        } else if (editType != null && editType.equals("ADDRESS")) {
            // ADDRESS sets no visibility at all, so all four rows keep whatever visibility the
            // layout defines.
            titleText.setText(getString(R.string.core2019_txt_profile_update_address));
            firstLabel.setText(getString(R.string.core2019_txt_profile_address));
            addressEdit.setHint(getString(R.string.core2019_txt_profile_address));
            secondLabel.setText(getString(R.string.core2019_txt_profile_district));
            firstEdit.setHint(getString(R.string.core2019_txt_profile_district));
            thirdLabel.setText(getString(R.string.core2019_txt_profile_province));
            secondEdit.setHint(getString(R.string.core2019_txt_profile_province));
            fourthLabel.setText(getString(R.string.core2019_txt_profile_postal_code));
            postalCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The postal code accepts digits only and at most five characters; input longer than
            // that is cut off.
            postalCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            postalCodeEdit.setHint(getString(R.string.core2019_txt_profile_postal_code));

            fillAddress();
        } else if (editType != null && editType.equals("LANDENOR")) {
            // LANDENOR uses only the first edit row, pre-filled from the stored
            // "landenor_certification" value.
            row1Layout.setVisibility(View.GONE);
            row2Layout.setVisibility(View.VISIBLE);
            row3Layout.setVisibility(View.GONE);
            row4Layout.setVisibility(View.GONE);

            titleText.setText("Northwind Certification");
            secondLabel.setText("Northwind Certification ID");
            firstEdit.setHint("SJ-xxx-xxx");

            fillCertification();
        }

        // If editType is null or is not one of the five modes, no branch above ran, the layout
        // defaults stay, and confirm always shows the error dialog because validation never
        // succeeds.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit(editType);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty result finishes the screen without setting the refresh flag.
                finishWithResult("");
            }
        });
    }

    /**
     * Only the password is sent as a JSON object instead of the field map. "CHANGE_SUCCESS" closes
     * the screen without flagging the profile for refresh. On error a toast says so and the screen
     * stays open.
     */
    private void submitPasswordChange(JsonObject jObj) {
        apiService.submitJson(jObj, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("CHANGE_SUCCESS");
            }

            @Override
            public void onError(String error) {
                Toast.makeText(UserInfo_Edit_Text.this, R.string.text_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * All four inputs are trimmed before checking, so input made only of spaces counts as empty.
     * The mode's fields are put into the map even when invalid, but the map is sent only after
     * validation passes.
     */
    private void validateAndSubmit(String type) {
        Map<String, String> fieldMap = new HashMap<>();
        JsonObject jObj = new JsonObject();
        boolean isValid = false;

        // Every edit is read in every mode, including hidden rows; only the fields named by the
        // current mode are used.
        String address = addressEdit.getText().toString().trim();
        String value1 = firstEdit.getText().toString().trim();
        String value2 = secondEdit.getText().toString().trim();
        String postalCode = postalCodeEdit.getText().toString().trim();

        if (type != null && type.equals("PROFILE")) {
            if (value1 == null || value1.equals("") || value2 == null || value2.equals("")) {
                isValid = false;
            } else {
                isValid = true;
            }
            fieldMap.put("name", value1);
            fieldMap.put("lastname", value2);
        } else if (type != null && type.equals("PASS")) {
            if (value1 == null || value1.equals("") || value2 == null || value2.equals("")) {
                isValid = false;
            } else if (value1.equals(value2)) {
                isValid = true;
            } else {
                isValid = false;
            }
            // Only the first entry is sent, under the "cus_password" key; it equals the second by
            // this point.
            jObj.addProperty("cus_password", value1);
        } else if (type != null && type.equals("PHONE")) {
            if (value1 == null || value1.equals("")) {
                isValid = false;
            } else {
                isValid = true;
            }
            fieldMap.put("telephone", value1);
        } else if (type != null && type.equals("ADDRESS")) {
            if (address == null || address.equals("") || value1 == null || value1.equals("") ||
                    value2 == null || value2.equals("") || postalCode == null || postalCode.equals("")) {
                isValid = false;
            } else {
                isValid = true;
            }
            fieldMap.put("address", address);
            fieldMap.put("district", value1);
            fieldMap.put("province", value2);
            fieldMap.put("postal_code", postalCode);
        } else if (type != null && type.equals("LANDENOR")) {
            if (value1 == null || value1.equals("")) {
                isValid = false;
            } else {
                isValid = true;
            }
            fieldMap.put("landenor_certification", value1);
        }

        // One dialog covers every failure: an empty field, mismatched passwords or an unknown
        // mode.
        if (!isValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserInfo_Edit_Text.this);
            TextView bodyView = new TextView(UserInfo_Edit_Text.this);
            TextView titleView = new TextView(UserInfo_Edit_Text.this);

            titleView.setText(getString(R.string.core2019_txt_profile_incorrect_info));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(20);
            titleView.setPadding(20, 20, 20, 20);

            bodyView.setTextSize(18);
            bodyView.setPadding(20, 20, 20, 20);
            bodyView.setGravity(Gravity.CENTER);
            bodyView.setText(getString(R.string.core2019_txt_profile_fill_info));

            builder.setCustomTitle(titleView);
            // The OK listener does nothing itself; pressing the button closes the dialog, and
            // because the dialog is not cancelable, OK is the only way to dismiss it.
            builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setView(bodyView);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } else {
            // PASS goes through the JSON call; every other mode is sent as a field map.
            if (type != null && type.equals("PASS")) {
                submitPasswordChange(jObj);
            } else {
                submitFields(fieldMap);
            }
        }
    }

    /**
     * Posts the field map with a null first argument. Success finishes with "SUCCESS" so the
     * profile screen refreshes on resume. On error a toast says so and the screen stays open.
     */
    private void submitFields(Map<String, String> fields) {
        apiService.submitFile(null, fields, new ApiClient.UploadCallback() {
            @Override
            public void onSuccess() {
                finishWithResult("SUCCESS");
            }

            @Override
            public void onError(String error, String payload) {
                Toast.makeText(UserInfo_Edit_Text.this, R.string.text_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the first visible row (firstEdit) with the stored name; an empty or missing name
     * leaves the hint showing.
     */
    private void fillFirstField() {
        String name = AppUtil.settings.getValue("name");
        if (name != null && !name.equals("")) {
            firstEdit.setText(name);
        }
    }

    /**
     * Only the exact string "SUCCESS" sets the static flag that the profile fragment checks in
     * onResume; result must not be null, since equals is called on it.
     */
    private void finishWithResult(String result) {
        if (result.equals("SUCCESS")) {
            UserInfo_Main_Fragment.needsRefresh = true;
        }
        finish();
    }

    private void fillSecondField() {
        String lastname = AppUtil.settings.getValue("lastname");
        if (lastname != null && !lastname.equals("")) {
            secondEdit.setText(lastname);
        }
    }

    private void fillCertification() {
        String certId = AppUtil.settings.getValue("landenor_certification");
        if (certId != null && !certId.equals("")) {
            firstEdit.setText(certId);
        }
    }

    private void fillPhone() {
        String tel = AppUtil.settings.getValue("telephone");
        if (tel != null && !tel.equals("")) {
            firstEdit.setText(tel);
        }
    }

    /**
     * Fills nothing unless all four stored parts are non-null, so a profile with only some address
     * parts leaves every row empty.
     */
    private void fillAddress() {
        String address = AppUtil.settings.getValue("address");
        String district = AppUtil.settings.getValue("district");
        String province = AppUtil.settings.getValue("province");
        String postal = AppUtil.settings.getValue("postal_code");

        if (address != null && district != null && province != null && postal != null) {
            addressEdit.setText(address);
            firstEdit.setText(district);
            secondEdit.setText(province);
            postalCodeEdit.setText(postal);
        }
    }

    /**
     * Adds nothing to the default behaviour: back closes the screen like cancel, without setting
     * the refresh flag.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_2019_user_update_profile);

        // Started without extras, editType stays null and initViews applies no mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editType = extras.getString("EXTRA_TXT_EDIT_POS");
        }

        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
