package app.landenor.landenor_denki_air_con.Ewarranty;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.EasySetup_Main;
import app.landenor.standin.BackendWarranty;

import static app.landenor.landenor_denki_air_con.ScreenRig.click;
import static app.landenor.landenor_denki_air_con.ScreenRig.idle;
import static app.landenor.landenor_denki_air_con.ScreenRig.next;
import static app.landenor.landenor_denki_air_con.ScreenRig.openPage;
import static app.landenor.landenor_denki_air_con.ScreenRig.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drawer page 1: QR activation, serial entry, warranty info, and the scan's easy-setup branch (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class EwarrantyTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private BackendWarranty warranty;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        signUp("kai@example.com");
        warranty = backend.server.warranty;
        warranty.addWarrantyUnit("ABCDF12345678", "IN-12", "Inverter 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC12345678", "OUT-12", "Condensing 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDA12345678", "AP-1", "Air purifier", "2024-01-01");
    }

    /** Shows the camera a Y800 frame of the preview size holding a QR code of the text. */
    static void showCode(String text) throws Exception {
        Camera camera = ShadowCamera.getLastOpenedCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    private Ewarranty_Activate scanner() {
        DeviceManagement shell = openPage(1);
        click(shell.getWindow().getDecorView(), R.id.btnQRCode);
        return next(shell, Ewarranty_Activate.class);
    }

    @Test
    public void qrActivationOfIndoorWithOutdoorCardOpensTheInfo() throws Exception {
        Ewarranty_Activate activate = scanner();
        showCode("ABCDF12345678");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        showCode("ABCDC1234567899");
        idle();
        assertEquals("ABCDC12345678", warranty.units.get("ABCDF12345678").pair);
        assertTrue(warranty.units.get("ABCDC12345678").active());
        Intent info = Shadows.shadowOf(activate).getNextStartedActivity();
        assertEquals("ABCDF12345678", info.getStringExtra("WARRANTY_INDOOR"));
        assertEquals("ABCDC12345678", info.getStringExtra("WARRANTY_OUTDOOR"));

        Ewarranty_Activate again = scanner();
        showCode("ABCDA12345678");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(warranty.units.get("ABCDA12345678").active());
    }

    @Test
    public void serialEntryNeedsThirteenCharactersAndTheOutdoorOfAnFUnit() {
        DeviceManagement shell = openPage(1);
        click(shell.getWindow().getDecorView(), R.id.btnSerial);
        Core2019_Ewarranty_Enter_Serial entry = next(shell, Core2019_Ewarranty_Enter_Serial.class);
        ((EditText) entry.findViewById(R.id.eTxtIndoor)).setText("ABCDF1234");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((EditText) entry.findViewById(R.id.eTxtIndoor)).setText("ABCDF12345678");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        assertEquals("", warranty.units.get("ABCDF12345678").activeDate);
        ((EditText) entry.findViewById(R.id.eTxtOutdoor)).setText("ABCDC12345678");
        click(entry.getWindow().getDecorView(), R.id.btnDone);
        assertTrue(warranty.units.get("ABCDF12345678").active());
        Core2019_Ewarranty_Info info = next(entry, Core2019_Ewarranty_Info.class);
        assertEquals("ABCDF12345678", ((TextView) info.findViewById(R.id.txtIndoorSerial)).getText().toString());
    }

    @Test
    public void warrantyInfoShowsModelAndExpiryDates() throws Exception {
        warranty.units.get("ABCDF12345678").activeDate = "2024-02-01";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Core2019_Ewarranty_Info.class)
                .putExtra("WARRANTY_INDOOR", "ABCDF12345678");
        Core2019_Ewarranty_Info info = Robolectric.buildActivity(Core2019_Ewarranty_Info.class, intent).setup().get();
        idle();
        assertEquals("IN-12", ((TextView) info.findViewById(R.id.txtModel)).getText().toString());
        assertEquals("2024-02-01", ((TextView) info.findViewById(R.id.txtDateActPart)).getText().toString());
        assertEquals("2026-01-31", ((TextView) info.findViewById(R.id.txtDateExpPart)).getText().toString());
    }

    @Test
    public void easySetupScanOpensEasySetupWithTheSerial() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ewarranty_Activate.class)
                .putExtra(Ewarranty_Activate.stateAddAir, Ewarranty_Activate.modeEasySetup);
        Ewarranty_Activate activate = Robolectric.buildActivity(Ewarranty_Activate.class, intent).setup().get();
        showCode("ABCDF1234567801");
        Intent setup = Shadows.shadowOf(activate).getNextStartedActivity();
        assertEquals(EasySetup_Main.class.getName(), setup.getComponent().getClassName());
        assertEquals("ABCDF12345678", setup.getStringExtra("serail"));
    }
}
