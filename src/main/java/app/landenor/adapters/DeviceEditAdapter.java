package app.landenor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;

/**
 * Lists PollingTimer devices for editing. Rows whose model is one of two marker strings become
 * "set up" and "register" entries instead of real devices.
 */
public class DeviceEditAdapter extends ArrayAdapter {

    Activity activity;
    private ArrayList<PollingTimer> devices;
    private LayoutInflater inflater;
    private int layoutId;
    private boolean showAll;

    public DeviceEditAdapter(Activity activity, int layoutId, ArrayList<PollingTimer> devicesArray, boolean showAll) {
        super(activity, layoutId, devicesArray);

        this.activity = activity;

        inflater = LayoutInflater.from(this.activity);
        this.layoutId = layoutId;
        // Takes a private copy so getDevice and getView are unaffected by later changes to the
        // caller's list. The superclass still holds the caller's list.
        devices = new ArrayList<>();
        devices.addAll(devicesArray);
        this.showAll = showAll;
    }

    public PollingTimer getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        Log.d("DeviceEditAdapter", "devicesAirControl.size() = " + devices.size());
        if (!showAll)
            return devices.size();
        else
            return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }


    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vw;

        if (convertView == null)
            vw = vi.inflate(layoutId, parent, false);
        else
            vw = convertView;

        TextView devName = (TextView) vw.findViewById(R.id.txtName);
        ImageView imgViewIcon = (ImageView) vw.findViewById(R.id.imgViewIcon);
        byte deviceCode = devices.get(position).status.modeSettings.getSlot79();
        // Only bit 0 of the operation status picks the on or off icon.
        int on_off = (devices.get(position).status.modeSettings.getSlot0() & 1);
        String sMaker = new String(devices.get(position).status.identity.name);
        String sModel = new String(devices.get(position).status.identity.serial);

        // The marker checks compare the untrimmed model, so padding around "SETUP_AC" or
        // "REGISTER" makes the row show as a normal device.
        if (sModel.equals("SETUP_AC")) {
            devName.setText(R.string.device_edit_setup_new_ac);
            imgViewIcon.setImageResource(R.drawable.ic_edit_add);
        } else if (sModel.equals("REGISTER")) {
            devName.setText(R.string.device_edit_register_ac);
            imgViewIcon.setImageResource(R.drawable.ic_edit_adhoc);
        } else if (deviceCode == 6) {
            // Device type 6 gets the ap icon pair, and every other type gets the ac pair. Maker
            // and model are trimmed only for display.
            devName.setText(sMaker.trim() + " - " + sModel.trim());
            if (on_off == 1)
                imgViewIcon.setImageResource(R.drawable.ic_edit_ap_on);
            else
                imgViewIcon.setImageResource(R.drawable.ic_edit_ap_off);
        } else {
            devName.setText(sMaker.trim() + " - " + sModel.trim());
            if (on_off == 1)
                imgViewIcon.setImageResource(R.drawable.ic_edit_ac_on);
            else
                imgViewIcon.setImageResource(R.drawable.ic_edit_ac_off);
        }
        return vw;
    }
}
