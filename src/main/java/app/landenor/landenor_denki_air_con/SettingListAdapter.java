/*
 * Renders settings rows that show only the item title for each position, reusing a recycled row
 * when the list offers one. Every returned row is marked disabled and not clickable.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SettingListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    Activity activity;
    String[] items;

    public SettingListAdapter(Activity _activity, String[] _items) {
        super(_activity, R.layout.device_management_setting_list_item, _items);

        activity = _activity;
        inflater = LayoutInflater.from(activity);
        items = _items;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int _position, View convertView_, ViewGroup parent_) {
        // A new inflater reference is fetched from the activity on every call, but it is used only
        // when no recycled row is supplied.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView_ == null) {
            convertView_ = inflater.inflate(R.layout.device_management_setting_list_item, parent_, false);
        }

        TextView txtHead = (TextView) convertView_.findViewById(R.id.txtHead);
        txtHead.setText(items[_position]);

        convertView_.setEnabled(false);
        convertView_.setClickable(false);

        return convertView_;
    }
}
