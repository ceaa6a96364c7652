package app.landenor.landenor_denki_air_con.devices;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;
import app.landenor.standin.BackendWarranty;

import static app.landenor.landenor_denki_air_con.Ewarranty.EwarrantyTest.showCode;
import static app.landenor.landenor_denki_air_con.ScreenRig.click;
import static app.landenor.landenor_denki_air_con.ScreenRig.idle;
import static app.landenor.landenor_denki_air_con.ScreenRig.next;
import static app.landenor.landenor_denki_air_con.ScreenRig.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The add-unit-by-QR flow of the device list's add card (issue 14, job 4). */
@RunWith(RobolectricTestRunner.class)
public class WarrantyCardTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private BackendWarranty warranty;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        signUp("lek@example.com");
        BackendAccounts.Account a = backend.server.accounts.account("lek@example.com");
        AppState.systemInfo.deviceName = a.id;
        AppState.systemInfo.deviceNote = a.token;
        warranty = backend.server.warranty;
        warranty.addWarrantyUnit("ABCDF12345678", "IN-12", "Inverter 12000", "2024-01-01");
        warranty.addWarrantyUnit("ABCDC12345678", "OUT-12", "Condensing 12000", "2024-01-01");
    }

    @Test
    public void addByQrActivatesAtThePlaceThenAddsTheUnit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlMore_Ewarranty_Activate.class)
                .putExtra(ControlMore_Ewarranty_Activate.stateAddAir, ControlMore_Ewarranty_Activate.stateAddAir);
        ControlMore_Ewarranty_Activate scan = Robolectric.buildActivity(ControlMore_Ewarranty_Activate.class, intent).setup().get();
        showCode("ABCDF1234567801");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        showCode("ABCDC1234567801");
        assertTrue(warranty.units.get("ABCDF12345678").active());
        ControlMore_Ewarranty_Act_Done done = next(scan, ControlMore_Ewarranty_Act_Done.class);
        assertEquals("Inverter 12000", ((android.widget.TextView) done.findViewById(R.id.txtACModel)).getText().toString());
        click(done.getWindow().getDecorView(), R.id.btnActivateDone);
        ControlMore_Ewarranty_Add add = next(done, ControlMore_Ewarranty_Add.class);
        click(add.getWindow().getDecorView(), R.id.btnConfirm);
        assertTrue(add.isFinishing());
        assertTrue(AppState.systemInfo.findUnit("ABCDF12345678") != null);
    }
}
