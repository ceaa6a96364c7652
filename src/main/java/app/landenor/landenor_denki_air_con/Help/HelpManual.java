/*
 * Shows a help screen with three radio buttons, drawn in the app font, that each hand a fixed web
 * address to whatever app handles ACTION_VIEW, plus an exit button that closes the screen.
 * onCreate inflates the layout, looks up the buttons, applies the font from AppState.fontPath, and
 * wires each button either to openManual with a language code or to exitScreen. No state is kept
 * between clicks.
 */
package app.landenor.landenor_denki_air_con.Help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

public class HelpManual extends Activity {
    private Context appContext;

    private ImageButton exitButton;
    private RadioButton thaiButton, engButton, videoButton;

    /**
     * Finishes the activity with the slide-in-left, slide-out-right pair, the reverse of the slide
     * HelpMenuFragment plays when it opens this screen.
     */
    private void exitScreen() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Maps the codes TH, EN and VDO to an address and starts a view intent for it; these three are
     * the only codes the click handlers pass.
     */
    private void openManual(String aLanguage) {
        String url = null;

        if (aLanguage.equals("TH"))
            url = "https://www.aircon-maker.example/index.php?route=document/documents/Wifi_mannual_th";
        else if (aLanguage.equals("EN"))
            url = "https://www.aircon-maker.example/index.php?route=document/documents/Wifi_mannual_en";
        else if (aLanguage.equals("VDO"))
            url = "https://www.youtube.com/watch?v=8-MReGHOs80&feature=youtu.be";

        // This activity is not finished here, so leaving the viewer returns to the help screen.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_manual);

        appContext = getApplicationContext();

        exitButton = (ImageButton) findViewById(R.id.imBtnExit);

        thaiButton = (RadioButton) findViewById(R.id.rdBtnThai);
        engButton = (RadioButton) findViewById(R.id.rdBtnEng);
        videoButton = (RadioButton) findViewById(R.id.rdBtnVideo);

        // change font
        final Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), AppState.fontPath);
        // The typeface is loaded from the app assets once and shared by all three buttons.
        thaiButton.setTypeface(typeface);
        engButton.setTypeface(typeface);
        videoButton.setTypeface(typeface);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });

        thaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual("TH");
            }
        });

        engButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual("EN");
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openManual("VDO");
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
