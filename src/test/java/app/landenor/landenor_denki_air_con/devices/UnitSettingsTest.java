/*
 * Checks the unit settings pages of the right drawer against a unit reached over the LAN, running
 * once per model through the parameterized runner. listed builds the client the way the device
 * list does: it starts the UnitAirClient service worker, hosts DevicesFragment with the login's
 * host address and waits for one client with air info. Each test hands that client to DeviceHolder
 * and shows pages with show. It then either reads the views or presses save and waits for the
 * unit's registers to change.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.AcDetailsFragment;
import app.landenor.landenor_denki_air_con.AcNameFragment;
import app.landenor.landenor_denki_air_con.AcPasswordFragment;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.libs.PollingTimer;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unit settings of the right drawer: details, rename (0x3001), password change (0x3002), for a
 * unit the device list found on the LAN, of model 3 (register protocol) and 7 (frame protocol).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnitSettingsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "model {0}")
    public static List<Object[]> models() {
        // Models 3 and 7 put the client on the register protocol and on the frame protocol
        // respectively, since UnitRule notes that from model 6 the frame protocol is used.
        return Arrays.asList(new Object[]{3}, new Object[]{7});
    }

    @Rule
    public UnitRule rule;
    private ServiceController<UnitAirClient> sync;

    public UnitSettingsTest(int model) {
        // Type 1 with an empty card list; the unit UnitRule starts is named "Living" and has
        // password "1234".
        rule = new UnitRule(1, model, "");
    }

    @After
    public void stop() {
        UnitAirClient.setAirInfoWithPeriod(null, 20);
        // sync stays null in a test that never calls listed, hence the check.
        if (sync != null) sync.destroy();
    }

    /** The unit's client, built by the device list when its scan finds the unit at the address the login screen handed on. */
    private PollingTimer listed() throws Exception {
        sync = Robolectric.buildService(UnitAirClient.class).create();
        sync.get().startWorker();
        UnitRule.host(new DevicesFragment(new ArrayList<String>(Arrays.asList(AppState.getHost()))));
        // Waits for exactly one client and for its first air info, so the pages below read
        // filled-in values.
        await(() -> UnitAirClient.airUnits.size() == 1 && UnitAirClient.airUnits.get(0).status.airInfoReceived);
        return UnitAirClient.airUnits.get(0);
    }

    /** Shows a settings page as DeviceManagement does, in the drawer's frame on the back stack. */
    private static FragmentActivity show(Fragment page) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.setting_content);
        activity.setContentView(frame);
        // The page goes on the back stack so that a save which pops it shows up as a count of
        // zero. executePendingTransactions makes the views findable at once.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.setting_content, page)
                .addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void detailsRenameAndPasswordChange() throws Exception {
        // Register 0x1017 set to 12 shows as "12000" in the BTU field below.
        rule.unit.setRegister(0x1017, 12);
        DeviceHolder.newInstance(listed());
        FragmentActivity details = show(new AcDetailsFragment());
        assertEquals("Living", ((TextView) details.findViewById(R.id.txtName)).getText().toString());
        assertEquals(UnitRule.SERIAL, ((TextView) details.findViewById(R.id.txtSerial)).getText().toString());
        assertEquals(AppState.getHost(), ((TextView) details.findViewById(R.id.txtIPAdd)).getText().toString());
        assertEquals("GPS Cool Inverter", ((TextView) details.findViewById(R.id.txtModel)).getText().toString());
        assertEquals("12000", ((TextView) details.findViewById(R.id.txtBTU)).getText().toString());

        FragmentActivity name = show(new AcNameFragment());
        ((EditText) name.findViewById(R.id.edTxtACName)).setText("Bedroom");
        name.findViewById(R.id.btnSave).performClick();
        // The new name is written to the unit's text at 0x3001. The main looper is then idled so
        // the page's pop runs before the back stack is counted.
        await(() -> rule.unit.text(0x3001).equals("Bedroom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, name.getSupportFragmentManager().getBackStackEntryCount());

        FragmentActivity pass = show(new AcPasswordFragment());
        ((EditText) pass.findViewById(R.id.edTxtCurrent)).setText("9999");
        ((EditText) pass.findViewById(R.id.edTxtNew)).setText("5678");
        ((EditText) pass.findViewById(R.id.edTxtConfirm)).setText("5678");
        // The current password typed, 9999, does not match the unit's 1234, so the
        // incorrect-password alert is expected.
        pass.findViewById(R.id.btnSave).performClick();
        assertEquals(pass.getString(R.string.device_setting_edit_pass_incorrect),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) pass.findViewById(R.id.edTxtCurrent)).setText("1234");
        pass.findViewById(R.id.btnSave).performClick();
        // With the right current password, the new one reaches the unit's text at 0x3002.
        await(() -> rule.unit.text(0x3002).equals("5678"));
    }

    @Test
    public void detailsOfATypeBeyondTheNameTableShowTheFirstModel() throws Exception {
        // Overrides the rule's type 1 with 12, a type the page has no name for; the model text
        // then falls back to "Intelligent Inverter".
        rule.unit.setRegister(0x1021, 12);
        DeviceHolder.newInstance(listed());
        FragmentActivity details = show(new AcDetailsFragment());
        assertEquals("Intelligent Inverter", ((TextView) details.findViewById(R.id.txtModel)).getText().toString());
    }
}
