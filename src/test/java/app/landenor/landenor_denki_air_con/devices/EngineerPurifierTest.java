/*
 * Opens a purifier's engineer page from its card and checks that the page reads the unit's filter
 * levels and resets one of them. A long press on the HEPA toggle asks for confirmation. Only after
 * it is accepted is the level at the unit cleared, and the other three levels must stay as set.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;

/** A purifier's engineer page, opened from its card on a frame-protocol unit: filter levels and their reset. */
@RunWith(RobolectricTestRunner.class)
public class EngineerPurifierTest {
    @Rule
    public UnitRule rule = new UnitRule(6, 7, "Engineer");

    /**
     * Reads a TextView's text by id on the opened page.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void aConfirmedResetClearsOnlyThatFilterAtTheUnit() throws Exception {
        // The labels map filter index 0 to the pre-filter, 2 to HEPA and 3 to UFT; index 1 is not
        // read by the page asserts here, but it must survive the reset.
        rule.unit.setFilterLevel(0, 80);
        rule.unit.setFilterLevel(1, 50);
        rule.unit.setFilterLevel(2, 70);
        rule.unit.setFilterLevel(3, 20);
        View card = UnitRule.card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardEngineerView);
        card.findViewById(R.id.btnEngineerMore).performClick();
        final Activity page = UnitRule.started((Activity) card.getContext());
        // A purifier's card opens the purifier engineer activity, not the air conditioner one.
        assertEquals(ControlMore_Engineer_AP.class, page.getClass());
        await(() -> text(page, R.id.txtNextHEPA).equals("Next HEPA Replacement: 70 %"));
        assertEquals("Next Pre-Filter Replacement: 80 %", text(page, R.id.txtNextPre));
        assertEquals("Next UFT-Filter Replacement: 20 %", text(page, R.id.txtNextUFT));

        page.findViewById(R.id.tgBtnHEPA).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the page to show the reset before checking the levels stored at the unit.
        await(() -> text(page, R.id.txtNextHEPA).equals("Next HEPA Replacement: 0 %"));
        assertEquals(0, rule.unit.filterLevel(2));
        assertEquals(80, rule.unit.filterLevel(0));
        assertEquals(50, rule.unit.filterLevel(1));
        assertEquals(20, rule.unit.filterLevel(3));
    }
}
