/*
 * Tests the add-unit tutorial from its entry point. The first action row of DeviceEdit starts
 * AddAirVideoTutorial, whose pager has three pages. Each page starts a VideoView on a raw resource
 * of the app. The test opens each resource and checks that it begins like an MP4 file. Go to
 * setting starts two screens and finishes the tutorial.
 */
package app.landenor.landenor_denki_air_con;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;

/** The add-unit tutorial: three video pages, then "Go to setting". */
@RunWith(RobolectricTestRunner.class)
public class AddAirVideoTutorialTest {

    @Test
    public void threeVideoPagesThenGoToSetting() throws Exception {
        // The device editor's SETUP_AC row opens the tutorial.
        DeviceEdit editor = Robolectric.setupActivity(DeviceEdit.class);
        ListView actions = (ListView) editor.findViewById(R.id.listMore);
        // Clicking position 0 of the action list records a start intent, which is then handed to
        // the tutorial screen.
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        Intent tutorial = shadowOf(editor).getNextStartedActivity();
        AddAirVideoTutorial activity = Robolectric.buildActivity(AddAirVideoTutorial.class, tutorial).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerAddAirTutorial);
        assertEquals(3, pager.getAdapter().getCount());

        int[] views = {R.id.vdoAddAirViewPage1, R.id.vdoAddAirViewPage2, R.id.vdoAddAirViewPage3};
        for (int page = 0; page < 3; page++) {
            // Switching pages without smooth scrolling and then idling the looper lets the page's
            // video reach the START state before it is checked.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowVideoView video = shadowOf((VideoView) activity.findViewById(views[page]));
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

            // The page's clip is a raw resource of the app, addressed by its number.
            Uri uri = Uri.parse(video.getVideoURIString());
            assertEquals("android.resource", uri.getScheme());
            assertEquals(activity.getPackageName(), uri.getAuthority());
            // The URI's last path segment is the resource number, which must resolve to the "raw"
            // type.
            int id = Integer.parseInt(uri.getLastPathSegment());
            assertEquals("raw", activity.getResources().getResourceTypeName(id));
            byte[] head = new byte[8];
            try (InputStream in = activity.getResources().openRawResource(id)) {
                assertEquals(8, in.read(head));
            }
            // In the ISO base media (MP4) format, bytes 4 to 7 of the file are the "ftyp" box
            // type, so this checks that the clip is such a file.
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        }

        activity.findViewById(R.id.btnGotoSetting).performClick();
        // The system Wi-Fi picker is started last, on top of the home Wi-Fi screen.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(activity).getNextStartedActivity().getAction());
        Intent homeWifi = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAirConnectHomeWifi.class.getName(), homeWifi.getComponent().getClassName());
        // After starting both screens the tutorial finishes itself.
        assertTrue(activity.isFinishing());
    }
}
