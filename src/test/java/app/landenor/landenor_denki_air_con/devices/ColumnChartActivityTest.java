/*
 * Sets up ColumnChartActivity, takes the fragment in R.id.container and reads the data of its
 * ColumnChartView. The checks are 8 columns with a first value of 0, axis names "DAY" and "THB", a
 * fill ratio of 0.5 and a viewport top of 100.
 */
package app.landenor.landenor_denki_air_con.devices;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.landenor.landenor_denki_air_con.R;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

@RunWith(RobolectricTestRunner.class)
public class ColumnChartActivityTest {

    @Test
    public void opensAndDrawsItsChart() {
        // setupActivity runs the activity through create, start and resume, so the fragment's view
        // and chart exist when they are looked up.
        ColumnChartActivity activity = Robolectric.setupActivity(ColumnChartActivity.class);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ColumnChartView chart = (ColumnChartView) page.getView().findViewById(R.id.chart);

        ColumnChartData data = chart.getColumnChartData();
        assertEquals(8, data.getColumns().size());
        assertEquals(0f, data.getColumns().get(0).getValues().get(0).getValue(), 0f);
        assertEquals("DAY", data.getAxisXBottom().getName());
        assertEquals("THB", data.getAxisYLeft().getName());
        assertEquals(0.5f, data.getFillRatio(), 0f);
        // The expected viewport top is 100 even though the first column's value is 0.
        assertEquals(100f, chart.getCurrentViewport().top, 0f);
    }
}
