/*
 * Runs each test once for each model that models() lists, 3 and 7, with a UnitRule built for that
 * model and the card list "APS". Each test writes unit registers, opens the purification page from
 * its card through openFromCard, and checks both directions. Taps on the page must change register
 * bits at the unit, and values written at the unit must show on the page. Every check polls with
 * await, because the app reads and writes the unit asynchronously.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;

/**
 * The air purification pages of an air conditioner and of a purifier, opened from their card, on a
 * unit of model 3 (register protocol) and 7 (frame protocol).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AirPurificationTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "model {0}")
    public static List<Object[]> models() {
        // Each Object[] is one argument list for the constructor, so the runs are named "model 3"
        // and "model 7".
        return Arrays.asList(new Object[]{3}, new Object[]{7});
    }

    @Rule
    public UnitRule rule;

    public AirPurificationTest(int model) {
        // The rule is built in the constructor because the model arrives as the parameter, which a
        // field initializer could not see.
        rule = new UnitRule(14, model, "APS");
    }

    /** Opens the page from the card once the card shows the air quality. */
    private Activity openFromCard(final String quality) throws Exception {
        // Waiting for the card's quality text before the tap makes sure the card has read the
        // unit, so the page opens with data.
        final View card = UnitRule.card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardAirpurificationView);
        await(() -> ((TextView) card.findViewById(R.id.txtQualityStatus)).getText().toString().equals(quality));
        card.findViewById(R.id.btnAirpurificationMore).performClick();
        return UnitRule.started((Activity) card.getContext());
    }

    @Test
    public void theAirConditionerPageShowsThePmBandAndSetsOzoneUltrafineAndAps() throws Exception {
        // The test expects a raw 12345 here to read as "12.3 (ug/m3)" in the Moderate band, and
        // 60000 in the purifier test as "60.0" in the Unhealthy band.
        rule.unit.setRegister(0x2006, 12345);
        Activity page = openFromCard("Moderate Air Quality: 12.3 (ug/m3)");
        assertEquals(ControlMore_AirPurification_AC.class, page.getClass());
        final TextView quality = page.findViewById(R.id.txtQualityStatus);
        await(() -> quality.getText().toString().equals("Moderate Air Quality: 12.3 (ug/m3)"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBtnOzone).getVisibility());

        page.findViewById(R.id.chkOzone).performClick();
        // Tapping ozone must set both low bits of 0x1007. Writing 200 to 0x2002 must then show
        // "Step 2 of 3" and "03 : 20" left.
        await(() -> (rule.unit.register(0x1007) & 3) == 3);
        rule.unit.setRegister(0x2002, 200);
        final TextView step = page.findViewById(R.id.txtStep);
        await(() -> step.getText().toString().equals("Step 2 of 3"));
        assertEquals("Time left : 03 : 20", ((TextView) page.findViewById(R.id.txtTimeLeft)).getText().toString());

        page.findViewById(R.id.chkUFTEnable).performClick();
        await(() -> (rule.unit.register(0x1001) & 0x20) == 0x20);
        // Once the unit reports 0x1023 as 1 and clears 0x1007, the APS button appears and ozone
        // unchecks while the ultrafine box stays checked. The APS tap must leave the low two bits
        // at 1.
        rule.unit.setRegister(0x1023, 1);
        rule.unit.setRegister(0x1007, 0);
        final View aps = page.findViewById(R.id.btnAPS);
        final CheckBox ozone = page.findViewById(R.id.chkOzone);
        await(() -> aps.getVisibility() == View.VISIBLE && !ozone.isChecked());
        assertEquals(true, ((CheckBox) page.findViewById(R.id.chkUFTEnable)).isChecked());
        aps.performClick();
        await(() -> (rule.unit.register(0x1007) & 3) == 1);
    }

    @Test
    public void thePurifierPageShowsThePmBandAndSetsTurboWithItsOzoneSteps() throws Exception {
        // These registers are written before the card opens; with them the card opens the purifier
        // page ControlMore_AirPurification_AP.
        rule.unit.setRegister(0x1021, 6);
        rule.unit.setRegister(0x1027, 2);
        rule.unit.setRegister(0x2006, 60000);
        Activity page = openFromCard("Unhealthy Air Quality: 60.0 (ug/m3)");
        assertEquals(ControlMore_AirPurification_AP.class, page.getClass());
        final TextView quality = page.findViewById(R.id.txtQualityStatus);
        await(() -> quality.getText().toString().startsWith("Unhealthy Air Quality: 60.0 (ug/m3)"));

        final CheckBox turbo = page.findViewById(R.id.chkTurboApsEnable);
        turbo.performClick();
        // Turbo sets bit 0x40 of 0x101F. A value of 30 in 0x2002 gives "Step 3 of 3" and shows the
        // extreme ozone layout. Clearing 0x101F at the unit unchecks turbo.
        await(() -> (rule.unit.register(0x101F) & 0x40) == 0x40);
        rule.unit.setRegister(0x2002, 30);
        final TextView step = page.findViewById(R.id.txtStep);
        await(() -> step.getText().toString().equals("Step 3 of 3"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutExtremeOzone).getVisibility());
        rule.unit.setRegister(0x101F, 0);
        await(() -> !turbo.isChecked());
    }
}
