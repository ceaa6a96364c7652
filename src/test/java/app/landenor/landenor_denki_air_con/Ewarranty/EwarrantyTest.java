/*
 * Drives the e-warranty screens reached from drawer page 1 against the warranty part of the
 * backend. setUp signs a customer in, registers five serials with the warranty store and opens the
 * page. Each test then starts a screen from that page, builds the started activity by hand and
 * gives it input: camera frames drawn by showCode for the scanner, or typed serials for the entry
 * screen. dialogShown and ok are used as a pair, because ok clears the recorded dialog so that the
 * next dialogShown waits for a new one. info checks the intent an activity hands to the info
 * screen and then builds that screen.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.EasySetup_Main;
import app.landenor.standin.BackendWarranty;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.DrawerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer page 1: QR activation, serial entry, warranty info, and the scan's easy-setup branch. */
@RunWith(RobolectricTestRunner.class)
public class EwarrantyTest {
    /**
     * Provides backend.server, whose warranty store the tests fill and read, and whose stop() cuts
     * the app off from the server.
     */
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * Units are looked up by serial, and each entry records its pair, its activation state and its
     * activation date, which the tests read back to see what the app's calls changed.
     */
    private BackendWarranty warranty;

    @Before
    public void setUp() throws Exception {
        // Signs in on both servers first, as the login screens do, so the page opens for a
        // logged-in customer.
        signIn("kai@example.com");
        warranty = backend.server.warranty;
        // Registers each serial with its model, so later scans and typed entries find a known
        // unit.
        warranty.addWarrantyUnit("ABCDF12345678", "IN-12", "Inverter 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC12345678", "OUT-12", "Condensing 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDF22345678", "IN-18", "Inverter 18000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC22345678", "OUT-18", "Condensing 18000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDA12345678", "AP-1", "Air purifier", "2024-01-01");
        // Page 1 of the drawer holds the QR and serial-entry buttons that the tests tap on the
        // shell's window.
        openPage(openShell(), 1);
    }

    /** Shows the scanner's camera a preview frame (Y800 plane of the preview size) holding a QR code of the text. */
    public static void showCode(Activity scanner, String text) throws Exception {
        // The scanner keeps its camera in a private field; reading it gives the Robolectric
        // camera, whose preview size sets the frame's dimensions.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square two thirds of the preview height; for a 640x480 preview that is
        // 320x320, so it fits in the top-left corner on both axes.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 2 / 3, size.height * 2 / 3);
        // Sized as a 4:2:0 preview buffer, width*height*3/2, which is 460800 bytes at 640x480;
        // only the first width*height luminance bytes are written, and the rest stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and everything else, including pixels beyond the matrix,
                // becomes 255, so the decoder sees the code on a white field.
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the scanner registered, then idles so that its
        // decode result, dialog or activity start can run.
        shadowOf(camera).invokePreviewCallback(frame);
        idle(10);
    }

