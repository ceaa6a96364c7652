/*
 * Shows the details of the device held by DeviceHolder.filterService, read from its current
 * status. Identity strings go straight into text fields. A byte from the mode settings, together
 * with the parsed Wi-Fi version, picks a name from acTypeNames, and a timer-settings word is
 * scaled by 1000 for the BTU field. The exit button pops the back stack, and touches on the detail
 * layout are swallowed.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

/**
 * Read-only detail panel for the device held by DeviceHolder.filterService. The fields are filled
 * once, when the view is created, and are not refreshed afterwards.
 */
public class AcDetailsFragment extends Fragment {

    Context appContext;
    private LinearLayout detailLayout;
    private LinearLayout btuLayout;
    private ImageButton exitButton;
    private TextView nameText;
    private TextView serialText;
    private TextView ipText;
    private TextView wifiText;
    private TextView modelText;
    private TextView btuText;
    private TextView wifiVersionText;
    private PollingTimer deviceHolder;
    private AirStatus device;
    /**
     * Indexed by the masked type byte. Entries 0 and 1 are also the fallback names, and the direct
     * lookup reaches index 11, so the array needs at least 12 entries.
     */
    private String[] acTypeNames = new String[]{"Intelligent Inverter", "GPS Cool Inverter", "Hygienic Inverter"
            , "ATW Heat Pump Monobloc", "ATW HWS (Temperzone)", "Rooftop Package Unit", "Air Purifier", "HW Inverter"
            , "Rooftop HWS", "RAC Inverter", "UFT Inverter", "Mini VRF"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_management_setting_ac_details, container, false);

        appContext = this.getActivity().getApplicationContext();
        // DeviceHolder.filterService must already be set here because its status is read at once;
        // only the status itself may be null, which is handled below.
        deviceHolder = DeviceHolder.filterService;
        device = DeviceHolder.filterService.status;
        btuLayout = (LinearLayout) rootView.findViewById(R.id.linLayoutBTU);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.layoutDetail);
        exitButton = (ImageButton) rootView.findViewById(R.id.btnDetailExit);
        nameText = (TextView) rootView.findViewById(R.id.txtName);
        serialText = (TextView) rootView.findViewById(R.id.txtSerial);
        ipText = (TextView) rootView.findViewById(R.id.txtIPAdd);
        wifiText = (TextView) rootView.findViewById(R.id.txtWiFi);
        modelText = (TextView) rootView.findViewById(R.id.txtModel);
        btuText = (TextView) rootView.findViewById(R.id.txtBTU);
        wifiVersionText = (TextView) rootView.findViewById(R.id.txtWiFiVersion);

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
                AcDetailsFragment.this.getFragmentManager().popBackStack();
            }
        });

        if (device != null) {
            nameText.setText(device.identity.name);
            serialText.setText(device.identity.serial);
            ipText.setText(device.identity.ip);
            wifiText.setText(device.identity.ssid);
            // Masking keeps only the low 8 bits, giving 0..255, so a byte read as -1 becomes 255
            // and takes the fallback path instead of a negative index.
            int acType = device.modeSettings.getSlot79() & 0xFF;
            int wifiVersion = 0;
            // The version identity string is parsed as the Wi-Fi version. A blank value leaves the
            // version at 0, and a missing or non-numeric value also leaves it at 0.
            if (device.identity.version != null && !device.identity.version.trim().equals("")) {
                try {
                    wifiVersion = Integer.parseInt(device.identity.version.trim());
                } catch (NumberFormatException e) {
                    wifiVersion = 0;
                }
            }
            // Type 0 and anything above 11 (for example 255) fall back: a Wi-Fi version above 0
            // shows acTypeNames[1], otherwise acTypeNames[0]. Types 1..11 index the table
            // directly, so 9 shows "RAC Inverter".
            if (acType == 0 || acType > 11) {
                if (wifiVersion > 0) {
                    modelText.setText(acTypeNames[1]);
                } else {
                    modelText.setText(acTypeNames[0]);
                }

            } else {
                if (acType <= 11) {
                    modelText.setText(acTypeNames[acType]);
                }
            }
            // Type 6 hides the BTU row and every other type shows it, including the fallback
            // types.
            if (acType == 6) {
                btuLayout.setVisibility(View.GONE);
            } else {
                btuLayout.setVisibility(View.VISIBLE);
            }
            // The stored word is in thousands, so 9 is shown as "9000". The text is set even when
            // the row is hidden.
            btuText.setText(String.valueOf(device.timerSettings.getWord14() * 1000));
            // A blank or non-numeric version string is shown as "Version 0".
            wifiVersionText.setText("Version " + wifiVersion);
        } else {
            // With no status every field is blanked, and the BTU row keeps the visibility its
            // layout gives it.
            nameText.setText("");
            serialText.setText("");
            ipText.setText("");
            wifiText.setText("");
            modelText.setText("");
            btuText.setText("");
            wifiVersionText.setText("");
        }
        // Without a container no view is returned, even though the inflated tree has already been
        // filled and wired.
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
