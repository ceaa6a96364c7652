/*
 * Tests the warranty card of the control pager and the scan-to-add flow of the device list; each
 * screen is started from the intent the one before it recorded. setUp fills the signed-in account
 * with two online units and fills the server's warranty table with two indoor/outdoor pairs, of
 * which only the first is activated and paired. deviceCard finds a unit's list card by name.
 * warrantyCard opens that unit's pager, waits for it to load and returns the first card of its
 * second page. The scan tests feed codes to the scanner activity with showCode and follow the
 * screens it starts.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.Ewarranty.Core2019_Ewarranty_Info;
import app.landenor.landenor_denki_air_con.Ewarranty.Ewarranty_Activate;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;
import app.landenor.standin.BackendWarranty;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.DrawerRig.*;
import static app.landenor.landenor_denki_air_con.Ewarranty.EwarrantyTest.showCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device pager's warranty cards and the add-unit-by-QR flow of the device list. */
@RunWith(RobolectricTestRunner.class)
public class WarrantyCardTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private BackendWarranty warranty;

    @Before
    public void setUp() throws Exception {
        signIn("lek@example.com");
        BackendAccounts.Account account = backend.server.accounts.account("lek@example.com");
        // Room names take the sixth serial character, so "ABCDF12345678" becomes "Room 1" and
        // "ABCDF22345678" becomes "Room 2". The other fields are filled with empty strings so each
        // record has every key.
        for (String serial : new String[]{"ABCDF12345678", "ABCDF22345678"}) {
            BackendAccounts.Unit unit = new BackendAccounts.Unit();
            unit.info.put("serial", serial);
            unit.info.put("name", "Room " + serial.charAt(5));
            unit.info.put("status", "Online");
            unit.info.put("ind_conf", "1");
            for (String field : new String[]{"ip", "ssid", "latitude", "longitude", "ver", "iot"}) unit.info.put(field, "");
            account.units.put(serial, unit);
        }
        warranty = backend.server.warranty;
        // Four warranty records, an indoor (F) and an outdoor (C) unit for each account unit, as
        // the Inverter and Condensing model names show.
        warranty.addWarrantyUnit("ABCDF12345678", "IN-12", "Inverter 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC12345678", "OUT-12", "Condensing 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDF22345678", "IN-18", "Inverter 18000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC22345678", "OUT-18", "Condensing 18000", "2024-01-01");
        for (String serial : new String[]{"ABCDF12345678", "ABCDC12345678"}) {
            // Only the Room 1 pair is activated; the Room 2 pair stays inactive, which is why Room
            // 2 gets the activation card below.
            warranty.units.get(serial).activeDate = "2024-02-01";
            warranty.units.get(serial).activeTime = "10:20:30";
        }
        // The pair link is set in both directions.
        warranty.units.get("ABCDF12345678").pair = "ABCDC12345678";
        warranty.units.get("ABCDC12345678").pair = "ABCDF12345678";
        // Signed in a second time, after the account and warranty tables are filled.
        signIn("lek@example.com");
    }

    @After
    public void tearDown() {
        closeShell();
    }

    /** The device list's card of the unit named. */
    private static AirInfoViewHolder deviceCard(String name) throws Exception {
        RecyclerView list = shell().findViewById(R.id.recyclerList);
        // Waits for both unit cards, then idles so the view holders are bound before their names
        // are read.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        idle(50);
        for (int i = 0; i < 2; i++) {
            AirInfoViewHolder card = (AirInfoViewHolder) list.findViewHolderForAdapterPosition(i);
            if (card.name.getText().toString().equals(name)) return card;
        }
        // Thrown when neither card carries the name.
        throw new AssertionError("no card " + name);
    }

    /**
     * Taps the unit's card and waits, as the user does, for the pager's progress overlay to clear; then
     * leaves the app and comes back (the pager builds its cards again on resume: a warranty reply that
     * comes after the settings reply shows only then) and turns the pager to its second page: the first
     * card there, the warranty card.
     */
    private static RecyclerView.ViewHolder warrantyCard(String name, String serial) throws Exception {
        deviceCard(name).card.performClick();
        await(() -> ControlPagerFragment.pager != null && shell().findViewById(R.id.progressLayout) != null);
        View progress = shell().findViewById(R.id.progressLayout);
        // Waits until the app holds the unit and the overlay is no longer visible, the same point
        // at which a user would go on.
        await(() -> AppState.systemInfo.findUnit(serial) != null && progress.getVisibility() != View.VISIBLE);
        // Leaving and returning makes the pager rebuild its cards, so a warranty reply that
        // arrived after the settings reply is shown.
        backToShell();
        ControlPagerFragment.pager.setCurrentItem(1);
        idle(100);
        RecyclerView cards = ControlPagerFragment.pager.findViewById(R.id.recyclerList);
        // Position 0 of the second page's list is the warranty card; its view holder class tells
        // which state it shows.
        return cards.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void theWarrantyCardOpensActivationOrShowsTheExpiryDatesAndInfo() throws Exception {
        DeviceManagement shell = openShell();
        // Room 2's warranty is not active, so its card is the activation card.
        assertTrue(warrantyCard("Room 2", "ABCDF22345678") instanceof EwarrantyActivateViewHolder);
        EwarrantyActivateViewHolder.activateButton.performClick();
        Intent scan = shadowOf(shell).getNextStartedActivity();
        assertEquals(Ewarranty_Activate.class.getName(), scan.getComponent().getClassName());
        // The activation screen is told it runs for adding a unit through an extra whose key and
        // value are both stateAddAir.
        assertEquals(Ewarranty_Activate.stateAddAir, scan.getStringExtra(Ewarranty_Activate.stateAddAir));

        // Goes back to the device list page before opening the second unit.
        openPage(shell, 0);
        EwarrantyInfoViewHolder info = (EwarrantyInfoViewHolder) warrantyCard("Room 1", "ABCDF12345678");
        // Expiry dates shown for the activation date 2024-02-01 of Room 1's pair: parts to
        // 2026/01/31 and comp to 2034/01/29.
        assertEquals("2026/01/31", info.partsExpDateText.getText().toString());
        assertEquals("2034/01/29", info.compExpDateText.getText().toString());
        info.ewarrantyButton.performClick();
        Intent more = shadowOf(shell).getNextStartedActivity();
        assertEquals(Core2019_Ewarranty_Info.class.getName(), more.getComponent().getClassName());
        // The info screen gets both serials of the pair: the indoor unit and its outdoor partner.
        assertEquals("ABCDF12345678", more.getStringExtra("WARRANTY_INDOOR"));
        assertEquals("ABCDC12345678", more.getStringExtra("WARRANTY_OUTDOOR"));
    }

    @Test
    public void addByQrActivatesAtThePlaceThenAddsTheUnit() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        // A simulated GPS fix, so that the activation below records a place; its latitude of 13.75
        // is checked later.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        DeviceManagement shell = openShell();
        // The device list's add dialog (its add button sits on the card's edit row).
        deviceCard("Room 1").addButton.performClick();
        // The add dialog is opened from Room 1's card, but the unit added later is Room 2's.
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        add.findViewById(R.id.btnAddWithQR).performClick();
        ControlMore_Ewarranty_Activate scan = Robolectric.buildActivity(ControlMore_Ewarranty_Activate.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        // Cleared so that the await below only matches an alert raised by this scan.
        ShadowAlertDialog.reset();
        showCode(scan, "ABCDF2234567801");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alert raised after the indoor code is dismissed with its negative button, and the
        // outdoor code is scanned next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        showCode(scan, "ABCDC2234567801");
        // Activation is done once the scanner starts its next screen. The server then holds Room
        // 2's indoor unit as active, paired to its outdoor unit and placed at the fix's latitude.
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertTrue(warranty.units.get("ABCDF22345678").active());
        assertEquals("ABCDC22345678", warranty.units.get("ABCDF22345678").pair);
        assertEquals("13.75", warranty.units.get("ABCDF22345678").latitude);

        ControlMore_Ewarranty_Act_Done done = Robolectric.buildActivity(ControlMore_Ewarranty_Act_Done.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        // The done screen names the model from the indoor unit's warranty record.
        assertEquals("Inverter 18000", ((TextView) done.findViewById(R.id.txtACModel)).getText().toString());
        done.findViewById(R.id.btnActivateDone).performClick();
        ControlMore_Ewarranty_Add confirm = Robolectric.buildActivity(ControlMore_Ewarranty_Add.class,
                shadowOf(done).getNextStartedActivity()).setup().get();
        assertEquals("ABCDF22345678", ((TextView) confirm.findViewById(R.id.txtSerial)).getText().toString());
        confirm.findViewById(R.id.btnConfirm).performClick();
        // The confirm screen finishes once the add is through, and the app then holds a session
        // for the unit.
        await(confirm::isFinishing);
        assertNotNull(AppState.systemInfo.sessions.get("ABCDF22345678"));

        // A unit whose warranty is already active goes straight to the add screen.
        deviceCard("Room 1").addButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAddWithQR).performClick();
        ControlMore_Ewarranty_Activate again = Robolectric.buildActivity(ControlMore_Ewarranty_Activate.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        // Room 1's indoor unit is already active, so the scanner skips activation, starts the add
        // screen and finishes itself.
        showCode(again, "ABCDF1234567801");
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertEquals(ControlMore_Ewarranty_Add.class.getName(), direct.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theQrScannerFreesTheCameraWhileTheUserIsInAnotherAppAndScansOnReturn() throws Exception {
        DeviceManagement shell = openShell();
        deviceCard("Room 1").addButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAddWithQR).performClick();
        ActivityController<ControlMore_Ewarranty_Activate> screen = Robolectric.buildActivity(
                ControlMore_Ewarranty_Activate.class, shadowOf(shell).getNextStartedActivity()).setup();
        ControlMore_Ewarranty_Activate scan = screen.get();
        // The scanner's camera field, read by reflection so its release can be checked.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        // Pausing and stopping, as leaving for another app does, must release the camera.
        screen.pause().stop();
        assertTrue(shadowOf(camera).isReleased());

        screen.restart().start().resume();
        // The field is read again after resume because a new camera is opened. That camera must
        // not be released, and a scan then works as before.
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(scan, "camera")).isReleased());
        showCode(scan, "ABCDF1234567801");
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(ControlMore_Ewarranty_Add.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
