package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device editor: the account's units and a new one from the LAN, adding it after its PIN, deleting a unit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "");
    /**
     * Set only by the test that starts the sync service; it stays null otherwise, which the
     * teardown checks.
     */
    private ServiceController<UnitAirClient> client;

    @After
    public void stopClient() {
        if (client != null) client.destroy();
    }

    /**
     * Reads the name label of the i-th laid-out child, so it only sees rows the ListView has
     * attached, not every adapter position.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * Sends a down, a move and an up event to the row's parent at the row's vertical centre. The
     * drag goes from x 200 to x 60 over 100 ms, and all three events share one down time, so the
     * list sees one leftward swipe on that row.
     */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        ViewGroup list = (ViewGroup) row.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, y, 0));
    }

    /**
     * Depth-first search that returns the first EditText under v, or null; used to reach the PIN
     * field inside the dialog's decor view.
     */
    private static View editText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = editText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly, or
     * null if none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aNewUnitIsAddedAfterItsPinAndAnAccountUnitIsDeleted() throws Exception {
        // The account holds another unit; the one on the LAN is new to it.
        rule.addUnit("Office", "LDA01A2B04C5");
        BackendAccounts.Account account = rule.server.accounts.account("ann@example.com");
        // Removing the rule's own unit from the account makes the unit on the LAN unknown to it,
        // so the scan lists it as pending rather than as an account unit.
        account.units.remove(UnitRule.SERIAL);
        rule.login();

        // The scan relies on the client's worker, so the worker is started before the fragment is
        // hosted.
        client = Robolectric.buildService(UnitAirClient.class).create();
        client.get().startWorker();
        ArrayList<String> lan = new ArrayList<>();
        lan.add("127.0.0.1");
        FragmentActivity home = UnitRule.host(new DevicesFragment(lan));
        // Waits until the worker has found one unit on the LAN and put it in the pending list.
        await(() -> UnitAirClient.airUnits.size() == 1 && UnitAirClient.pendingUnits.size() == 1);
        home.findViewById(R.id.imgBtnAdd).performClick();
        Activity editor = UnitRule.started(home);
        final ListView units = editor.findViewById(R.id.listDeviceEdit);
        final ListView found = editor.findViewById(R.id.listNewAir);
        await(() -> units.getChildCount() == 1 && found.getChildCount() == 1);
        assertEquals("Office - LDA01A2B04C5", row(units, 0));
        assertEquals("Living - " + UnitRule.SERIAL, row(found, 0));

        // Tapping the found unit first asks for confirmation; the PIN dialog is taken from the
        // latest dialog once the main looper has run.
        found.performItemClick(found.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pin = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) editText(pin.getWindow().getDecorView());
        input.setText("0000");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong PIN keeps the dialog open, shows the error as the field's hint and does not add
        // the unit to the account.
        assertEquals("Incorrect password", input.getHint().toString());
        assertFalse(account.units.containsKey(UnitRule.SERIAL));
        input.setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> account.units.containsKey(UnitRule.SERIAL));
        await(() -> units.getChildCount() == 2);

        // Row order is not fixed after the add, so the Office row is picked by its name.
        View office = row(units, 0).startsWith("Office") ? units.getChildAt(0) : units.getChildAt(1);
        swipeLeft(office);
        withText(office, editor.getString(R.string.device_edit_delete)).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the delete confirmation posted to the main looper before the wait for
        // the server and the list.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !account.units.containsKey("LDA01A2B04C5") && units.getChildCount() == 1);
        // Only the unit added by PIN remains.
        assertTrue(row(units, 0).startsWith("Living"));
    }
}
