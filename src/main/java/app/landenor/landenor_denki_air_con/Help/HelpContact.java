package app.landenor.landenor_denki_air_con.Help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.landenor.landenor_denki_air_con.R;

/**
 * Contact page opened from HelpMenuFragment. It shows the contact text; the exit button closes it,
 * sliding out to the right as HelpManual does.
 */
public class HelpContact extends Activity {
    private ImageButton exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_contact);

        exitButton = (ImageButton) findViewById(R.id.imBtnExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
    }
}
