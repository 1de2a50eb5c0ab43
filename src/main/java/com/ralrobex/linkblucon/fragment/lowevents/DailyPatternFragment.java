/*
 * Draws a daily glucose pattern by summarising readings from the last 7, 14, 30 or 90 days into
 * 15-step slots and plotting average, maximum and minimum lines across a single day. onCreateView
 * inflates the layout, opens the GlucoseDatabase, selects the 7-day button and calls setupChart.
 * setupChart styles the axes, limit lines and legend, then calls updateChart to load the data.
 * Each later radio change calls updateChart again. updateChart writes spanDays and rangeText, and
 * the PDF export button reads them when it renders the chart bitmap to a file and hands it to a
 * mail app through a FileProvider URI.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.Stats;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the inflated views and the database from onCreateView in fields, so updateChart can re-run
 * on every radio change without inflating the layout again.
 */
public class DailyPatternFragment extends Fragment {

    private View rootView = null;
    /**
     * Assigned in onAttach, which runs before onCreateView opens the database with it and before
     * setupChart reads preferences and strings through it.
     */
    private Context context;
    private GlucoseDatabase readingStore;
    private TextView dateView;
    /**
     * Written by each updateChart run and passed to AppUtils.exportPdf, so the PDF always
     * describes the span that was last plotted, for example 30.
     */
    private int spanDays;
    /**
     * Start and end dates formatted by AppUtils.formatDate for the PDF; it stays null until
     * updateChart first runs.
     */
    private String rangeText;
    private RadioGroup daysGroup;
    /**
     * Null until setupChart looks it up; updateChart and the export handler both assume it is set.
     */
    private LineChart chart = null;

    public DailyPatternFragment() {


    }

    /**
     * Rebuilds all chart data from the database for the checked span and replaces the chart's
     * current data. It reads daysGroup and rootView, so it can only run after onCreateView has
     * assigned them.
     */
    private void updateChart() {
        List<Entry> maxReadings = new ArrayList<>();
        List<Entry> minReadings = new ArrayList<>();
        List<Entry> avgReadings = new ArrayList<>();
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        long date2 = 0;
        long date1 = 0;
        TextView textView = rootView.findViewById(R.id.txtReadingSpan);
        // Logs the resource name of the checked button, so a radio button must be checked when
        // this runs.
        readingStore.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "DailyPattern " + getResources().getResourceName(daysGroup.getCheckedRadioButtonId()) + " Selected.", false, null);
        // Each case sets spanDays, the span label and a start time N days before now; for 14 days
        // that is now minus 1,209,600,000 ms. Any unknown id falls back to the 7-day values.
        switch (daysGroup.getCheckedRadioButtonId()) {
            case R.id.rbDays7:
                spanDays = 7;
                textView.setText(R.string.days7);
                date1 = System.currentTimeMillis();
                date2 = date1 - TimeUnit.DAYS.toMillis(7);
                break;
            case R.id.rbDays14:
                spanDays = 14;
                textView.setText(R.string.days14);
                date1 = System.currentTimeMillis();
                date2 = date1 - TimeUnit.DAYS.toMillis(14);
                break;
            case R.id.rbDays30:
                spanDays = 30;
                textView.setText(R.string.days30);
                date1 = System.currentTimeMillis();
                date2 = date1 - TimeUnit.DAYS.toMillis(30);
                break;
            case R.id.rbDays90:
                spanDays = 90;
                textView.setText(R.string.days90);
                date1 = System.currentTimeMillis();
                date2 = date1 - TimeUnit.DAYS.toMillis(90);
                break;
            default:
                spanDays = 7;
                textView.setText(R.string.days7);
                date1 = System.currentTimeMillis();
                date2 = date1 - TimeUnit.DAYS.toMillis(7);
                break;
        }

        if (date2 != 0) {
            // The on-screen label uses the yyyy-MM-dd pattern, while rangeText uses
            // AppUtils.formatDate for the exported report.
            dateView.setText(simpleDateFormat.format(date2) + " - " + simpleDateFormat.format(System.currentTimeMillis()));
            rangeText = AppUtils.formatDate(date2) + " - " + AppUtils.formatDate(System.currentTimeMillis());
        }

