/*
 * Renders drawer menu rows. Each row shows its item title, and for two positions a subtitle from
 * AppState.systemInfo.userName or from the chosen language. getView stores each freshly inflated
 * row's original background and title colours in view tags and restores them on every bind.
 * Because of that, a recycled row greyed out for one position does not carry the grey into another
 * position. Position 4 is always greyed, and when AppUtil.restrictedMenu is set, positions 1, 2,
 * 6, 7 and 8 are greyed as well.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerListAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    Activity activity;
    String[] items;

    Context appContext;

    public DrawerListAdapter(Activity _activity, String[] _items) {
        super(_activity, R.layout.device_management_drawer_list_item, _items);

        activity = _activity;
        inflater = LayoutInflater.from(activity);
        items = _items;

        appContext = activity.getApplicationContext();
    }

    /**
     * A code stored under LANGUAGE_CONFIG/language_config decides the name. When nothing is
     * stored, the TEXT_NULL default sends the choice to the device locale's language. Any unknown
     * code or language falls back to English; for example, no stored code and device language "fr"
     * gives "English".
     */
    private String currentLanguageName() {

        SharedPreferences languagePrefs = appContext.getSharedPreferences("LANGUAGE_CONFIG", Context.MODE_PRIVATE);
        String languageCode = languagePrefs.getString("language_config", "TEXT_NULL");

        String result;

        if (languageCode.equals("TEXT_NULL")) {
            String deviceLanguage = appContext.getResources().getConfiguration().locale.getLanguage();
            if (deviceLanguage.equals("en")) {
                result = "English";
            } else if (deviceLanguage.equals("th")) {
                result = "ภาษาไทย";
            } else if (deviceLanguage.equals("ja")) {
                result = "日本語";
            } else if (deviceLanguage.equals("vi")) {
                result = "tiếng việt";
            } else {
                result = "English";
            }
        } else if (languageCode.equals("TEXT_EN")) {
            result = "English";
        } else if (languageCode.equals("TEXT_TH")) {
            result = "ภาษาไทย";
        } else if (languageCode.equals("TEXT_JP")) {
            result = "日本語";
        } else if (languageCode.equals("TEXT_VI")) {
            result = "tiếng việt";
        } else {
            result = "English";
        }

        String langName = new String(result);

        return langName;
    }

    /**
     * Only positions 2 and 3 get a subtitle: the user's name (AppState.systemInfo) and the language
     * name. Every other position, including any beyond 5, shows an empty string.
     */
    private String getSubtitle(int position) {
        String subTitle = "";

        switch (position) {
            case 0:
                subTitle = "";
                break;
            case 1:
                subTitle = "";
                break;
            case 2:
                subTitle = AppState.systemInfo.userName;
                break;
            case 3:
                subTitle = currentLanguageName();
                break;
            case 4:
                subTitle = "";
                break;
            case 5:
                subTitle = "";
                break;
        }

        return  subTitle;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (_convertView == null) {
            _convertView = inflater.inflate(R.layout.device_management_drawer_list_item, _parent, false);
            Drawable bg = _convertView.findViewById(R.id.layoutBG).getBackground();
            // The background is kept as a ConstantState so that every bind can make a new Drawable
            // from it; a missing background is stored as null. The title's ColorStateList is kept
            // next to it under the txtHead id.
            _convertView.setTag(R.id.layoutBG, bg == null ? null : bg.getConstantState());
            _convertView.setTag(R.id.txtHead, ((TextView) _convertView.findViewById(R.id.txtHead)).getTextColors());
        }

        LinearLayout layoutBG = (LinearLayout) _convertView.findViewById(R.id.layoutBG);
        TextView txtHead = (TextView) _convertView.findViewById(R.id.txtHead);
        TextView txtSub = (TextView) _convertView.findViewById(R.id.txtSub);

        txtHead.setText(items[_position]);
        txtSub.setText(getSubtitle(_position));

        // The row goes back to its inflated look before the greying rules run, because a recycled
        // row may have been greyed for a different position.
        Drawable.ConstantState bgState = (Drawable.ConstantState) _convertView.getTag(R.id.layoutBG);
        layoutBG.setBackgroundDrawable(bgState == null ? null : bgState.newDrawable());
        txtHead.setTextColor((ColorStateList) _convertView.getTag(R.id.txtHead));

        // Greying changes only colours; enabled and clickable state are set the same way for every
        // row further down.
        if (_position == 4) {
            layoutBG.setBackgroundColor(0xFFE3E3E3);
            txtHead.setTextColor(0xFFA0A0A0);
        }

        if (AppUtil.restrictedMenu) {

            // 1, 2, 6, 7, 8
            if (_position == 1 || _position == 2 ||
                    _position == 6 ||
                    _position == 7 || _position == 8) {
                layoutBG.setBackgroundColor(0xFFE3E3E3);
                txtHead.setTextColor(0xFFA0A0A0);
            }
        }

        _convertView.setEnabled(false);
        _convertView.setClickable(false);

        return _convertView;
    }
}