    /**
     * Polls until the latest AlertDialog is showing, because the dialog can appear only after
     * background work, so a single check right after the frame would race it.
     */
    private static AlertDialog dialogShown() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Dismisses through the negative button, then resets ShadowAlertDialog so that the next
     * dialogShown waits for a new dialog instead of finding this one.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        ShadowAlertDialog.reset();
    }

    /**
     * Robolectric only records the activity that the button starts, so the scanner is built from
     * that intent and set up here; each call gives a new scanner.
     */
    private Ewarranty_Activate scanner() {
        click(shell().getWindow().getDecorView(), R.id.btnQRCode);
        Intent intent = shadowOf(shell()).getNextStartedActivity();
        return Robolectric.buildActivity(Ewarranty_Activate.class, intent).setup().get();
    }

    /** The info screen the activity opened, with the serials it was given. */
    private static Core2019_Ewarranty_Info info(Activity from, String indoor, String outdoor) throws Exception {
        // The start can follow server work, so it is awaited with peek, which leaves the intent in
        // place for getNextStartedActivity.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Core2019_Ewarranty_Info.class.getName(), intent.getComponent().getClassName());
        assertEquals(indoor, intent.getStringExtra("WARRANTY_INDOOR"));
        assertEquals(outdoor, intent.getStringExtra("WARRANTY_OUTDOOR"));
        // Handing over to the info screen also finishes the activity that did it.
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(Core2019_Ewarranty_Info.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The second, 15-character code gives the outdoor serial as its first 13 characters:
     * ABCDC1234567899 reaches the info screen as ABCDC12345678, and the warranty store then lists
     * it as the indoor unit's pair.
     */
    @Test
    public void qrActivationOfIndoorOutdoorAndAirPurifierOpensTheInfo() throws Exception {
        // Indoor first: the warranty card's code (15 characters) of its outdoor unit follows.
        Ewarranty_Activate scan = scanner();
        showCode(scan, "ABCDF12345678");
        ok(dialogShown());
        showCode(scan, "ABCDC1234567899");
        info(scan, "ABCDF12345678", "ABCDC12345678");
        assertEquals("ABCDC12345678", warranty.units.get("ABCDF12345678").pair);
        assertTrue(warranty.units.get("ABCDC12345678").active());

        // Outdoor first: then the indoor unit's code.
        scan = scanner();
        showCode(scan, "ABCDC22345678");
        ok(dialogShown());
        showCode(scan, "ABCDF22345678");
        info(scan, "ABCDF22345678", "ABCDC22345678");
        assertEquals("ABCDC22345678", warranty.units.get("ABCDF22345678").pair);

        // An air purifier asks once, then activates alone.
        scan = scanner();
        // The 15-character purifier code is likewise cut to its 13-character serial, and the info
        // screen gets no outdoor serial (null).
        showCode(scan, "ABCDA1234567801");
        ok(dialogShown());
        info(scan, "ABCDA12345678", null);
        assertTrue(warranty.units.get("ABCDA12345678").active());
    }

    /**
     * The unknown serial gets a message and nothing else, and the known indoor serial gets the
     * same prompt as in the first test. A purifier code offered where the outdoor one is awaited
     * gets a message too, and after it a right outdoor code still completes the pair.
     */
    @Test
    public void anUnknownSerialOrACodeOfTheWrongKindShowsItsMessageAndScansOn() throws Exception {
        Ewarranty_Activate scan = scanner();
        showCode(scan, "ABCDF99999999");
        ok(dialogShown());
        showCode(scan, "ABCDF12345678");
        ok(dialogShown());
        showCode(scan, "ABCDA12345678");
        ok(dialogShown());
        assertFalse(warranty.units.get("ABCDF12345678").active());
        // None of the messages closes the scanner, so scanning goes on in the same activity.
        assertFalse(scan.isFinishing());
        showCode(scan, "ABCDC1234567899");
        info(scan, "ABCDF12345678", "ABCDC12345678");
    }

    @Test
    public void aRefusedActivationShowsItsMessageAndScansOn() throws Exception {
        Ewarranty_Activate scan = scanner();
        showCode(scan, "ABCDF12345678");
        ok(dialogShown());
        // An outdoor unit the warranty server does not know: it refuses the activation.
        showCode(scan, "ABCDC99999999");
        ok(dialogShown());
        // After the refusal the progress layout is hidden again, and the indoor unit stays
        // unactivated until a known outdoor code is scanned.
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.progLayout).getVisibility());
        assertFalse(warranty.units.get("ABCDF12345678").active());
        showCode(scan, "ABCDC1234567899");
        info(scan, "ABCDF12345678", "ABCDC12345678");
    }

    /**
     * Nine characters are refused, and an indoor serial alone is refused too, as is an outdoor
     * serial the server does not know. Lowercase input is accepted: abcdf12345678 stays in the
     * indoor field and reaches the server and the info screen as ABCDF12345678.
     */
    @Test
    public void serialEntryNeedsThirteenCharactersAndTheOutdoorOfAnFUnit() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.btnSerial);
        Core2019_Ewarranty_Enter_Serial entry = Robolectric.buildActivity(Core2019_Ewarranty_Enter_Serial.class,
                shadowOf(shell()).getNextStartedActivity()).setup().get();
        ((EditText) entry.findViewById(R.id.eTxtIndoor)).setText("abcdf1234");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        ok(dialogShown());
        ((EditText) entry.findViewById(R.id.eTxtIndoor)).setText("abcdf12345678");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        ok(dialogShown());
        // Each refusal leaves the store's record unactivated; only the last, complete entry
        // activates it.
        assertFalse(warranty.units.get("ABCDF12345678").active());
        ((EditText) entry.findViewById(R.id.eTxtOutdoor)).setText("ABCDC99999999");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        ok(dialogShown());
        assertFalse(warranty.units.get("ABCDF12345678").active());
        ((EditText) entry.findViewById(R.id.eTxtOutdoor)).setText("ABCDC12345678");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        Core2019_Ewarranty_Info info = info(entry, "ABCDF12345678", "ABCDC12345678");
        assertTrue(warranty.units.get("ABCDF12345678").active());
        assertEquals("ABCDF12345678", text(info, R.id.txtIndoorSerial));
    }

    @Test
    public void serialEntryWithTheServerUnreachableShowsAMessageAndStays() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.btnSerial);
        Core2019_Ewarranty_Enter_Serial entry = Robolectric.buildActivity(Core2019_Ewarranty_Enter_Serial.class,
                shadowOf(shell()).getNextStartedActivity()).setup().get();
        // Stopping the server after the entry screen is up makes its Done call fail; the screen
        // answers with a dialog and does not finish.
        backend.server.stop();
        ((EditText) entry.findViewById(R.id.eTxtIndoor)).setText("ABCDA12345678");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        ok(dialogShown());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void warrantyInfoOfAnActivatedUnitShowsModelAndDates() throws Exception {
        // Sets the unit up in the store as already activated and paired, so scanning its code goes
        // to the info screen with no dialog.
        warranty.units.get("ABCDF12345678").activeDate = "2024-02-01";
        warranty.units.get("ABCDF12345678").pair = "ABCDC12345678";
        Ewarranty_Activate scan = scanner();
        showCode(scan, "ABCDF12345678");
        Core2019_Ewarranty_Info info = info(scan, "ABCDF12345678", "ABCDC12345678");
        // The model field shows "-" until the info screen's server answer arrives, so the check
        // waits for it to change.
        await(() -> !text(info, R.id.txtModel).equals("-"));
        assertEquals("IN-12", text(info, R.id.txtModel));
        assertEquals("2024-02-01", text(info, R.id.txtDateActPart));
        assertEquals("2026-01-31", text(info, R.id.txtDateExpPart));
        assertEquals("2034-01-29", text(info, R.id.txtDateExpComp));
    }

    @Test
    public void easySetupScanOpensEasySetupWithTheSerial() throws Exception {
        // No screen in the app passes the easy-setup mode; the scanner is started with it as the others are.
        Intent intent = new Intent(shell(), Ewarranty_Activate.class)
                .putExtra(Ewarranty_Activate.stateAddAir, Ewarranty_Activate.modeEasySetup);
        Ewarranty_Activate scan = Robolectric.buildActivity(Ewarranty_Activate.class, intent).setup().get();
        // There is no pairing dialog in this mode: the 15-character code's 13-character serial
        // goes to the easy-setup screen in the extra named "serail", and the scanner finishes.
        showCode(scan, "ABCDF1234567801");
        Intent setup = shadowOf(scan).getNextStartedActivity();
        assertEquals(EasySetup_Main.class.getName(), setup.getComponent().getClassName());
        assertEquals("ABCDF12345678", setup.getStringExtra("serail"));
        assertTrue(scan.isFinishing());
    }
}
