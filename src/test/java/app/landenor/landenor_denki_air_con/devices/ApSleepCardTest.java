/*
 * Opens the sleep card of a unit from UnitRule(6, 3, "SM") and checks it in both directions: each
 * tap must reach the unit's registers, and values written at the unit must move the check boxes.
 * Every step polls with await, because the round trip is asynchronous.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertFalse;

/** The purifier's sleep card: sleep, silent and auto set the unit's mode, powerful its option bit. */
@RunWith(RobolectricTestRunner.class)
public class ApSleepCardTest {
    @Rule
    public UnitRule rule = new UnitRule(6, 3, "SM");

    @Test
    public void sleepSilentAutoAndPowerfulReachTheUnitAndFollowIt() throws Exception {
        View card = UnitRule.card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardSleepView);
        final CheckBox sleep = card.findViewById(R.id.rbtnSleep);
        final CheckBox auto = card.findViewById(R.id.rbtnAuto);
        final CheckBox powerful = card.findViewById(R.id.rbtnPowerful);

        sleep.performClick();
        // Only the low nibble of 0x1001 is checked: sleep sends 2 and silent sends 1. Silent also
        // unchecks sleep, so the mode boxes exclude each other.
        await(() -> (rule.unit.register(0x1001) & 0x0F) == 2);
        card.findViewById(R.id.rbtnSilent).performClick();
        await(() -> (rule.unit.register(0x1001) & 0x0F) == 1);
        assertFalse(sleep.isChecked());
        powerful.performClick();
        // Powerful sets bit 0x80 of 0x1007 and leaves the mode nibble alone.
        await(() -> (rule.unit.register(0x1007) & 0x80) == 0x80);

        rule.unit.setRegister(0x1001, 0x02);
        // Writing 0x02 at the unit checks sleep again, and powerful stays checked because 0x1007
        // still has bit 0x80.
        await(() -> sleep.isChecked() && !auto.isChecked() && powerful.isChecked());
        auto.performClick();
        // Auto sends the same nibble, 1, as silent. Clearing 0x1007 then unchecks powerful.
        await(() -> (rule.unit.register(0x1001) & 0x0F) == 1);
        rule.unit.setRegister(0x1007, 0x00);
        await(() -> auto.isChecked() && !powerful.isChecked());
    }
}
