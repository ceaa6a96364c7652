/*
 * Shows a column chart of the last seven months of energy readings, with a summary of the selected
 * month's value and hours. onCreateView takes the current date from initDate. Then
 * loadMonthRecords walks back 12 months through "yyyy-MM" keys in the catalog's secondaryEntries,
 * keeping the newest seven records and three-letter month labels and returning the largest value
 * of all twelve. That maximum fixes a static viewport, and buildChart turns energyRecords,
 * monthLabels and selectedIndex into eight columns. A touched column becomes the selection, the
 * chart is rebuilt and the matching record is shown.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.landenor.libs.AirSystemInfo.KeyValue;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

// 
// Screen to display usage in this device
// 
public class EnergyMonthFragment extends Fragment {

	// Chart and views
	private ColumnChartView chart;
	/**
	 * Recreated on every buildChart call.
	 */
	private ColumnChartData columnChartData;
	/**
	 * Displays the chosen month's key plus the catalog subtitle.
	 */
	private TextView billValueText;
	/**
	 * Displays the chosen month's value plus " Hours".
	 */
	private TextView durationText;

	// Chart options parameters
	private int selectedIndex = 7;
	/**
	 * If false, only the bottom and left axes are cleared and no axes are built.
	 */
	private boolean showAxes = true;
	private boolean showAxisLabels = true;
	private boolean hasColumnLabels = false;
	private boolean labelsOnlyForSelected = false;
	/**
	 * Keeps the last yyyy-MM key formed in loadMonthRecords.
	 */
	private String dateKey = new String();;
	/**
	 * Current year, month (1 to 12) and day from initDate; month both anchors the 12-month walk
	 * and picks the top axis name.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * Zero-pads the month to two digits; a four-digit year prints unchanged.
	 */
	DecimalFormat twoDigitFormat = null;

	// Chart data parameters
	private String[] monthLabels = { "", "", "", "", "", "", "", "" };
	/**
	 * The empty first entry lets month numbers 1 to 12 index names directly, and loadMonthRecords
	 * takes their first three letters.
	 */
	private String[] monthNames = { "", "January", "February", "March", "April", "May",
			"June", "July", "August", "September", "October", "November",
			"December" };
	/**
	 * Newest first: index 0 is the current month, index 6 is six months earlier, and null marks
	 * months with no entry.
	 */
	private List<KeyValue> energyRecords = new ArrayList<KeyValue>();

	public static EnergyMonthFragment newInstance() {
		EnergyMonthFragment fragment = new EnergyMonthFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_more_energy_month, container, false);

		// The date fields and twoDigitFormat must be set before loadMonthRecords uses them.
		initDate();

		billValueText = (TextView) view.findViewById(R.id.txtEBillValue);
		durationText = (TextView) view.findViewById(R.id.txtDurationValue);
		
		chart = (ColumnChartView) view.findViewById(R.id.chart);
		chart.setOnValueTouchListener(new ValueTouchListener());
		chart.setZoomEnabled(false);

		double maxValue = loadMonthRecords();
		// This leaves 20 % headroom above the tallest bar, rounded up to int: a maximum of 41.5
		// gives a top of 50.
		maxValue = Math.ceil(maxValue * 1.2);

		// Disabling calculation keeps the fixed window below rather than refitting it to the bars.
		chart.setViewportCalculationEnabled(false);
		// Left 0, top maxValue, right 8, bottom 0: one slot per column.
		Viewport v = new Viewport(0, (int) maxValue, 8, 0);
		chart.setMaximumViewport(v);
		Viewport v2 = new Viewport(0, (int) maxValue, 8, 0);
		chart.setCurrentViewport(v2);
		
		refreshChart();

		// Shows the current month, matching the default highlight on column 7.
		showRecordSummary(energyRecords.get(0));
		
		return view;
	}

	private class ValueTouchListener implements ColumnChartOnValueSelectListener {


		@Override
		public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
			// Saves the touched column so the rebuilt chart draws only it in solid white.
			selectedIndex = columnIndex;
			refreshChart();
			
			// Same mapping as buildChart, record 7 - c: column 7 is the current month and column 1
			// is six months back.
			showRecordSummary(energyRecords.get(8 - columnIndex - 1));
		}

		@Override
		public void onValueDeselected() {
		}
	}

	private void showRecordSummary(KeyValue record) {
		// Null means the month had no entry, so the previous text is kept.
		if(record == null) return;
		
		// The key is the numeric reading that also sets the bar height.
		String valueText = record.key + " " + AppState.systemInfo.catalog.subtitle;
		billValueText.setText(valueText);
		
		String durationStr = record.value + " Hours";
		durationText.setText(durationStr);
	}
	
	private void buildChart() {

		List<AxisValue> axisDayValues = new ArrayList<AxisValue>();
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		List<Column> columns = new ArrayList<Column>();
		List<SubcolumnValue> values;

		// Column 0 is a zero-height spacer; columns 1 to 7 run from oldest to newest month.
		for (int i=0; i<=7; ++i) {
			values = new ArrayList<SubcolumnValue>();
			// A single pass, so each column has one subcolumn.
			for (int j = 0; j < 1; ++j) {
				if (i == 0) {
					values.add(new SubcolumnValue(0, Color.argb(0x75, 0xFF, 0xFF, 0xFF)));
				} else {
					// Selected column is solid white; the rest are white at alpha 0x75.
					int color = (i == selectedIndex) ? Color.WHITE : Color.argb(0x75, 0xFF, 0xFF, 0xFF);
					
					// Missing months draw as zero-height bars.
					if (energyRecords.get(7 - i) != null)
					    values.add(new SubcolumnValue(Float.parseFloat(energyRecords.get(7 - i).key), color));
					else
						values.add(new SubcolumnValue(0, color));
					
				}
			}

			// Blank labels, so the top axis shows just its name.
			axisDayValues.add(new AxisValue(i).setLabel(""));
			// Three-letter month names written by loadMonthRecords, with the current month in slot
			// 7.
			AxisValue monthLabel = new AxisValue(i).setLabel(monthLabels[i]);
			axisValues.add(monthLabel);
			
			Column column = new Column(values);
			column.setHasLabels(hasColumnLabels);
			column.setHasLabelsOnlyForSelected(labelsOnlyForSelected);
			
			columns.add(column);
		}

		columnChartData = new ColumnChartData(columns);

		if (showAxes) {
			
			Axis axis = new Axis(axisValues).setHasLines(false).setLineColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF)).setTextColor(
					Color.WHITE);
			Axis axisY = new Axis().setHasLines(true).setMaxLabelChars(3).setHasSeparationLine(true).setLineColor(Color.WHITE)
					.setTextColor(Color.WHITE);
			// Same layout as the left axis but drawn fully transparent.
			Axis axisYRight = new Axis().setHasLines(true).setMaxLabelChars(3).setHasSeparationLine(true)
					.setLineColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF)).setTextColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF));
			Axis axis2 = new Axis(axisDayValues).setLineColor(Color.WHITE).setTextColor(Color.WHITE);

			if (showAxisLabels) {
				// The top axis still carries the current month's name, although the columns span
				// several months.
				axis2.setName(monthNames[this.month]);
				axis.setName("Month");
				axisY.setName("THB");
				axisYRight.setName("THB");
			}
			columnChartData.setAxisXTop(axis2);
			columnChartData.setAxisXBottom(axis);
			columnChartData.setAxisYLeft(axisY);

			columnChartData.setAxisYRight(axisYRight);
		} else {
			columnChartData.setAxisXBottom((Axis) null);
			columnChartData.setAxisYLeft(null);
		}

		// Columns take half of each slot's width.
		columnChartData.setFillRatio(.5f);

		chart.setColumnChartData(columnChartData);
	}

	// Refresh chart
	private void refreshChart() {
		buildChart();
	}
	
	private void initDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");

		dateKey = new String();
		// Formats the current time per field and parses it back to an int, so "09" becomes 9.
		this.year = Integer.parseInt(yearFormat.format(c.getTime()));
		this.month = Integer.parseInt(monthFormat.format(c.getTime()));
		this.day = Integer.parseInt(dayFormat.format(c.getTime()));
		this.twoDigitFormat = new DecimalFormat("00");
	}
	
	// Fetch chart data
	private double loadMonthRecords() {
		// Emptied first so a recreated view again holds exactly seven records.
		energyRecords.clear(); 
		double max = 0;
		// All 12 months feed the maximum, but only the newest seven are charted.
		for(int i=0; i<(12); ++i) {
			AppState.state.new Record();

			int month = this.month - i;
			int year = this.year;
			// Wraps into the previous year: current month 2 with i = 3 gives -1, plus 12 gives
			// month 11 of the year before.
			if(month <= 0) {
				month += 12;
				year = this.year - 1;
			}
			// Forms the yyyy-MM key with the month zero-padded.
			dateKey = new String(twoDigitFormat.format(year) + "-" + twoDigitFormat.format(month));
			KeyValue raw = AppState.systemInfo.catalog.secondaryEntries.get(dateKey);
			if (raw != null) {
				// A non-numeric key makes Double.parseDouble throw.
				double value = Double.parseDouble(raw.key);
				if(value > max) max = value; 
			} else {
				// A month with no record raises max to at least 10, keeping any larger maximum
				// from earlier months.
				if(max < 10) max = 10;
			}
			// Nulls are kept too, so index i is always i months back.
			if(i < 7) {
				energyRecords.add(raw);
				// Fills slots 7 down to 1 with names such as "Jan"; slot 0 stays blank for the
				// spacer.
				monthLabels[7 - i] = new String(monthNames[month].substring(0, 3));
			}
		}

		return max;
	}

}
