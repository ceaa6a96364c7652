package app.landenor.landenor_denki_air_con.devices;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.R;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/** The energy card and its day and month charts, from the server's records for the unit. */
@RunWith(RobolectricTestRunner.class)
public class EnergyTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void dayAndMonthChartsFromTheServerAndAColumnShowsBillAndHours() throws Exception {
        ControlPagerRig rig = new ControlPagerRig(backend);
        rig.signIn("erin@example.com", "SNE001", "Energy");
        // Thirty days of records: day i back used 3.3 - i * 0.1 in bill and i hours; today's is the largest.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The yyyy-MM prefix of today's date, used to pick the records that fall in the current
        // month.
        String thisMonth = day.format(Calendar.getInstance().getTime()).substring(0, 7);
        double thisMonthBill = 0;
        for (int i = 0; i < 30; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -i);
            // Record i has a bill of 3.3 - i * 0.1 and i hours, so today is 3.30, and two days
            // back is 3.10 with 2 hours.
            backend.server.accounts.addEnergy("SNE001", day.format(c.getTime()), 3.3 - i * 0.1, i);
            // Only days in this month count: on the 5th, i = 0 to 4 add 3.3 + 3.2 + 3.1 + 3.0 +
            // 2.9 = 15.5.
            if (day.format(c.getTime()).startsWith(thisMonth)) thisMonthBill += 3.3 - i * 0.1;
        }

        rig.openMorePage("Energy");
        final TextView energyText = (TextView) rig.host.findViewById(R.id.txtEnergyValue);
        await(() -> energyText.getText().length() > 0);
        // The card shows today's record, the largest, with two decimals.
        assertEquals("3.30 kWh", energyText.getText().toString());

        rig.host.findViewById(R.id.btnEnergyMore).performClick();
        Intent started = shadowOf(rig.host).getNextStartedActivity();
        // The activity is built from the intent the card started, so it gets what the card passed.
        ControlMore_Energy energy = Robolectric.buildActivity(ControlMore_Energy.class, started).setup().get();

        // Day page: columns 1 to 7 are six days ago up to today.
        Fragment dayPage = energy.getSupportFragmentManager().getFragments().get(0);
        ColumnChartView chart = (ColumnChartView) dayPage.getView().findViewById(R.id.chart);
        ColumnChartData data = chart.getColumnChartData();
        // Eight columns: index 7 is today and index 1 is six days back (3.3 - 0.6 = 2.7); index 0
        // is not checked here.
        assertEquals(8, data.getColumns().size());
        assertEquals(3.3f, data.getColumns().get(7).getValues().get(0).getValue(), 0.001f);
        assertEquals(2.7f, data.getColumns().get(1).getValues().get(0).getValue(), 0.001f);
        // The chart's top leaves the tallest column whole.
        assertTrue(chart.getMaximumViewport().top >= 3.3f);
        TextView bill = (TextView) dayPage.getView().findViewById(R.id.txtEBillValue);
        TextView hours = (TextView) dayPage.getView().findViewById(R.id.txtDurationValue);
        // Before any selection, the bill text shows today's value.
        assertEquals("3.30 kWh", bill.getText().toString());

        // Column 5 is two days back: a bill of 3.3 - 0.2 = 3.10 and 2 hours.
        chart.selectValue(new SelectedValue(5, 0, SelectedValue.SelectedValueType.COLUMN));
        assertEquals("3.10 kWh", bill.getText().toString());
        assertEquals("2.00 Hours", hours.getText().toString());

        // Month page: this month's sum in the last column.
        ControlMore_Energy.pager.setCurrentItem(1);
        // The month page is the second fragment in the manager once the pager has moved to it.
        Fragment monthPage = energy.getSupportFragmentManager().getFragments().get(1);
        ColumnChartView monthChart = (ColumnChartView) monthPage.getView().findViewById(R.id.chart);
        // A tolerance of 0.01 absorbs the rounding from a sum of doubles compared with a float
        // column value.
        assertEquals(thisMonthBill, monthChart.getColumnChartData().getColumns().get(7).getValues().get(0).getValue(), 0.01);
    }
}
