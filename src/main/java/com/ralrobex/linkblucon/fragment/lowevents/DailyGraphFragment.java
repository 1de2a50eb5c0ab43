/*
 * Shows one day of glucose readings as a line chart and lets the user pick another day or share
 * the chart as a PDF. onCreateView builds the view, shows today's date and calls loadReadings with
 * local midnight. loadReadings fetches 24 hours of records, then setupChart sets up the axes and
 * limit lines and hands off to updateChart, which sorts and plots the points. The date dialog
 * reruns loadReadings for the chosen day, and the export button renders the current chart to a PDF
 * and sends it through a share intent. The readings, chart and reportDate fields are shared by
 * these steps, so the last loaded day decides what gets exported.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.LimitLine.LimitLabelPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handles both the date row and the export button through one onClick, switching on the clicked
 * view's id.
 */
public class DailyGraphFragment extends Fragment implements OnClickListener
{
	/**
	 * Set in onAttach, which runs before onCreateView, so it is available when the database is
	 * created there.
	 */
	private Context context;

	
	/**
	 * Holds the inflated root; setupChart finds the chart through it, so it must be assigned
	 * before the first loadReadings call.
	 */
	private View container = null;
	private View rootView;

	private TextView dateText;

	/**
	 * Overriding onAttach method for keeping a reference to the context.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
	}

	/**
	 * Looked up again on every setupChart call, so it refers to the chart of the current view.
	 */
	private LineChart chart = null;
	/**
	 * Date label passed to the PDF export; it is set for today when the view is created and
	 * replaced for each picked date that parses.
	 */
	private String reportDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState)
	{
		/** Loading layout for this fragment and setting up the click types etc. */
		rootView = inflater.inflate(R.layout.fragment_daily_graph, container,
				false);

		this.container = rootView;

		/** Reference to database for getting data etc. */
		repository = new GlucoseDatabase(context);

		/** Setup the reference for date text field. */
		dateText = (TextView) rootView.findViewById(R.id.date);

		/** Loading current date on date text view field. */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Shows the date as year-month-day, the same padded form the date dialog writes later.
		dateText.setText(sdf.format(Long.valueOf(System.currentTimeMillis())));
		reportDate = String.valueOf(AppUtils.formatDate(System.currentTimeMillis()));

		/** Loading glucose readings of this current day. */
		Calendar calendar = new GregorianCalendar();
		// Hour, minute and second are cleared so the query starts at the beginning of today in
		// local time.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// Runs after container is set, because setupChart reads the chart through that field.
		loadReadings(calendar.getTime().getTime());

		/** Setup click listeners for views of this layout. */
		rootView.findViewById(R.id.dateLayout).setOnClickListener(this);
		rootView.findViewById(R.id.exportPdf).setOnClickListener(this);

		setHasOptionsMenu(true);
		return rootView;
	}
	/** Fill glucose readings array within the specified time range. */
	private List<Record> readings;
	private GlucoseDatabase repository;

	/**
	 * Example: a start at local midnight gives an end exactly 24 hours later, so the query covers
	 * one day. Each call replaces the readings list and rebuilds the whole chart.
	 */
	private void loadReadings(final long startTime)
	{
		long endTime = startTime + TimeUnit.HOURS.toMillis(24);
		readings = repository.getReadingsBetween(startTime, endTime);
		setupChart();
	}

	/** Update chart whenever there is any change in readings arrays. */
	private void updateChart()
	{
		// When readings is null the chart keeps only the setup from setupChart and gets no data.
		if (readings != null)
		{
			/** sort the array list */

			Collections.sort(readings, new Comparator<Record>()
			{
				@Override
				public int compare(final Record record1, final Record record2)
				{
					// Ascending timestamp order is needed because the chart expects entries sorted
					// by x; sorting first also keeps colorForPoints[i] matched to entry i.
					long time1 = record1.getTimestamp();
					long time2 = record2.getTimestamp();
					if (time1 < time2) return -1;
					if (time1 == time2) return 0;
					return 1;
				}
			});

			// One circle color per reading, at the same index as its entry.
			final int[] colorForPoints = new int[readings.size()];
			List<Entry> values = new ArrayList<>();

			if (readings.size() > 0)
			{
				for (int i = 0; i < readings.size(); i++)
				{
					Record glucoseReading = readings.get(i);
					// The rate is converted to the user's display unit so points fit the y axis
					// range set in setupChart.
					float convertedPoint = GlucoseUnits.toDisplayValue(
							glucoseReading.getRate(), getActivity());
					/** Add into the entry list. */
					Entry e = new Entry(glucoseReading.getTimestamp(),
							convertedPoint);
					values.add(e);

					// A label equal to "true" in any case makes the point magenta and wins over
					// the threshold checks; otherwise 70 and 170 go through the same conversion as
					// the reading, so a value at or below the converted 70 is red, at or above the
					// converted 170 is orange, and anything between is blue.
					String isKidsMode = readings.get(i).getLabel();
					if (isKidsMode != null && isKidsMode.equalsIgnoreCase("true"))
						colorForPoints[i] = getResources()
								.getColor(R.color.magenta);
					else if (convertedPoint <= GlucoseUnits.toDisplayValue(70f, context))
							colorForPoints[i] = getResources().getColor(
									R.color.colorRed);
					else if (convertedPoint >= GlucoseUnits.toDisplayValue(170f, context))
							colorForPoints[i] = getResources().getColor(
									R.color.lightOrangeBar);
					else
						colorForPoints[i] = getResources().getColor(
								R.color.colorBlue);
				}

				// The null label matches the hidden legend; value text is turned off, so points
				// show only as circles.
				LineDataSet set = new LineDataSet(values, null);
				set.setAxisDependency(YAxis.AxisDependency.LEFT);
				set.setDrawIcons(false);

				set.setColor(Color.BLACK);
				set.setValueTextColor(R.color.colorPrimary);
				set.setLineWidth(2.0f);
				set.setDrawValues(false);

				set.setDrawCircles(true);

				// The per-point colors apply to the circles, while the line itself stays black.
				set.setCircleColors(colorForPoints);
				set.setCircleRadius(2.0f);
				set.setDrawCircleHole(true);
				set.setCircleHoleRadius(1.5f);

				set.setCircleColors(colorForPoints);
				set.setCircleColorHole(getResources().getColor(R.color.colorBlue));


				LineData lineData = new LineData(set);
				lineData.setValueTextColor(R.color.colorPrimary);
				lineData.setValueTextSize(9f);


				// animateX replays the left-to-right drawing each time a day is loaded.
				chart.setData(lineData);
				chart.animateX(2000);
			}
			else
			{
				// With no readings the chart data is cleared, so the no-data text from setupChart
				// shows instead of the previous day's line.
				values.clear();
				chart.invalidate();
				chart.clear();
				chart.notifyDataSetChanged();
			}
		}
	}

	/** Setup all size of the chart and its drawing parameters. */
	private void setupChart()
	{
		// Runs on every load and reapplies the whole setup before plotting; pinch scaling is off,
		// while dragging and highlighting stay on.
		chart = (LineChart) container.findViewById(R.id.graphLayout);
		chart.getDescription().setEnabled(false);
		chart.setTouchEnabled(true);
		chart.setDragDecelerationFrictionCoef(0.9f);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(false);
		chart.setDrawGridBackground(true);
		chart.setHighlightPerDragEnabled(true);
		chart.setBackgroundColor(Color.WHITE);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(10f);

		xAxis.setTextColor(Color.BLACK);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawLabels(true);
		// Six labels are forced across the time range of the loaded entries and centered between
		// grid lines.
		xAxis.setLabelCount(6, true);
		xAxis.setGranularity(1f);
		xAxis.setGranularityEnabled(true);
		xAxis.setCenterAxisLabels(true);
		xAxis.setAvoidFirstLastClipping(false);

		xAxis.setValueFormatter(new IAxisValueFormatter()
		{

			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				// The x values are reading timestamps in milliseconds, so the label is the float
				// cast back to a long and formatted as a time.
				long time = (long) value;
				return AppUtils.formatTime(time);
			}
		});

		// The two limit lines come from the stored minimum and maximum glucose settings; both are
		// red with empty labels.
		LimitLine lowerLimit = new LimitLine(LinkBluConPreferences
				.getGlucoseMin(context), "");
		lowerLimit.setLineWidth(1f);
		lowerLimit.setLabelPosition(LimitLabelPosition.RIGHT_BOTTOM);
		lowerLimit.setTextSize(6f);
		lowerLimit.setLineColor(getResources().getColor(
				R.color.colorRed));

		LimitLine upperLimit = new LimitLine(LinkBluConPreferences
				.getGlucoseMax(context), "");
		upperLimit.setLineWidth(1f);
		upperLimit.setLabelPosition(LimitLabelPosition.RIGHT_BOTTOM);
		upperLimit.setTextSize(6f);
		upperLimit.setLineColor(getResources().getColor(
				R.color.colorRed));

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setEnabled(true);
		// The lines of an earlier load go first, so only the current limits are drawn.
		leftAxis.removeAllLimitLines();
		leftAxis.addLimitLine(lowerLimit);
		leftAxis.addLimitLine(upperLimit);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setTextColor(ContextCompat.getColor(getActivity(),
				R.color.colorPrimary));
		leftAxis.setDrawGridLines(true);
		leftAxis.setDrawLabels(true);

		// Nine forced labels split the fixed range into eight equal steps, so 0 to 400 gives a
		// label every 50.
		leftAxis.setLabelCount(9, true);

		// The range depends on the stored unit: 0 to 400 in whole steps for MG_DL, otherwise 0 to
		// 22.2 in steps of 0.01.
		if (LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MG_DL)
		{
			leftAxis.setAxisMinimum(0f);
			leftAxis.setAxisMaximum(400f);
			leftAxis.setGranularity(1f);
		}
		else
		{
			leftAxis.setAxisMinimum(0f);
			leftAxis.setAxisMaximum(22.2f);
			leftAxis.setGranularity(.01f);
		}

		leftAxis.setGranularityEnabled(true);
		leftAxis.setValueFormatter(new IAxisValueFormatter()
		{
			private boolean showDecimals;

			{
				// Read once when the formatter is created; since each load creates a new
				// formatter, a unit change shows from the next load.
				showDecimals = LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MMOL_L;
			}

			@Override
			public String getFormattedValue(float value, AxisBase axis)
			{
				// Example: in the non-MG_DL range a step of 22.2 / 8 = 2.775 shows with two
				// decimals as 2.78, while MG_DL labels are cut to whole numbers such as 150.
				if (showDecimals) return String.format("%.2f", value);
				else return String.format("%d", (int) value);
			}
		});

		chart.setAutoScaleMinMaxEnabled(true);
		chart.getAxisRight().setEnabled(false);

		// The no-data text is set before updateChart so it is in place when a day has no readings.
		chart.setNoDataText(getString(R.string.noGlucoseReadings));
		if (readings != null) updateChart();

		Legend l = chart.getLegend();
		l.setEnabled(false);
	}


	/**
	 * Override onClick method for showing date picking dialog and export to PDF
	 * option.
	 */
	@Override
	public void onClick(final View view)
	{
		// Each branch logs its click to the database before acting.
		switch (view.getId())
		{

			/** This section is responsible for date selection. */
			case R.id.dateLayout:
			{
				final Dialog dialog = AppUtils.createTitledDialog(
						view.getContext(), R.layout.dialog_datepicker,
						view.getContext().getResources()
								.getString(R.string.selectDate));
				dialog.show();

				final DatePicker datePicker = (DatePicker) dialog
						.findViewById(R.id.dialogDatePicker);
				// Only dates from 30 days ago up to now can be picked.
				datePicker.setMinDate(System.currentTimeMillis()
						- TimeUnit.DAYS.toMillis(30));
				datePicker.setMaxDate(System.currentTimeMillis());

				View okButton = dialog
						.findViewById(R.id.doneDialogPicker);
				okButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						repository.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),
								AppUtils.formatClockTime(System.currentTimeMillis()),
								"logVerbose",
								"DailyGraph Date Done Clicked.", false, null);
						dialog.dismiss();
						// DatePicker months start at zero, so one is added; month and day below 10
						// get a leading zero, so month index 2 and day 5 become "03" and "05".
						final int month = datePicker.getMonth() + 1;
						final String dateString = datePicker.getYear()
								+ "-"
								+ (month < 10 ? "0" + month : month)
								+ "-"
								+ (datePicker.getDayOfMonth() < 10 ? "0"
										+ datePicker.getDayOfMonth()
										: datePicker.getDayOfMonth());

						dateText.setText(dateString);

						// Built the same way as dateString; parsing this yyyy-MM-dd text gives
						// local midnight of the picked day, the new start for loadReadings.
						String finalDateValue = datePicker.getYear()
								+ "-"
								+ (month < 10 ? "0" + month : month)
								+ "-"
								+ (datePicker.getDayOfMonth() < 10 ? "0"
										+ datePicker.getDayOfMonth()
										: datePicker.getDayOfMonth());

						DateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						// If parsing fails, longDate stays 0 and reportDate keeps its old value,
						// so the load starts at epoch zero.
						long longDate = 0;
						try
						{
							longDate = dateFormat.parse(finalDateValue)
									.getTime();
							reportDate = String.valueOf(AppUtils.formatDate(longDate));
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
						loadReadings(longDate);
					}
				});

				View cancelButton = dialog
						.findViewById(R.id.cancleDialogPicker);
				cancelButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						repository.logEvent(context,
								AppUtils.toDateInt(System.currentTimeMillis()),
								AppUtils.formatClockTime(System.currentTimeMillis()),
								"logVerbose",
								"DailyGraph Date Cancel Clicked.", false, null);
						dialog.dismiss();
					}
				});
			}
			break;

			/** This section is responsible for PDF export. */
			case R.id.exportPdf:
			{
				/** Log report operation to database. */
				repository.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),
						AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose",
						"DailyGraph ExportPDF Clicked.", false, null);
				/**
				 * Converting current chart view into the bitmap and saving it as
				 * a PDF report.
				 */
				AppUtils.saveBitmapAsPdf(context, chart.getChartBitmap(), FilePaths.dailyGraphPath,
						getResources().getString(R.string.dailyGraphTitle), reportDate, 0,
						0);

				/** Sharing the PDF through any available medium. */
				Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() +
								".my.package.name.provider",
						new File(FilePaths.dailyGraphPath));

				// The PDF just written from the chart bitmap to FilePaths.dailyGraphPath is shared
				// through a FileProvider content URI, with the PDF MIME type.
				Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent1.setType("application/pdf");
				emailIntent1.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dailyGraphTitle) + " " + getResources().getString(R.string.report));
				emailIntent1.putExtra(Intent.EXTRA_STREAM, path);
				// The read grant lets the receiving app open the content URI.
				emailIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				emailIntent1.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));
				PackageManager pm = context.getPackageManager();
				// Lists the activities that accept this send intent; the loop keeps the last one
				// whose package name ends with ".gm" or whose activity name contains "gmail".
				List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent1, 0);
				ResolveInfo best = null;
				for (ResolveInfo info : emailApps) {
					if (info.activityInfo.packageName.endsWith(".gm") ||
							info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
				}
				// With a match the intent is pinned to that activity; otherwise it stays implicit
				// and the system resolves it.
				if (best != null)
					emailIntent1.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				startActivity(emailIntent1);
			}
			break;
		}
	}
}
