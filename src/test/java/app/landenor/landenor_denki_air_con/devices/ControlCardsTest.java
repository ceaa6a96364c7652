package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The control, mode and swing cards of the "more" page, and the control screen their buttons open. */
@RunWith(RobolectricTestRunner.class)
public class ControlCardsTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "Control,Mode,Swing");

    private View morePage() throws Exception {
        return UnitRule.page(rule.pager(), ControlMoreFragment.class);
    }

    private static int image(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits until the unit holds this fan and swing and the app has read them back, nothing left to
     * send: the fan and swing taps send both, so a user's next tap goes out once the screen shows them.
     */
    private void fanAndSwingShown(int value) throws Exception {
        await(() -> rule.unit.register(0x1006) == value && !rule.status().commandPending
                && (rule.status().modeSettings.getSlot6() << 4 | rule.status().modeSettings.getSlot7()) == value);
    }

    @Test
    public void theControlCardAndTheControlScreenSetModeFanAndSwing() throws Exception {
        View control = UnitRule.card(morePage(), R.id.cardControlView);
        // The card follows a change made at the unit.
        rule.unit.setRegister(0x1006, 0x22);
        final TextView fan = control.findViewById(R.id.txtFan);
        final TextView swing = control.findViewById(R.id.txtSwing);
        await(() -> fan.getText().toString().equals("Med") && swing.getText().toString().equals("Level 2"));

        // One touch at a time, as a user's, each seen at the unit (fan and swing read back) before the next.
        control.findViewById(R.id.imgBtnMode).performClick();
        await(() -> rule.unit.register(0x1001) == 0x01);
        control.findViewById(R.id.imgBtnFan).performClick();
        fanAndSwingShown(0x32);
        control.findViewById(R.id.imgBtnSwing).performClick();
        fanAndSwingShown(0x33);
        assertEquals("Dry", ((TextView) control.findViewById(R.id.txtMode)).getText().toString());

        control.findViewById(R.id.btnControlMore).performClick();
        Activity screen = UnitRule.started((Activity) control.getContext());
        screen.findViewById(R.id.imgBtnModeCool).performClick();
        await(() -> rule.unit.register(0x1001) == 0x00);
        screen.findViewById(R.id.imgBtnFanIncrease).performClick();
        fanAndSwingShown(0x43);
        screen.findViewById(R.id.chkSwingAuto).performClick();
        await(() -> rule.unit.register(0x1006) == 0x40);
        rule.unit.setRegister(0x1006, 0x20);
        final TextView fanStatus = screen.findViewById(R.id.txtFanStatus);
        await(() -> fanStatus.getText().toString().equals("Med"));
        assertEquals(true, ((CheckBox) screen.findViewById(R.id.chkSwingAuto)).isChecked());
    }

    @Test
    public void theModeAndSwingCardsFollowTheUnitAndSendTheirChoice() throws Exception {
        View more = morePage();
        View mode = UnitRule.card(more, R.id.cardModeView);
        View swing = UnitRule.card(more, R.id.cardSwingView);
        rule.unit.setRegister(0x1001, 0x02);
        rule.unit.setRegister(0x1006, 0x02);
        final View auto = mode.findViewById(R.id.imgBtnModeAuto);
        final TextView level = swing.findViewById(R.id.txtSwingStatus);
        await(() -> image(auto) == R.drawable.ic_card_control_mode_auto_activated && level.getText().toString().equals("Level 2"));

        mode.findViewById(R.id.imgBtnModeFan).performClick();
        await(() -> rule.unit.register(0x1001) == 0x04);
        assertEquals(R.drawable.ic_card_control_mode_auto_inactivated, image(auto));
        swing.findViewById(R.id.imgBtnIncrease).performClick();
        await(() -> rule.unit.register(0x1006) == 0x03);
        assertEquals("Level 3", level.getText().toString());
    }
}
