package app.landenor.landenor_denki_air_con.devices;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;

import static app.landenor.landenor_denki_air_con.devices.UnitRule.await;
import static org.junit.Assert.assertEquals;

/** Main control page: power, set temperature by the buttons and the picker, temperatures and PM bands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHolderTest {
    @Rule
    public UnitRule rule = new UnitRule(1, 3, "");

    @Test
    public void powerAndSetTemperatureReachTheUnitAndComeBackOnTheScreen() throws Exception {
        // 0x10 in register 0x1001 turns the unit on; the power state is read from its upper four
        // bits, as the check after the power button shows.
        rule.unit.setRegister(0x1001, 0x10);
        final View page = UnitRule.page(rule.pager(), DeviceHolder.class);
        final TextView setTemp = page.findViewById(R.id.txtSettemp);
        final TextView room = page.findViewById(R.id.txtCurrentTemp);
        await(() -> setTemp.getText().toString().equals("25.0"));
        assertEquals(page.getContext().getString(R.string.control_main_current_temp) + " 25.0°c", room.getText().toString());

        page.findViewById(R.id.btnIncrease).performClick();
        // One tap on increase raises the set point by half a degree, from 25.0 to 25.5, written as
        // 51 halves.
        await(() -> rule.unit.register(0x1002) == 51);
        rule.unit.setRegister(0x1003, 102);
        await(() -> room.getText().toString().endsWith(" 25.5°c"));
        assertEquals("25.5", setTemp.getText().toString());

        // Tapping the set-point area opens the picker; picker value 12 ends as 48 in 0x1002, shown
        // as 24.0.
        page.findViewById(R.id.layoutDefault).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutPicker).getVisibility());
        ((NumberPicker) page.findViewById(R.id.pickerTemp)).setValue(12);
        page.findViewById(R.id.btnSettempOk).performClick();
        await(() -> rule.unit.register(0x1002) == 48);
        assertEquals("24.0", setTemp.getText().toString());

        // A purifier reading of 40.0 ug/m3 lies in the "unhealthy for sensitive groups" band.
        rule.unit.setRegister(0x1021, 6);
        // 40000 is shown as 40.0 ug/m3, the reading divided by 1000.
        rule.unit.setRegister(0x2006, 40000);
        await(() -> setTemp.getText().toString().equals("UNHEALTHY"));
        assertEquals("FOR SENSITIVE GROUPS", ((TextView) page.findViewById(R.id.txtSettemp1)).getText().toString());
        assertEquals("24-hr Ultrafine: 40.0 ug/m3", room.getText().toString());

        // Power off clears the upper four bits of 0x1001, and the set-point text then shows the
        // turn-off string.
        page.findViewById(R.id.btnPower).performClick();
        await(() -> (rule.unit.register(0x1001) >> 4) == 0);
        await(() -> setTemp.getText().toString().equals(page.getContext().getString(R.string.management_timer_text_turn_off)));
    }

    @Test
    public void aUnitTurningPurifierWhileOnHidesTheTemperatureButtons() throws Exception {
        // The page first shows the air conditioner's set point, so the switch to the PM display
        // happens while the unit is on.
        rule.unit.setRegister(0x1001, 0x10);
        final View page = UnitRule.page(rule.pager(), DeviceHolder.class);
        final TextView setTemp = page.findViewById(R.id.txtSettemp);
        await(() -> setTemp.getText().toString().equals("25.0"));
        rule.unit.setRegister(0x1021, 6);
        rule.unit.setRegister(0x2006, 40000);
        await(() -> setTemp.getText().toString().equals("UNHEALTHY"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btnIncrease).getVisibility());
    }
}