        // Gather statistics slot by slot over the day, in steps of 15
        ArrayList<Stats> stats = null;
        // Each point sits at its reading's time of day on today's date, so the lines run from
        // midnight to midnight whatever day the reading came from.
        Calendar today = Calendar.getInstance();
        Calendar slotTime = Calendar.getInstance();
        // This makes 160 queries, each covering [i, i+15) from the same start time. The first asks
        // for 0..14 and the last for 2385..2399 (both bounds are included).
        for (int i = 0; i < 2400; i += 15) {
            // Each call passes the slot bounds and the shared start time. A null or empty result
            // adds no points for that slot.
            stats = readingStore.getGlucoseSummary(i, i+14, date2);
            if (stats != null && !stats.isEmpty()) {
                for (int j = 0; j < stats.size(); j++) {
                    Stats stats1 = stats.get(j);
                    // Slots with a zero count are skipped, which also keeps the average below from
                    // dividing by zero; for example, a sum of 1,200 over 8 readings gives 150.
                    if (stats1.getCount() > 0) {
                        float avg = stats1.getSum() / stats1.getCount();
                        // Keeps the hour, minute and second of the slot's start time and swaps in
                        // today's date, so a slot from three days ago at 07:30 lands at today
                        // 07:30.
                        slotTime.setTimeInMillis(stats1.getStartTime());
                        slotTime.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        long x = slotTime.getTimeInMillis();
                        // All three entries share the same x and are added together, so the three
                        // lists always have equal length. Values go through toDisplayValue so they
                        // match the unit used by the left axis.
                        avgReadings.add(new Entry(x, GlucoseUnits.toDisplayValue(avg, getActivity())));
                        minReadings.add(new Entry(x, GlucoseUnits.toDisplayValue(stats1.getMinValue(), getActivity())));
                        maxReadings.add(new Entry(x, GlucoseUnits.toDisplayValue(stats1.getMaxValue(), getActivity())));
                    }
                }
            }
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<> ();

        // A set is added only when it has entries. Because the lists grow together, either all
        // three lines appear or none do.
        if (!avgReadings.isEmpty()) {
            String glucose = getResources().getString(R.string.median);
            LineDataSet avgSet = new LineDataSet(avgReadings, glucose);
            // Every set is bound to the left axis, the only axis setupChart enables.
            avgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            avgSet.setDrawIcons(false);
            avgSet.setColor(Color.BLUE);
            avgSet.setValueTextColor(R.color.colorPrimary);
            avgSet.setLineWidth(2f);
            avgSet.setDrawValues(false);
            avgSet.setDrawCircles(false);
            dataSets.add(avgSet);
        }

        if (!maxReadings.isEmpty()) {
            String glucose = getResources().getString(R.string.max);
            LineDataSet maxSet = new LineDataSet(maxReadings, glucose);
            maxSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            maxSet.setDrawIcons(false);
            maxSet.setValueTextColor(R.color.colorPrimary);
            maxSet.setLineWidth(1f);
            maxSet.setDrawValues(false);
            maxSet.setDrawCircles(false);
            maxSet.setColor(Color.BLACK);
            maxSet.setFillColor(Color.BLACK);
            dataSets.add(maxSet);
        }

        if (!minReadings.isEmpty()) {
            String glucose = getResources().getString(R.string.min);
            LineDataSet minSet = new LineDataSet(minReadings, glucose);
            minSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            minSet.setDrawIcons(false);
            minSet.setValueTextColor(R.color.colorPrimary);
            minSet.setLineWidth(1f);
            minSet.setDrawValues(false);
            minSet.setDrawCircles(false);
            minSet.setColor(Color.RED);
            minSet.setFillColor(Color.RED);
            dataSets.add(minSet);
        }

        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.BLACK);
        data.setDrawValues(false);
        data.setValueTextSize(9f);
        // setData replaces the previous span's data, and animateX replays a two-second sweep on
        // each change.
        chart.setData(data);
        chart.animateX(2000);
    }

    /**
     * Configures the chart once per view, then loads the first data through updateChart. It must
     * run after rootView and daysGroup are assigned.
     */
    private void setupChart() {
        chart = rootView.findViewById(R.id.graphLayout);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        // Dragging stays on while pinch and zoom scaling are off.
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setBackgroundColor(Color.WHITE);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        // Forces exactly six evenly spaced time labels across the day.
        xAxis.setLabelCount(6, true);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(false);
        xAxis.setCenterAxisLabels(true);
        xAxis.setAvoidFirstLastClipping(false);

        // Entry x values are epoch milliseconds stored as floats, so the formatter casts them back
        // to long before formatting the clock time.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return AppUtils.formatTimeAmPm((long)value);
            }
        });

        // Two green, unlabelled limit lines mark the user's preferred minimum and maximum glucose
        // on the left axis.
        LimitLine ll1 = new LimitLine(LinkBluConPreferences.getGlucoseMin(context), "");
        ll1.setLineWidth(1f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll1.setTextSize(6f);
        ll1.setLineColor(getResources().getColor(R.color.colorGreen));

        LimitLine ll2 = new LimitLine(LinkBluConPreferences.getGlucoseMax(context), "");
        ll2.setLineWidth(1f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll2.setTextSize(6f);
        ll2.setLineColor(getResources().getColor(R.color.colorGreen));

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.addLimitLine(ll1);
        leftAxis.addLimitLine(ll2);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawLabels(true);
        // Forcing nine labels splits the range into eight steps: 400 / 8 gives labels every 50 for
        // mg/dL, and 22.2 / 8 gives steps of 2.775.
        leftAxis.setLabelCount(9, true);

        // Axis range depends on the selected glucose unit
        if (LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MG_DL) {
            // mg/dL uses a fixed 0 to 400 range with whole-number granularity. Any other unit uses
            // 0 to 22.2 with 0.01 granularity.
            leftAxis.setAxisMinimum(0f);
            leftAxis.setAxisMaximum(400f);
            leftAxis.setGranularity(1f);
        }
        else {
            leftAxis.setAxisMinimum(0);
            leftAxis.setAxisMaximum(22.2f);
            leftAxis.setGranularity(0.01f);
        }

        leftAxis.setGranularityEnabled(true);

        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            // The unit is read once when the formatter is created, so labels follow the unit in
            // effect when this view was set up.
            private boolean fractionalUnits = LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MMOL_L;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (fractionalUnits) {
                    // Fractional units show two decimals; otherwise the value is truncated, so
                    // 150.7 shows as "150".
                    return String.format("%.2f", value);
                }
                return String.format("%d", (int)value);
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        // The no-data text is set before the first data load so it is in place if nothing can be
        // plotted.
        chart.setNoDataText((context.getString(R.string.noGlucoseReadings)));
        // Loads the initial data here, after the axes are configured, so the first draw uses the
        // final axis setup.
        updateChart();

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the context for onCreateView and later handlers.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the view, labels the span buttons, preselects 7 days, sets up the chart, and then
        // wires the radio listener and the export button.
        rootView = inflater.inflate(R.layout.fragment_daily_pattern, container, false);
        readingStore = new GlucoseDatabase(context);
        dateView = rootView.findViewById(R.id.date);
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        dateView.setText(simpleDateFormat.format(System.currentTimeMillis()));
        RadioButton radioButton;
        radioButton = rootView.findViewById(R.id.rbDays7);
        radioButton.setText(R.string.d7);
        radioButton = rootView.findViewById(R.id.rbDays14);
        radioButton.setText(R.string.d14);
        radioButton = rootView.findViewById(R.id.rbDays30);
        radioButton.setText(R.string.d30);
        radioButton = rootView.findViewById(R.id.rbDays90);
        radioButton.setText(R.string.d90);
        daysGroup = rootView.findViewById(R.id.radioGroupDays);
        // The button is checked before the listener is registered, so this does not trigger
        // updateChart; setupChart does the first load instead.
        daysGroup.check(R.id.rbDays7);
        setupChart();

        // The checked id is ignored here because updateChart reads it from daysGroup itself.
        daysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateChart();
            }
        });

        rootView.findViewById(R.id.exportPdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                readingStore.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "DailyPattern ExportPDF Clicked.", false, null);
                // The PDF is written to dailyPatternPath before the URI below is built for that
                // same file, using the spanDays and rangeText from the last updateChart.
                AppUtils.exportPdf(context, chart.getChartBitmap(), FilePaths.dailyPatternPath, getResources().getString(R.string.dailyPatternTitle), rangeText, spanDays, 0);
                // FileProvider.getUriForFile needs this authority to match a provider declared by
                // the app, or it throws.
                Uri path =  FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(FilePaths.dailyPatternPath));
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("application/pdf");
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dailyPatternTitle)+" "+ getResources().getString(R.string.report));
                email.putExtra(Intent.EXTRA_STREAM, path);
                // Grants the receiving app read access to the content URI for the PDF attachment.
                email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));
                // Prefer a Gmail client when one is installed
                ResolveInfo best = null;
                // Checks every activity that can handle the send intent. A package ending in ".gm"
                // or an activity name containing "gmail" matches, and the last match found wins.
                for (final ResolveInfo info : context.getPackageManager().queryIntentActivities(email, 0)) {
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                        best = info;
                    }
                }
                // With no match, the intent stays implicit and the system resolves the handler.
                if (best != null) {
                    email.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                }
                startActivity(email);
            }
        });

        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
        return rootView;
    }
}
