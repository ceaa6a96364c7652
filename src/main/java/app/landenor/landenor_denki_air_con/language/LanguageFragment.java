/*
 * Lets the user pick the app language from three radio buttons and restarts the hosting activity
 * so the choice takes effect. onCreateView styles the buttons with the asset font and checks the
 * one matching the stored preference through applyStoredLanguage. It wires each button to write
 * its code under "language_config" in the "LANGUAGE_CONFIG" preferences before calling the
 * matching setter. The three setters share one sequence: replace the resource locale, call
 * AppState.applyLocale, then finish the activity and start it again with its own intent.
 */
package app.landenor.landenor_denki_air_con.language;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.util.Locale;

public class LanguageFragment extends Fragment {
    private Context appContext;

    private RadioButton engButton;
    private RadioButton thaiButton;
    private RadioButton jpButton;

    /**
     * Preferences file holding the language code; read when the view is created and written by
     * each button before the locale change.
     */
    private SharedPreferences prefs;

    @SuppressLint("LongLogTag")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View langView = inflater.inflate(R.layout.language_fragment, container, false);
        appContext = getActivity().getApplicationContext();

        engButton = (RadioButton) langView.findViewById(R.id.rdBtnEng);
        thaiButton = (RadioButton) langView.findViewById(R.id.rdBtnThai);
        jpButton = (RadioButton) langView.findViewById(R.id.rdBtnJn);
        // The font is loaded from the asset path in AppState.fontPath and applied to all three
        // buttons.
        Typeface font = Typeface.createFromAsset(appContext.getAssets(), AppState.fontPath);

        engButton.setTypeface(font);
        thaiButton.setTypeface(font);
        jpButton.setTypeface(font);


        prefs = appContext.getSharedPreferences("LANGUAGE_CONFIG", Context.MODE_PRIVATE);
        applyStoredLanguage(prefs);


        engButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously, so the new code is stored before setEnglish
                // finishes the activity and the recreated screen reads it back.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language_config", "TEXT_EN");
                editor.commit();

                setEnglish();

            }
        });

        thaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language_config", "TEXT_TH");
                editor.commit();

                setThai();

            }
        });

        jpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("language_config", "TEXT_JP");
                editor.commit();

                setJapanese();

            }
        });

        // The view is returned only when a container is given; with none, null is returned after
        // the listeners are already set up.
        if(container == null) {
            return null;
        } else {
            return langView;
        }
    }


    /**
     * Only checks a radio button. A code derived from the system locale is not written back, so
     * the preference stays unset until a button is clicked.
     */
    private void applyStoredLanguage(SharedPreferences prefs) {
        String language = prefs.getString("language_config", "TEXT_NULL");
        Log.w("LanguageMain_Fragment", language);
        Locale locale;
        // nothing stored yet: derive the choice from the system locale
        if(language.equals("TEXT_NULL")) {
            locale = getResources().getConfiguration().locale;
            String lang = locale.getLanguage();
            // Mapping example: a system language of "th" gives TEXT_TH, "vi" gives TEXT_VI, and
            // any language other than th, ja or vi gives TEXT_EN.
            if(!lang.equals("en")) {
                if(lang.equals("th")) {
                    language = "TEXT_TH";
                } else if(lang.equals("ja")) {
                    language = "TEXT_JP";
                } else if(lang.equals("vi")) {
                    language = "TEXT_VI";
                } else {
                    language = "TEXT_EN";
                }
            } else {
                language = "TEXT_EN";
            }
        }

        if(!language.equals("TEXT_EN")) {
            if (language.equals("TEXT_TH")) {
                engButton.setChecked(false);
                thaiButton.setChecked(true);
                jpButton.setChecked(false);
            } else if (language.equals("TEXT_JP")) {
                engButton.setChecked(false);
                thaiButton.setChecked(false);
                jpButton.setChecked(true);
            } else {
                engButton.setChecked(true);
                thaiButton.setChecked(false);
                jpButton.setChecked(false);
            }
        }
        else {
            engButton.setChecked(true);
            thaiButton.setChecked(false);
            jpButton.setChecked(false);
        }

        Log.e("LanguageMain_Fragment", "getDefault().getLanguage() = " + Locale.getDefault().getLanguage());
        Log.e("LanguageMain_Fragment", "locale.getLanguage() = " + getResources().getConfiguration().locale.getLanguage());
    }


    /**
     * Each setter builds a Configuration carrying the chosen locale and applies it to the
     * resources before AppState.applyLocale runs with the application context; Thai uses new
     * Locale("th") because Locale has no constant for it.
     */
    private void setEnglish() {
        Configuration config = new Configuration();
        config.locale = Locale.ENGLISH;
        getResources().updateConfiguration(config, null);

        AppState.applyLocale(appContext, true);

        onCreate(null);
        // Finishing the activity and starting it again with its own intent rebuilds the screens in
        // the new language; setThai and setJapanese repeat the same steps.
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }

    private void setThai() {
        Configuration config = new Configuration();
        config.locale = new Locale("th");
        getResources().updateConfiguration(config, null);

        AppState.applyLocale(appContext, true);

        onCreate(null);
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }

    private void setJapanese() {
        Configuration config = new Configuration();
        config.locale = Locale.JAPANESE;
        getResources().updateConfiguration(config, null);

        AppState.applyLocale(appContext, true);

        onCreate(null);
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



}
