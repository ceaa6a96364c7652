/*
 * Lets the user rename the device held by DeviceHolder.filterService, starting from the name in
 * its status. Save hands the typed text to the holder as bytes, flags a change through
 * AppUtil.markChanged and pops the back stack. In server mode both buttons are disabled and a
 * dialog that cannot be cancelled sends the user back. With no status the buttons stay disabled
 * and only the exit button works.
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

public class AcNameFragment extends Fragment {

    Context appContext;
    private LinearLayout detailLayout;
    private ImageButton exitButton;
    private Button saveButton;
    private Button cancelButton;
    private EditText nameEdit;
    private PollingTimer deviceHolder;
    private AirStatus device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_management_setting_ac_name, container, false);

        appContext = this.getActivity().getApplicationContext();
        deviceHolder = DeviceHolder.filterService;
        // The holder must be non-null here. Its status may be null, and the branch at the end of
        // this method checks for that.
        device = DeviceHolder.filterService.status;
        detailLayout = (LinearLayout) rootView.findViewById(R.id.layoutDetail);
        exitButton = (ImageButton) rootView.findViewById(R.id.btnNameExit);
        nameEdit = (EditText) rootView.findViewById(R.id.edTxtACName);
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
                AcNameFragment.this.getFragmentManager().popBackStack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBytes() uses the platform default charset and nothing limits the length. An
                // empty field sends an empty array.
                String source = nameEdit.getText().toString();
                byte[] transmit = source.getBytes();
                deviceHolder.handleBytes(transmit);
                // The change flag is set only after the bytes are handed over and before the
                // screen closes, so leaving by exit or cancel sets nothing.
                AppUtil.markChanged(appContext, true);
                AcNameFragment.this.getFragmentManager().popBackStack();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcNameFragment.this.getFragmentManager().popBackStack();
            }
        });

        if (device != null) {
            nameEdit.setText(device.identity.name);

            // The buttons are disabled before the alert appears, so nothing can be saved behind
            // it. Since the dialog is not cancellable, its OK button is the only way out, and it
            // closes this screen too.
            if (device.serverMode) {
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.air_rename_text_Alert);
                builder.setNeutralButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AcNameFragment.this.getFragmentManager().popBackStack();
                    }
                }).setCancelable(false);
                builder.create();
                builder.show();
            } else {
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
            }

        } else {
            // Without status there is no name to prefill, and save stays off. The exit button is
            // still wired.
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
