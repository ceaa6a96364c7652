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

import lecho.lib.hellocharts.f.b_2;
import lecho.lib.hellocharts.f.c_2;
import lecho.lib.hellocharts.f.g;
import lecho.lib.hellocharts.f.h;
import lecho.lib.hellocharts.f.p;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ColumnChartActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_column_chart);
        if (savedInstanceState == null) {
            getSupportFragmentManager().a().a(R.id.container, new ColumnChartFragment()).c();
        }
    }

    public static class ColumnChartFragment extends android.support.v4.app.j {

        private lecho.lib.hellocharts.view.ColumnChartView chartView;
        private lecho.lib.hellocharts.f.h chartData;
        private boolean hasAxes = true;
        private boolean hasAxesNames = true;
        private boolean hasLabels = false;
        private boolean hasLabelForSelected = false;
        // 0 selects the default data, 1 to 4 the generated sample data sets
        private int dataType = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);

            View rootView = inflater.inflate(R.layout.control_more_energy_day, container, false);

            chartView = (lecho.lib.hellocharts.view.ColumnChartView) rootView.findViewById(R.id.chart);
            chartView.setOnValueTouchListener(new ValueTouchListener());

            chartView.setZoomEnabled(false);
            chartView.setViewportCalculationEnabled(false);

            final lecho.lib.hellocharts.f.r v = new lecho.lib.hellocharts.f.r(0, 100, 8, 0);
            chartView.setMaximumViewport(v);

            final lecho.lib.hellocharts.f.r maxViewport = new lecho.lib.hellocharts.f.r(0, 100, 8, 0);
            chartView.setCurrentViewport(maxViewport);

            generateData();

            return rootView;
        }

        private void generateDefaultData() {

            int numSubcolumns = 1;
            int numColumns = 8;
            List<c_2> listAxis = new ArrayList<c_2>();
            List<c_2> listTest = new ArrayList<c_2>();
            // Column can have many subcolumns, here I use 1 subcolumn in each of 8 columns.
            List<g> columns = new ArrayList<g>();
            List<p> values;

            for (int i = 0; i <= numColumns - 1; ++i) {

                values = new ArrayList<p>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    lecho.lib.hellocharts.f.p sub = null;
                    if (i ==0) {
                        sub = new p((float) 0, 0x75FFFFFF);
                    } else {
                        sub = new p((float) Math.random() * 50f + 5, 0x75FFFFFF);
                    }
                    values.add(sub);
                }

                lecho.lib.hellocharts.f.c_2 axisValue =new c_2(i);
                axisValue.a("");
                listTest.add(axisValue);
                g columnT = new g(values);
                columnT.a(hasLabels);
                columnT.b(hasLabelForSelected);

                columns.add(columnT);
            }

            chartData = new lecho.lib.hellocharts.f.h(columns);
            if (hasAxes) {

                b_2 axisX2 = new b_2().a(false).b(0xFFFFFF).a(Color.WHITE);
                b_2 axisX = new b_2().a(true).c(3).b(true).b(Color.WHITE).a(Color.WHITE);
                b_2 axisTop = new b_2(listTest).b(Color.WHITE).a(Color.WHITE);

                if (hasAxesNames) {
                    axisTop.a("Septempber-October");
                    axisX2.a("DAY");
                    axisX.a("THB");
                }

                chartData.c(axisTop);
                chartData.a(axisX2);
                chartData.b(axisX);

            } else {
                chartData.a((lecho.lib.hellocharts.f.b_2) null);
                chartData.b(null);
            }

            chartData.b(0.5f);

            chartView.setColumnChartData(chartData);

        }

        private void generateRandomData() {

            int numSubcolumns = 4;
            int numColumns = 8;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 8 columns.
            List<g> columns = new ArrayList<g>();
            List<lecho.lib.hellocharts.f.p> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.f.p>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    values.add(new lecho.lib.hellocharts.f.p((float) Math.random() * 20f + 5, lecho.lib.hellocharts.i.b_2.a()));
                }

                g column = new g(values);
                column.a(hasLabels);
                column.b(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new h(columns);
            chartData.a(true);

            if (hasAxes) {
                lecho.lib.hellocharts.f.b_2 axisX = new lecho.lib.hellocharts.f.b_2();
                lecho.lib.hellocharts.f.b_2 axisY = new lecho.lib.hellocharts.f.b_2().a(true);
                if (hasAxesNames) {
                    axisX.a("Axis X");
                    axisY.a("Axis Y");
                }
                chartData.a(axisX);
                chartData.b(axisY);
            } else {
                chartData.a((lecho.lib.hellocharts.f.b_2) null);
                chartData.b(null);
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
            List<g> columns = new ArrayList<g>();
            List<lecho.lib.hellocharts.f.p> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.f.p>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    int sign = randomSign();
                    values.add(new lecho.lib.hellocharts.f.p((float) Math.random() * 50f * sign + sign * 5, lecho.lib.hellocharts.i.b_2.a()));
                }

                g column = new g(values);
                column.a(hasLabels);
                column.b(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new h(columns);

            if (hasAxes) {
                lecho.lib.hellocharts.f.b_2 axisX = new lecho.lib.hellocharts.f.b_2();
                lecho.lib.hellocharts.f.b_2 axisY = new lecho.lib.hellocharts.f.b_2().a(true);
                if (hasAxesNames) {
                    axisX.a("Axis X");
                    axisY.a("Axis Y");
                }
                chartData.a(axisX);
                chartData.b(axisY);
            } else {
                chartData.a((lecho.lib.hellocharts.f.b_2) null);
                chartData.b(null);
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
            List<g> columns = new ArrayList<g>();
            List<lecho.lib.hellocharts.f.p> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.f.p>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    int sign = randomSign();
                    values.add(new lecho.lib.hellocharts.f.p((float) Math.random() * 20f * sign + sign * 5, lecho.lib.hellocharts.i.b_2.a()));
                }

                g column = new g(values);
                column.a(hasLabels);
                column.b(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new h(columns);
            chartData.a(true);

            if (hasAxes) {
                lecho.lib.hellocharts.f.b_2 axisX = new lecho.lib.hellocharts.f.b_2();
                lecho.lib.hellocharts.f.b_2 axisY = new lecho.lib.hellocharts.f.b_2().a(true);
                if (hasAxesNames) {
                    axisX.a("Axis X");
                    axisY.a("Axis Y");
                }
                chartData.a(axisX);
                chartData.b(axisY);
            } else {
                chartData.a((lecho.lib.hellocharts.f.b_2) null);
                chartData.b(null);
            }

            chartView.setColumnChartData(chartData);

        }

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

        private void generateSimpleData() {

            int numSubcolumns = 4;
            int numColumns = 4;
            // Column can have many subcolumns, here I use 4 subcolumn in each of 4 columns.
            List<g> columns = new ArrayList<g>();
            List<lecho.lib.hellocharts.f.p> values;
            for (int i = 0; i < numColumns; ++i) {

                values = new ArrayList<lecho.lib.hellocharts.f.p>();
                for (int j = 0; j < numSubcolumns; ++j) {
                    values.add(new lecho.lib.hellocharts.f.p((float) Math.random() * 50f + 5, lecho.lib.hellocharts.i.b_2.a()));
                }

                g column = new g(values);
                column.a(hasLabels);
                column.b(hasLabelForSelected);
                columns.add(column);
            }

            chartData = new h(columns);

            lecho.lib.hellocharts.f.b_2 axisY = null;
            if (hasAxes) {
                lecho.lib.hellocharts.f.b_2 axisX = new lecho.lib.hellocharts.f.b_2();
                axisY = new lecho.lib.hellocharts.f.b_2().a(true);
                if (hasAxesNames) {
                    axisX.a("Axis X");
                    axisY.a("Axis Y");
                }
                chartData.a(axisX);
            } else {
                chartData.a((lecho.lib.hellocharts.f.b_2) null);
            }
            chartData.b(axisY);

            chartView.setColumnChartData(chartData);

        }

        private class ValueTouchListener implements lecho.lib.hellocharts.e.b_2 {

            @Override
            public void a(int columnIndex, int columnTemp, lecho.lib.hellocharts.f.p value) {

                Toast.makeText(getActivity(), "Selected: " + value, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void a() {

            }


        }
    }


}
