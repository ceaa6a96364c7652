/*
 * Opens the air conditioner's engineer page from the control pager's card. It checks that the page
 * turns raw unit registers into live values and, after the technic detail button, into the detail
 * view. Both tests go through openFromCard, which finds the card, taps its button and returns the
 * activity it started. The second test switches the unit's model first and expects the same page
 * and sub-error text.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The air conditioner's engineer page, opened from its card: live values and technic details (model 3 and 7). */
@RunWith(RobolectricTestRunner.class)
public class EngineerTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "Engineer");

    /**
     * Returns the activity the card's button started, so the caller can check which engineer page
     * opened.
     */
    private Activity openFromCard() throws Exception {
        View card = UnitRule.card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardEngineerView);
        card.findViewById(R.id.btnEngineerMore).performClick();
        return UnitRule.started((Activity) card.getContext());
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theAirConditionerPageShowsLiveValuesAndTheTechnicDetails() throws Exception {
        // Temperatures are stored with an offset of 40: 65 - 40 = 25, 70 - 40 = 30 and 64 - 40 =
        // 24.
        rule.unit.setRegister(0x1008, 65);     // indoor inlet 25
        rule.unit.setRegister(0x100E, 70);     // outdoor mid-coil 30
        rule.unit.setRegister(0x1011, 64);     // ambient 24
        rule.unit.setRegister(0x1014, 45);     // compressor 45 Hz
        rule.unit.setRegister(0x1015, 123);    // 12.3 A
        rule.unit.setRegister(0x1018, 55);     // demand
        rule.unit.setRegister(0x1019, 1);      // compressor running
        rule.unit.setRegister(0x1050, 5);      // last sub-error
        final Activity page = openFromCard();
        assertEquals(ControlMore_Engineer_AC.class, page.getClass());
        await(() -> text(page, R.id.tgBtnInlet).equals("25°c"));
        assertEquals("30°c", text(page, R.id.tgBtnMidcoil));
        assertEquals("24°c", text(page, R.id.tgBtnAmbient));
        assertEquals("12.3A", text(page, R.id.tgBtnCurrent));
        assertEquals("55%", text(page, R.id.tgBtnDemand));
        // The current is in tenths of an amp: 80 shows as 8.0A, and 123 as 12.3A.
        rule.unit.setRegister(0x1015, 80);
        await(() -> text(page, R.id.tgBtnCurrent).equals("8.0A"));

        page.findViewById(R.id.btnTechnicDetail).performClick();
        // The detail view opens through the main looper, and its error field may not exist until
        // then, hence the null check in the wait.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> page.findViewById(R.id.txtErrorCode) != null && text(page, R.id.txtErrorCode).equals("Sub-error 5"));
        assertEquals(page.getString(R.string.acunit_text_status_run), text(page, R.id.txtCompStatus));
        assertEquals("45Hz", text(page, R.id.txtFreq));
    }

    @Test
    public void theTechnicDetailsOfAFrameUnitShowItsSubError() throws Exception {
        rule.model(7);
        rule.unit.setRegister(0x1050, 5);
        final Activity page = openFromCard();
        assertEquals(ControlMore_Engineer_AC.class, page.getClass());
        page.findViewById(R.id.btnTechnicDetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> page.findViewById(R.id.txtErrorCode) != null && text(page, R.id.txtErrorCode).equals("Sub-error 5"));
    }
}
