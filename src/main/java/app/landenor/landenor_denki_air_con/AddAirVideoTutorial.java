/*
 * Shows a swipeable tutorial in a ViewPager, and from its settings button opens
 * AddAirConnectHomeWifi and then the system WiFi picker before closing itself. The pager is held
 * in a static field, which onDestroy clears only while it still refers to this activity's own
 * view.
 */
package app.landenor.landenor_denki_air_con;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

public class AddAirVideoTutorial extends FragmentActivity{

    public static ViewPager pager;
    private TutorialPagerAdapter pagerAdapter;
    private Button mSettingsButton;

    private void openWifiSetup(){
        startActivity(new Intent(getApplicationContext(), AddAirConnectHomeWifi.class));
    }

    private void openWifiPicker(){
        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_air_video_tutorial);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        mSettingsButton = (Button)findViewById(R.id.btnGotoSetting);
        pager = (ViewPager)findViewById(R.id.pagerAddAirTutorial);
        pager.setAdapter(pagerAdapter);

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openWifiSetup();
                // The picker is started after the setup screen, so it opens on top of it and going
                // back returns to the setup screen.
                openWifiPicker();
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The pages remove their listeners from pager while super.onDestroy destroys them.
        super.onDestroy();
        // Comparing with this activity's own view leaves pager alone when a newer instance has
        // already replaced it.
        if (pager == findViewById(R.id.pagerAddAirTutorial)) {
            pager = null;
        }
    }
}
