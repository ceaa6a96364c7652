/*
 * Hosts a column chart inside a fragment. The activity adds one ColumnChartFragment to
 * R.id.container on first creation. The fragment inflates the chart view, locks its viewport to x
 * 0 to 8 and y 0 to 100, then generateData picks one of five builders by dataType. Each builder
 * makes a fresh list of Column objects from random SubcolumnValues and wraps them in a new
 * ColumnChartData stored in chartData. It then sets up axes according to the hasAxes and
 * hasAxesNames flags and hands the result to chartView. Touching a value shows a short toast with
 * that value.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ColumnChartActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_column_chart);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, so adding another here would put two charts in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ColumnChartFragment()).commit();
        }
    }

    /**
     * Static nested class, so the framework can recreate it through the no-argument constructor
     * without a reference to the outer activity.
     */
    public static class ColumnChartFragment extends android.support.v4.app.Fragment {

        private lecho.lib.hellocharts.view.ColumnChartView chartView;
        private lecho.lib.hellocharts.model.ColumnChartData chartData;
        /**
         * Display flags read by every data builder; they are only assigned here, so every build
         * shows axes with names and no value labels.
         */
        private boolean hasAxes = true;
        private boolean hasAxesNames = true;
        private boolean hasLabels = false;
        private boolean hasLabelForSelected = false;
        // 0 selects the default data, 1 to 4 the generated sample data sets
        private int dataType = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Registers the fragment for options-menu callbacks from its activity.
            setHasOptionsMenu(true);

            View rootView = inflater.inflate(R.layout.control_more_energy_day, container, false);

            // The inflated layout must hold a view with id chart of type ColumnChartView, or this
            // cast fails.
            chartView = (lecho.lib.hellocharts.view.ColumnChartView) rootView.findViewById(R.id.chart);
            chartView.setOnValueTouchListener(new ValueTouchListener());

            // With zoom off and automatic viewport calculation off, the chart keeps the fixed
            // ranges set below instead of fitting them to each data set's values.
            chartView.setZoomEnabled(false);
            chartView.setViewportCalculationEnabled(false);

            // Viewport arguments are left, top, right, bottom: x from 0 to 8 covers eight columns
            // at x 0 through 7, and y runs from 0 to 100.
            final lecho.lib.hellocharts.model.Viewport v = new lecho.lib.hellocharts.model.Viewport(0, 100, 8, 0);
            chartView.setMaximumViewport(v);

            // The visible viewport gets the same range as the maximum, so the whole allowed area
            // is shown at once.
            final lecho.lib.hellocharts.model.Viewport maxViewport = new lecho.lib.hellocharts.model.Viewport(0, 100, 8, 0);
            chartView.setCurrentViewport(maxViewport);

            // Must run after chartView is assigned, since every builder ends with
            // chartView.setColumnChartData.
            generateData();

            return rootView;
        }

        /**
         * Builds eight single-subcolumn columns in one shared color, plus a top axis with blank
         * labels at each column index, a named bottom axis and a left value axis, and draws the
         * columns at half their slot width.
         */
        private void generateDefaultData() {

            int numSubcolumns = 1;
            int numColumns = 8;
            List<AxisValue> listAxis = new ArrayList<AxisValue>();
            List<AxisValue> listTest = new ArrayList<AxisValue>();
            // Column can have many subcolumns, here I use 1 subcolumn in each of 8 columns.
            List<Column> columns = new ArrayList<Column>();
            List<SubcolumnValue> values;

            // Runs i from 0 to 7, the same range as i < numColumns.
            for (int i = 0; i <= numColumns - 1; ++i) {

                values = new ArrayList<SubcolumnValue>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    lecho.lib.hellocharts.model.SubcolumnValue sub = null;
                    // The first column is pinned at 0 so it draws empty; the others get a random
                    // height in [5, 55), e.g. Math.random() of 0.4 gives 0.4 * 50 + 5 = 25.
                    if (i ==0) {
                        sub = new SubcolumnValue((float) 0, 0x75FFFFFF);
                    } else {
                        sub = new SubcolumnValue((float) Math.random() * 50f + 5, 0x75FFFFFF);
                    }
                    values.add(sub);
                }

                // One axis value per column index with an empty label, collected for the top axis
                // so it marks each column position without printing text.
                lecho.lib.hellocharts.model.AxisValue axisValue =new AxisValue(i);
                axisValue.setLabel("");
                listTest.add(axisValue);
                Column columnT = new Column(values);
                columnT.setHasLabels(hasLabels);
                columnT.setHasLabelsOnlyForSelected(hasLabelForSelected);

                columns.add(columnT);
            }

            chartData = new lecho.lib.hellocharts.model.ColumnChartData(columns);
            if (hasAxes) {

                // axisX2 becomes the bottom axis and axisX the left value axis;
                // setMaxLabelChars(3) sizes the left labels for three characters.
                Axis axisX2 = new Axis().setHasLines(false).setLineColor(0xFFFFFF).setTextColor(Color.WHITE);
                Axis axisX = new Axis().setHasLines(true).setMaxLabelChars(3).setHasSeparationLine(true).setLineColor(Color.WHITE).setTextColor(Color.WHITE);
                Axis axisTop = new Axis(listTest).setLineColor(Color.WHITE).setTextColor(Color.WHITE);

                if (hasAxesNames) {
                    axisTop.setName("Septempber-October");
                    axisX2.setName("DAY");
                    axisX.setName("THB");
                }

                chartData.setAxisXTop(axisTop);
                chartData.setAxisXBottom(axisX2);
                chartData.setAxisYLeft(axisX);

            } else {
                // With axes off, the bottom and left axes are cleared on the new data object.
                chartData.setAxisXBottom((lecho.lib.hellocharts.model.Axis) null);
                chartData.setAxisYLeft(null);
            }

            // Each column fills half of its horizontal slot, leaving the rest as gap.
            chartData.setFillRatio(0.5f);

            chartView.setColumnChartData(chartData);

        }

        /**
         * Stacks four randomly colored subcolumns in each of eight columns; each value lies in [5,
         * 25), so a stack totals just under 100 at most and stays inside the fixed y range of 0 to
         * 100.
         */
        private void generateRandomData() {

            int numSubcolumns = 4;
            int numColumns = 8;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 8 columns.
            List<Column> columns = new ArrayList<Column>();
            List<lecho.lib.hellocharts.model.SubcolumnValue> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.model.SubcolumnValue>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    values.add(new lecho.lib.hellocharts.model.SubcolumnValue((float) Math.random() * 20f + 5, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
                }

                Column column = new Column(values);
                column.setHasLabels(hasLabels);
                column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new ColumnChartData(columns);
            chartData.setStacked(true);

            if (hasAxes) {
                lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis();
                // The left axis draws lines across the chart; the bottom axis uses library
                // defaults.
                lecho.lib.hellocharts.model.Axis axisY = new lecho.lib.hellocharts.model.Axis().setHasLines(true);
                if (hasAxesNames) {
                    axisX.setName("Axis X");
                    axisY.setName("Axis Y");
                }
                chartData.setAxisXBottom(axisX);
                chartData.setAxisYLeft(axisY);
            } else {
                chartData.setAxisXBottom((lecho.lib.hellocharts.model.Axis) null);
                chartData.setAxisYLeft(null);
            }

            chartView.setColumnChartData(chartData);

        }

            /**
             * Generates columns with positive and negative values.
             */
        private void generateRandomSignedData() {

            int numSubcolumns = 4;
            int numColumns = 4;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 4 columns.
            List<Column> columns = new ArrayList<Column>();
            List<lecho.lib.hellocharts.model.SubcolumnValue> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.model.SubcolumnValue>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    // Each subcolumn gets its own random sign, so its magnitude lies in [5, 55) on
                    // either side of zero: sign -1 and Math.random() 0.2 give -10 - 5 = -15.
                    int sign = randomSign();
                    values.add(new lecho.lib.hellocharts.model.SubcolumnValue((float) Math.random() * 50f * sign + sign * 5, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
                }

                Column column = new Column(values);
                column.setHasLabels(hasLabels);
                column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                columns.add(column);
            }

            // Not stacked, so the four subcolumns of a column sit side by side.
            chartData = new ColumnChartData(columns);

            if (hasAxes) {
                lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis();
                lecho.lib.hellocharts.model.Axis axisY = new lecho.lib.hellocharts.model.Axis().setHasLines(true);
                if (hasAxesNames) {
                    axisX.setName("Axis X");
                    axisY.setName("Axis Y");
                }
                chartData.setAxisXBottom(axisX);
                chartData.setAxisYLeft(axisY);
            } else {
                chartData.setAxisXBottom((lecho.lib.hellocharts.model.Axis) null);
                chartData.setAxisYLeft(null);
            }

            chartView.setColumnChartData(chartData);

        }

            /**
             * Generates columns with random positive and negative values
             */
        private void generateRandomColumnsData() {

            int numSubcolumns = 4;
            int numColumns = 8;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 8 columns.
            List<Column> columns = new ArrayList<Column>();
            List<lecho.lib.hellocharts.model.SubcolumnValue> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.model.SubcolumnValue>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    // Magnitudes lie in [5, 25) with a random sign, e.g. sign 1 and Math.random()
                    // 0.5 give 10 + 5 = 15.
                    int sign = randomSign();
                    values.add(new lecho.lib.hellocharts.model.SubcolumnValue((float) Math.random() * 20f * sign + sign * 5, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
                }

                Column column = new Column(values);
                column.setHasLabels(hasLabels);
                column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new ColumnChartData(columns);
            // Stacked, so each column's four signed values are drawn as one bar.
            chartData.setStacked(true);

            if (hasAxes) {
                lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis();
                lecho.lib.hellocharts.model.Axis axisY = new lecho.lib.hellocharts.model.Axis().setHasLines(true);
                if (hasAxesNames) {
                    axisX.setName("Axis X");
                    axisY.setName("Axis Y");
                }
                chartData.setAxisXBottom(axisX);
                chartData.setAxisYLeft(axisY);
            } else {
                chartData.setAxisXBottom((lecho.lib.hellocharts.model.Axis) null);
                chartData.setAxisYLeft(null);
            }

            chartView.setColumnChartData(chartData);

        }

        /**
         * Returns -1 or 1 with about equal chance: Math.round maps a random value below 0.5 to
         * index 0 and 0.5 or more to index 1, so 0.3 gives -1 and 0.7 gives 1.
         */
        private int randomSign() {
            int sign = Math.round((float) Math.random());
            int[] a = new int[2];
            a[0] = -1;
            a[1] = 1;
            return (int) (a[sign]);
        }

        /**
         * Fills the chart with the data set selected by dataType.
         */
        private void generateData() {
            // Only 1 to 4 select the sample builders; the initial 0 and every other value fall to
            // the default data.
            switch (dataType) {
                case 1:
                    generateSimpleData();
                    break;
                case 2:
                    generateRandomData();
                    break;
                case 3:
                    generateRandomSignedData();
                    break;
                case 4:
                    generateRandomColumnsData();
                    break;
                default:
                    generateDefaultData();
                    break;
            }

        }

        /**
         * Four columns of four randomly colored subcolumns side by side, each value in [5, 55).
         */
        private void generateSimpleData() {

            int numSubcolumns = 4;
            int numColumns = 4;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 4 columns.
            List<Column> columns = new ArrayList<Column>();
            List<lecho.lib.hellocharts.model.SubcolumnValue> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.model.SubcolumnValue>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    values.add(new lecho.lib.hellocharts.model.SubcolumnValue((float) Math.random() * 50f + 5, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
                }

                Column column = new Column(values);
                column.setHasLabels(hasLabels);
                column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new ColumnChartData(columns);

            // axisY stays null when axes are off, so the single setAxisYLeft call below either
            // installs the value axis or clears it.
            lecho.lib.hellocharts.model.Axis axisY = null;
            if (hasAxes) {
                lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis();
                axisY = new lecho.lib.hellocharts.model.Axis().setHasLines(true);
                if (hasAxesNames) {
                    axisX.setName("Axis X");
                    axisY.setName("Axis Y");
                }
                chartData.setAxisXBottom(axisX);
            } else {
                chartData.setAxisXBottom((lecho.lib.hellocharts.model.Axis) null);
            }
            chartData.setAxisYLeft(axisY);

            chartView.setColumnChartData(chartData);

        }

        /**
         * Reacts to taps on subcolumns: a selection shows the value's text in a short toast and a
         * deselection does nothing.
         */
        private class ValueTouchListener implements lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener {

            @Override
            public void onValueSelected(int columnIndex, int columnTemp, lecho.lib.hellocharts.model.SubcolumnValue value) {

                Toast.makeText(getActivity(), "Selected: " + value, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onValueDeselected() {

            }


        }
    }


}
