package app.landenor.landenor_denki_air_con;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: permissions, the saved language, the licence and agreement, or login at once offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineStartShowsTheLicenceThenTheAgreementThenLogin() throws Exception {
        app().getSharedPreferences("LANGUAGE_CONFIG", 0).edit().putString("language_config", "TEXT_JP").commit();
        MainActivity main = launch(launcherIntent());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        assertEquals("ja", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());
        assertEquals("file:///android_asset/worksheet/license_agreement.html",
                shadowOf((WebView) main.findViewById(R.id.webView1)).getLastLoadedUrl());

        ((Button) main.findViewById(R.id.btnAccept)).performClick();
        assertTrue(main.isFinishing());
        AccessLicenseAgreement agreement = next(AccessLicenseAgreement.class);
        Button next = agreement.findViewById(R.id.btnContinue);
        assertFalse(next.isEnabled());
        ((CheckBox) agreement.findViewById(R.id.chbAccept)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        next(Core2019AccessLoginFirstState.class);
    }

    @Test
    public void offlineStartOpensLoginAtOnce() throws Exception {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = launch(launcherIntent());
        assertTrue(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        next(Core2019AccessLoginFirstState.class);
    }
}
