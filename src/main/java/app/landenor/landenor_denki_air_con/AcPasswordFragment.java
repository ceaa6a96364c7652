/*
 * Changes the password of the device held by DeviceHolder.filterService. Save checks the typed
 * current password against the key in the device's mode settings, then checks that the new and
 * confirm fields match. Only when all three fields are non-empty does it send the new password
 * bytes, flag a change through AppUtil.markChanged and pop the back stack. Server mode and a
 * missing status disable both buttons, as on the rename screen.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

public class AcPasswordFragment extends Fragment {

    Context appContext;
    private LinearLayout detailLayout;
    private ImageButton exitButton;
    private Button saveButton;
    private Button cancelButton;
    private EditText currentPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;
    private PollingTimer deviceHolder;
    private AirStatus device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_management_setting_ac_pass, container, false);

        appContext = this.getActivity().getApplicationContext();
        deviceHolder = DeviceHolder.filterService;
        // The holder must be non-null here, while its status may be null.
        device = DeviceHolder.filterService.status;
        detailLayout = (LinearLayout) rootView.findViewById(R.id.layoutDetail);
        exitButton = (ImageButton) rootView.findViewById(R.id.btnPassExit);
        currentPassEdit = (EditText) rootView.findViewById(R.id.edTxtCurrent);
        newPassEdit = (EditText) rootView.findViewById(R.id.edTxtNew);
        confirmPassEdit = (EditText) rootView.findViewById(R.id.edTxtConfirm);
        saveButton = (Button) rootView.findViewById(R.id.btnSave);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);

        // Consume touches so they do not reach the views underneath
        detailLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcPasswordFragment.this.getFragmentManager().popBackStack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is enabled only when the status was present at creation, so device is set
                // when this runs. trim() drops leading and trailing characters up to U+0020, so
                // NUL or space padding in the key array is ignored.
                String deviceCurrentPass = new String(device.modeSettings.getKey()).trim();
                // These untrimmed bytes are what get sent, so "new1 " goes out as 5 bytes even
                // though the trimmed copy is used for the checks.
                byte [] newPassword = newPassEdit.getText().toString().getBytes();
                String newPass = new String(newPassword).trim();
                String conPass = new String(confirmPassEdit.getText().toString().getBytes()).trim();
                // The typed current password is compared untrimmed against the trimmed key, so
                // "abc " does not match a key of "abc". This check runs first, so a wrong current
                // password is reported even when the new fields differ.
                if (!currentPassEdit.getText().toString().equals(deviceCurrentPass)){
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(AcPasswordFragment.this.getActivity().getString(R.string.device_setting_edit_pass_incorrect));
                    builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false);
                    builder.create();
                    builder.show();
                }else{
                    // Both values are trimmed, so "abc" and "abc " count as matching.
                    if (!newPass.equals(conPass)){
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setMessage(AcPasswordFragment.this.getActivity().getString(R.string.device_setting_edit_confirm_pass_incorrect));
                        builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false);
                        builder.create();
                        builder.show();
                    }else{
                        // If any field is empty, nothing is sent and no message is shown, and the
                        // screen stays open. An empty current password reaches this point only
                        // when the trimmed key is empty too.
                        if (!currentPassEdit.getText().toString().equals("") && !newPass.equals("") && !conPass.equals("")) {
                            deviceHolder.sendBytes(newPassword);
                            AppUtil.markChanged(appContext, true);
                            AcPasswordFragment.this.getFragmentManager().popBackStack();
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcPasswordFragment.this.getFragmentManager().popBackStack();
            }
        });

        if (device != null) {
            // The rename alert string is reused here. The buttons are disabled before the dialog
            // appears, and its OK closes this screen.
            if (device.serverMode) {
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.air_rename_text_Alert);
                builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AcPasswordFragment.this.getFragmentManager().popBackStack();
                    }
                }).setCancelable(false);
                builder.create();
                builder.show();
            } else {
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }

        } else {
            // Without status the save handler can never run, which keeps it from reading a null
            // device.
            saveButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }
        // Without a container no view is returned, even though the inflated tree is already wired.
        if (container == null) {
            return null;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
