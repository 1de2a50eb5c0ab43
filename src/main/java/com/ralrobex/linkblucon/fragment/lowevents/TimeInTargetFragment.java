/*
 * Shows what share of glucose readings from the last 7, 14, 30 or 90 days fell in each of five
 * bands, from very low to very high, as a horizontal bar chart, and can export that chart as a
 * shared PDF. onCreateView checks the 7-day button and calls selectRange directly. selectRange
 * loads readings since the span start, updates the date and target texts, then calls setupChart,
 * which builds labels and chart settings and hands off to populateChartData for the bars. The
 * fields readings, chart, rangeText and selectedDays are set during selection and read later by
 * the export click handler.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LabelFormatter;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.SuffixValueFormatter;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.support.v4.content.FileProvider;

public class TimeInTargetFragment extends Fragment
{
    /**
     * Inflated layout; every view lookup goes through it, so it must be set before selectRange
     * runs.
     */
    private View rootView;
    /**
     * Stored in onAttach because onCreateView and the chart code need it for the database and
     * preferences.
     */
    private Context context;
    private TextView dateView;
    /**
     * Replaced on each span selection and sorted in place by populateChartData.
     */
    private List<Record> readings;
    /**
     * Assigned in setupChart, so it stays null until the first selectRange, and export draws
     * whatever chart the last selection produced.
     */
    private HorizontalBarChart chart;
    /**
     * lowLimit and highLimit are fixed band edges in stored units, compared directly with raw
     * reading values and converted only for labels; selectedDays is passed to the PDF report.
     */
    private int lowLimit = 58, highLimit = 257, selectedDays;
    private GlucoseDatabase database;
    /**
     * Start and end dates of the current span, written into the PDF report.
     */
    private String rangeText;

    public TimeInTargetFragment()
    {
        rootView = null;
        chart = null;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for use once the view is created.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_time_target, container, false);
        // The database is created before the first selectRange call, which logs to it and reads
        // readings from it.
        database = new GlucoseDatabase(context);

        ((RadioButton) rootView.findViewById(R.id.rbDays7)).setText(R.string.d7);
        ((RadioButton) rootView.findViewById(R.id.rbDays14)).setText(R.string.d14);
        ((RadioButton) rootView.findViewById(R.id.rbDays30)).setText(R.string.d30);
        ((RadioButton) rootView.findViewById(R.id.rbDays90)).setText(R.string.d90);

        final RadioGroup spanGroup = (RadioGroup) rootView.findViewById(R.id.radioGroupDays);
        // Checking the button before the listener is attached triggers no callback, so the initial
        // load is done by the explicit selectRange call.
        spanGroup.check(R.id.rbDays7);
        selectRange(R.id.rbDays7);
        spanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each new choice reloads readings and rebuilds the whole chart.
                selectRange(checkedId);
            }
        });

        // The steps run in order: log the click, write the PDF, turn its path into a provider URI,
        // then share it, so the file exists before another app is asked to read it.
        rootView.findViewById(R.id.exportPdf).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose",
                                    "TimeInTarget ExportPDF Clicked.", false, null);

                // Generate PDF
                AppUtils.createPdfReport(context, chart.getChartBitmap(), FilePaths.timeInTargetPath,
                        getResources().getString(R.string.timeInTargetTitle),
                        rangeText, selectedDays, 0);

                // Prepare share intent
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(FilePaths.timeInTargetPath));

                // An ACTION_SEND with a PDF stream; the read-URI flag lets the receiving app open
                // the provider URI without file access of its own.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.timeInTargetTitle) + " " + getResources().getString(R.string.report));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));

                // Prefer Gmail when it is installed
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(share, 0);
                // Stays null when no listed activity matches, and then the intent is started
                // without a fixed target.
                ResolveInfo best = null;

                for (ResolveInfo info : resInfoList)
                {
                    // A match is a package name ending in ".gm" or an activity name containing
                    // "gmail"; the loop keeps the last match.
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    {
                        best = info;
                    }
                }

                if (best != null)
                {
                    // Naming the class sends the intent straight to that activity.
                    share.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                }

                startActivity(share);
            }
        });

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Does nothing while readings is null; an empty list clears the chart instead.
     */
    private void populateChartData()
    {
        if(readings != null)
        {
            // Orders readings by ascending timestamp, comparing the values directly instead of
            // subtracting them, which could overflow a long.
            Collections.sort(readings, new Comparator<Record>()
            {
                @Override
                public int compare(Record entry1, Record entry2)
                {
                    long v1 = entry1.getTimestamp();
                    long v2 = entry2.getTimestamp();

                    return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
                }
            });

            float lowPer = 0, veryLowPer = 0, veryHighPer = 0, highPer = 0, inPer = 0;
            float veryHighSum = 0, highSum = 0, inRangeSum = 0, lowSum = 0, veryLowSum = 0;

            ArrayList<BarEntry> entries = new ArrayList<>();

            if(readings.size() > 0)
            {
                // For Graph
                float weight = readings.size() / 100.0f;

                for (int i = 0; i < readings.size(); i++)
                {

                    float val = readings.get(i).getGlucose();
                    // Both targets are read from preferences on every pass and converted to stored
                    // units so they can be compared with raw readings and the fixed limits.
                    float targetLow = GlucoseUnits.toStoredValue(context, LinkBluConPreferences.getGlucoseMin(context));
                    float targetHigh = GlucoseUnits.toStoredValue(context, LinkBluConPreferences.getGlucoseMax(context));

                    // Edges go to the inner band: a value equal to highLimit counts as high, one
                    // equal to a target bound counts as in range, and one equal to lowLimit counts
                    // as low.
                    if (val > highLimit)
                    {
                        veryHighSum += weight;
                    }
                    else if (val > targetHigh && val <= highLimit)
                    {
                        highSum += weight;
                    }
                    else if (val >= targetLow && val <= targetHigh)
                    {
                        inRangeSum += weight;
                    }
                    else if (val >= lowLimit && val < targetLow)
                    {
                        lowSum += weight;
                    }
                    else if (val < lowLimit)
                    {
                        veryLowSum += weight;
                    }
                }

                // For example, 200 readings with 50 in range give weight 2 and inRangeSum 100, then
                // 100*100/200 = 50 and 50*100/200 = 25, the in-range share in percent. Size is
                // never zero here, so toPercent cannot divide by zero.
                veryHighPer = toPercent(toPercent(veryHighSum, readings.size()), readings.size());
                highPer = toPercent(toPercent(highSum, readings.size()), readings.size());
                inPer = toPercent(toPercent(inRangeSum, readings.size()), readings.size());
                lowPer = toPercent(toPercent(lowSum, readings.size()), readings.size());
                veryLowPer = toPercent(toPercent(veryLowSum, readings.size()), readings.size());

                // The x positions 0 to 4 match the label order in setupChart, with very low at 0
                // and very high at 4; rounding to whole percents means the bars may not total
                // exactly 100.
                entries.add(new BarEntry(4, Math.round(veryHighPer)));
                entries.add(new BarEntry(3, Math.round(highPer)));
                entries.add(new BarEntry(2, Math.round(inPer)));
                entries.add(new BarEntry(1, Math.round(lowPer)));
                entries.add(new BarEntry(0, Math.round(veryLowPer)));

                // The label stays empty because the legend is turned off in setupChart.
                BarDataSet dataSet = new BarDataSet(entries, "");

                dataSet.setDrawValues(true);
                dataSet.setValueTextColor(getResources().getColor(R.color.black));
                dataSet.setValueTextSize(12f);
                // Colors go by entry order, so the first color falls on very high at x 4 and the
                // last on very low at x 0.
                dataSet.setColors(getResources().getColor(R.color.orangeBar), getResources().getColor(R.color.yellowBar), getResources().getColor(R.color.greenBar), getResources().getColor(R.color.lightOrangeBar),
                        getResources().getColor(R.color.RedBar));

                ArrayList<IBarDataSet> d = new ArrayList<>();
                d.add(dataSet);

                BarData barData = new BarData(d);

                barData.setDrawValues(true);
                barData.setValueFormatter(new SuffixValueFormatter("%"));
                barData.setValueTextSize(11);
                // Bars are spaced one unit apart on x, so a width of 0.9 leaves a small gap
                // between them.
                barData.setBarWidth(0.9f);
                barData.setValueTextColor(getResources().getColor(R.color.black));

                chart.setData(barData);
                chart.animateY(2500);
            }
            else
            {
                // A span without readings shows the no-data text, not the previous span's bars.
                chart.clear();
            }
        }
    }

    /**
     * Runs on every span change, so labels pick up the current target preferences and unit each
     * time.
     */
    private void setupChart()
    {
        // These preference values are formatted as they are, while lowLimit and highLimit are
        // first converted with toDisplayValue.
        float limitLow = LinkBluConPreferences.getGlucoseMin(context);
        float limitHigh = LinkBluConPreferences.getGlucoseMax(context);

        ArrayList<String> xVals = new ArrayList<>();
        // Label index matches the BarEntry x value, from the lowest band at 0 to the highest at 4.
        xVals.add("< " + GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(lowLimit, context)));
        xVals.add(GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(lowLimit, context)) + " - " + GlucoseUnits.formatValue(context, limitLow));
        xVals.add(GlucoseUnits.formatValue(context, limitLow) + " - " + GlucoseUnits.formatValue(context, limitHigh));
        xVals.add(GlucoseUnits.formatValue(context, limitHigh) + " - " + GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(highLimit, context)));
        xVals.add("> " + GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(highLimit, context)));

        chart = (HorizontalBarChart) rootView.findViewById(R.id.graphLayout);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.getDescription().setEnabled(false);
        // The limit of 10 is above the five bars, so value labels are always drawn.
        chart.setMaxVisibleValueCount(10);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setFitBars(true);
        chart.setDrawGridBackground(false);

        XAxis xl = chart.getXAxis();
        xl.setDrawLabels(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setValueFormatter(new LabelFormatter(xVals));
        // A granularity of 1 gives one label per integer x, one per band.
        xl.setGranularity(1f);

        YAxis left = chart.getAxisLeft();
        left.setEnabled(false);

        YAxis right = chart.getAxisRight();
        right.setEnabled(false);

        // This text is shown when populateChartData clears the chart for an empty span.
        chart.setNoDataText(getString(R.string.noGlucoseReadings));

        if(readings != null)
        {
            populateChartData();
        }

        Legend l = chart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Expects one of the four day buttons; any other id leaves sta at 0 and keeps the previous
     * readings.
     */
    private void selectRange(int id)
    {
        long sta = 0;
        dateView = (TextView) rootView.findViewById(R.id.date);
        // Used only for the on-screen date line; the PDF range text uses AppUtils.formatDate.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        TextView readingSpanView = (TextView) rootView.findViewById(R.id.txtReadingSpan);
        TextView targetRangeView = (TextView) rootView.findViewById(R.id.txtTargetRange);

        database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose",
                "TimeInTarget " + getResources().getResourceName(id) + " Selected.", false, null);

        switch(id)
        {
            case R.id.rbDays7:
                selectedDays = 7;
                readingSpanView.setText(R.string.days7);
                // The start is the current time minus whole days in milliseconds; for example, 7
                // days is 604800000 ms.
                sta = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
                readings = database.getReadingsSince(sta);
                break;

            case R.id.rbDays14:
                selectedDays = 14;
                readingSpanView.setText(R.string.days14);
                sta = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14);
                readings = database.getReadingsSince(sta);
                break;

            case R.id.rbDays30:
                selectedDays = 30;
                readingSpanView.setText(R.string.days30);
                sta = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                readings = database.getReadingsSince(sta);
                break;

            case R.id.rbDays90:
                selectedDays = 90;
                readingSpanView.setText(R.string.days90);
                sta = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
                readings = database.getReadingsSince(sta);
                break;
        }

        // The end date reads the clock again, so it may differ slightly from the time used for the
        // start.
        dateView.setText(f.format(sta) + " - " + f.format(System.currentTimeMillis()));
        targetRangeView.setText(getString(R.string.targetRange) + LinkBluConPreferences.getGlucoseRange(context)
                + " " + LinkBluConPreferences.getGlucoseUnit(context));

        rangeText = AppUtils.formatDate(sta) + " - "
                + AppUtils.formatDate(System.currentTimeMillis());

        // Called last, so the chart is built from the readings just loaded.
        setupChart();
    }

    /**
     * Returns value times 100 divided by size; callers pass only a size above zero, so it never
     * divides by zero.
     */
    private float toPercent(float value, int size)
    {
        return (value * 100.0f)/size;
    }
}
