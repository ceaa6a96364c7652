package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A purifier's humidity card and page (40-60 %, germ and health cards), and its manual fan page. */
@RunWith(RobolectricTestRunner.class)
public class HumidityAndFanTest {
    @Rule
    public UnitRule rule = new UnitRule(6, 3, "HC,Fan");

    /**
     * A short local alias for UnitRule.card.
     */
    private View card(View more, int id) throws Exception {
        return UnitRule.card(more, id);
    }

    @Test
    public void humidityGermAndHealthCardsReachTheUnitAndFollowIt() throws Exception {
        // 0x1004 holds the target humidity and 0x1005 the reading, as the card's two texts show.
        rule.unit.setRegister(0x1004, 50);
        rule.unit.setRegister(0x1005, 65);
        View hc = card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardHumidityView);
        final TextView now = hc.findViewById(R.id.txtHumidity);
        await(() -> now.getText().toString().equals("65 %"));
        assertEquals("50 %", ((TextView) hc.findViewById(R.id.txtHumiditySetting)).getText().toString());
        hc.findViewById(R.id.btnHumidityMore).performClick();
        Activity page = UnitRule.started((Activity) hc.getContext());

        View list = page.findViewById(R.id.recyclerList).getRootView();
        SeekBar level = UnitRule.card(list, R.id.layoutHumidityStatus).findViewById(R.id.seekHumidity);
        // A drag of the bar to its last step: 60 %.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(level).getOnSeekBarChangeListener();
        level.setProgress(4);
        // setProgress alone does not stand for a drag; calling onStopTrackingTouch completes it as
        // a user's release would.
        drag.onStopTrackingTouch(level);
        await(() -> rule.unit.register(0x1004) == 60);
        rule.settle();

        final CheckBox mites = UnitRule.card(list, R.id.chkMites).findViewById(R.id.chkMites);
        mites.performClick();
        // Ticking mites sets bit 0x10 of 0x101F and also moves the target humidity to 40, the low
        // end of the range.
        await(() -> (rule.unit.register(0x101F) & 0x10) == 0x10 && rule.unit.register(0x1004) == 40);
        rule.settle();
        final CheckBox allergic = UnitRule.card(list, R.id.chkAllergic).findViewById(R.id.chkAllergic);
        allergic.performClick();
        await(() -> (rule.unit.register(0x1020) & 0x02) == 0x02);
        // Allergic sets bit 0x02 of 0x1020 and unticks mites, so the two options exclude each
        // other on screen.
        assertEquals(false, mites.isChecked());

        // The unit then reports 48 % and sets the mites bit itself; the page must follow with both
        // boxes ticked.
        rule.unit.setRegister(0x1005, 48);
        rule.unit.setRegister(0x101F, 0x10);
        final TextView graph = UnitRule.card(list, R.id.cardGraphView).findViewById(R.id.txtHumidity);
        await(() -> graph.getText().toString().equals("48 %") && mites.isChecked() && allergic.isChecked());
    }

    @Test
    public void theFanCardOpensTheManualFanPage() throws Exception {
        // 0x40 in 0x1023 marks manual fan mode, which ticks the enable box; 0x30 in 0x1006 shows
        // as speed 30.
        rule.unit.setRegister(0x1023, 0x40);
        rule.unit.setRegister(0x1006, 0x30);
        View fan = card(UnitRule.page(rule.pager(), ControlMoreFragment.class), R.id.cardFanView);
        fan.findViewById(R.id.btnFanMore).performClick();
        final Activity page = UnitRule.started((Activity) fan.getContext());
        assertEquals(ControlMore_FanManual.class, page.getClass());
        final TextView speed = page.findViewById(R.id.txtCurrentSpeed);
        await(() -> speed.getText().toString().equals("30"));
        assertEquals(true, ((CheckBox) page.findViewById(R.id.chkManualEnable)).isChecked());

        ((EditText) page.findViewById(R.id.eTxtSpeed)).setText("5");
        // Speed 5 is written as 0x50, with the entered digit in the upper four bits, and read back
        // as 50.
        page.findViewById(R.id.btnSetSpeed).performClick();
        await(() -> rule.unit.register(0x1006) == 0x50);
        await(() -> speed.getText().toString().equals("50"));
        // Unticking manual mode clears bit 0x40 of register 0x1001.
        page.findViewById(R.id.chkManualEnable).performClick();
        await(() -> (rule.unit.register(0x1001) & 0x40) == 0);
        rule.unit.setRegister(0x1023, 0);
        // With 0x1023 cleared, the speed shows as a dash.
        await(() -> speed.getText().toString().equals("-"));
    }
}
