/*
 * Shows the bundled license text in a WebView and keeps the continue button disabled until the
 * accept box is checked. Continuing records through AppUtil that the first run is over, opens the
 * login screen and finishes this activity, so the agreement is not left in the back stack.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AccessLicenseAgreement extends Activity
{
    private Button continueButton;
    private CheckBox acceptCheckBox;
    private WebView licenseView;

    private void startLoginScreen()
    {
        // The intent that is actually started targets Core2019AccessLoginFirstState.
        Intent loginIntent = new Intent(getApplicationContext(), AccessLoginFirstState.class);
        startActivity(new Intent(getApplicationContext(), Core2019AccessLoginFirstState.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both window calls come before setContentView, because requesting a window feature after
        // the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.access_license_agreement);

        continueButton = (Button)findViewById(R.id.btnContinue);
        acceptCheckBox = (CheckBox)findViewById(R.id.chbAccept);
        licenseView = (WebView) findViewById(R.id.webViewLicense);
        String url = "file:///android_asset/worksheet/reminder.html";
        licenseView.loadUrl(url);

        // The button state is set once from the box's initial checked state, then kept in step by
        // the listener below: enabled with blue text when checked, disabled with grey text
        // otherwise.
        if(acceptCheckBox.isChecked())
        {
            continueButton.setEnabled(true);
            continueButton.setTextColor(0xff008bf2);
        }
        else
        {
            continueButton.setEnabled(false);
            continueButton.setTextColor(0xffe2e3e5);
        }


        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reachable only while the button is enabled, which means only while the accept
                // box is checked.
                AppUtil.setFirstRun(getApplicationContext(), false);
                startLoginScreen();
                finish();
            }
        });

        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(0xff008bf2);
                }
                else
                {
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(0xffe2e3e5);
                }
            }
        });
    }
}
