/*
 * Shows the help menu: two radio buttons, drawn in the app font from AppState.fontPath, that open
 * either the manual screen (HelpManual) or the contact screen (HelpContact) as separate
 * activities. Both open paths start the activity and then set a slide-in-from-right transition on
 * the host activity. The manual screen plays the opposite slide when it closes.
 */
package app.landenor.landenor_denki_air_con.Help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class HelpMenuFragment extends Fragment {
    private Context appContext;
    private RadioButton guideButton;
    private RadioButton contactButton;

    /**
     * overridePendingTransition has to come right after startActivity to apply to this launch, and
     * getActivity() is non-null only while the fragment is attached.
     */
    private void openManual() {
        startActivity(new Intent(appContext, HelpManual.class));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openContact() {
        startActivity(new Intent(appContext, HelpContact.class));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.help_main_fragment, container, false);
        // The application context builds the intents and reads the font asset, so this field holds
        // no reference to the activity itself.
        appContext = getActivity().getApplicationContext();

        guideButton = (RadioButton) rootView.findViewById(R.id.rdBtnGuide);
        contactButton = (RadioButton) rootView.findViewById(R.id.rdBtnContact);

        // change font
        final Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), AppState.fontPath);
        guideButton.setTypeface(typeface);
        contactButton.setTypeface(typeface);

        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact();
            }
        });

        // With no parent container nothing is returned, so no menu is shown even though the
        // buttons were already set up above.
        if (container == null) {
            return null;
        }

        return rootView;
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
