/*
 * Runs the app after login against the local backend: ShellFlow's register and login, the
 * five-second delay after success, then the DeviceManagement shell. Tests open drawer pages by
 * position and check each page's fragment class and title. They also check the update offer when
 * the server's latest version is higher, logout when the server refuses the token, and the switch
 * to Thai, which restarts the shell. The last test covers the help pages' links and contact
 * screen. idle, next, takeStarted and app come from ShellFlow.
 */
package app.landenor.landenor_denki_air_con;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.Help.HelpContact;
import app.landenor.landenor_denki_air_con.Help.HelpManual;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.ShellFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** After login: the LAN scan, the shell with its drawer, the version and session checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Registers and logs in a fresh account, advances past the delay before the shell opens, and
     * returns that shell.
     */
    static DeviceManagement openDeviceList() throws Exception {
        register("ann@example.com", "secret1");
        login("ann@example.com", "secret1");
        // The device list opens 5 s after the success screen, once the scan has filled the table.
        idle(5000);
        return next(DeviceManagement.class);
    }

    /**
     * Clicks the drawer row at the given position. The shell tags each page fragment with its
     * position as a string, which is what the wait looks up.
     */
    static Fragment openPage(DeviceManagement shell, int position) throws Exception {
        ListView drawer = shell.findViewById(R.id.listDrawer);
        // The row view is taken from the adapter rather than the list's children, and the position
        // doubles as the row id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("" + position) != null);
        // The page settles (its first server answers arrive) before the user goes on.
        long settled = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settled);
        return shell.getSupportFragmentManager().findFragmentByTag("" + position);
    }

    @Test
    public void loginScanOpensTheDrawerShellWithEachPage() throws Exception {
        DeviceManagement shell = openDeviceList();
        assertNotNull(shell.getIntent().getStringArrayListExtra("IP_LIST"));
        await(() -> shell.getSupportFragmentManager().findFragmentByTag("0") != null);
        // Each index matches a drawer position. Position 4 is null because the drawer ignores its
        // Schedule entry. Position 0 is only checked for presence by the wait above, since the
        // loop starts at 1.
        String[] pages = {"DevicesFragment", "EwarrantyMenuFragment", "UserInfo_Main_Fragment", "LanguageFragment", null,
                "TimerFragment", "ModeFragment", "ServiceMainFragment", "BookingMainFragment", "HelpMenuFragment"};
        for (int i = 1; i < pages.length; i++) {
            if (pages[i] == null) continue;
            assertEquals(pages[i], openPage(shell, i).getClass().getSimpleName());
            // The title bar must show slide_menu_array's label for the same position.
            assertEquals(shell.getResources().getStringArray(R.array.slide_menu_array)[i],
                    ((TextView) shell.findViewById(R.id.txtTitle)).getText().toString());
        }
    }

    @Test
    public void versionCheckOffersTheUpdate() throws Exception {
        // Set above the app's version so the shell offers an update.
        backend.server.latestVersion = "9.0.0";
        DeviceManagement shell = openDeviceList();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's work on the main looper before the started intent is taken.
        idle(10);
        Intent store = takeStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Update must open the store page for this app's own package.
        assertEquals("market://details?id=" + shell.getPackageName(), store.getDataString());
    }

    @Test
    public void sessionRefusedByTheServerLogsOut() throws Exception {
        register("ann@example.com", "secret1");
        login("ann@example.com", "secret1");
        // The token is replaced after login but before the shell opens. The server refuses it, so
        // the shell must finish and clear the token.
        AppState.jobLists.authToken = "expired";
        idle(5000);
        DeviceManagement shell = next(DeviceManagement.class);
        await(shell::isFinishing);
        assertNull(AppState.jobLists.authToken);
    }

    @Test
    public void languagePageSwitchesToThaiAndTheDrawerShowsIt() throws Exception {
        DeviceManagement shell = openDeviceList();
        android.view.View page = openPage(shell, 3).getView();
        ((android.widget.RadioButton) page.findViewById(R.id.rdBtnThai)).performClick();
        // The choice is saved under LANGUAGE_CONFIG as TEXT_TH, and the shell finishes so that a
        // new one starts in Thai.
        assertEquals("TEXT_TH", app().getSharedPreferences("LANGUAGE_CONFIG", 0).getString("language_config", null));
        assertTrue(shell.isFinishing());
        DeviceManagement again = next(DeviceManagement.class);
        assertEquals("th", again.getResources().getConfiguration().locale.getLanguage());
        ListView drawer = again.findViewById(R.id.listDrawer);
        android.view.View row = drawer.getAdapter().getView(3, null, drawer);
        // Row 3 of the new shell's drawer must show the language in Thai.
        assertEquals("ภาษาไทย", ((TextView) row.findViewById(R.id.txtSub)).getText().toString());
    }

    @Test
    public void helpOpensTheManualLinksAndTheContactPage() throws Exception {
        DeviceManagement shell = openDeviceList();
        android.view.View page = openPage(shell, 9).getView();
        ((android.widget.RadioButton) page.findViewById(R.id.rdBtnGuide)).performClick();
        HelpManual manual = next(HelpManual.class);
        ((android.widget.RadioButton) manual.findViewById(R.id.rdBtnEng)).performClick();
        Intent view = takeStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("Wifi_mannual_en"));
        ((android.widget.RadioButton) manual.findViewById(R.id.rdBtnVideo)).performClick();
        assertTrue(takeStarted().getDataString().contains("youtube"));

        ((android.widget.RadioButton) page.findViewById(R.id.rdBtnContact)).performClick();
        HelpContact contact = next(HelpContact.class);
        contact.findViewById(R.id.imBtnExit).performClick();
        assertTrue(contact.isFinishing());
    }
}
