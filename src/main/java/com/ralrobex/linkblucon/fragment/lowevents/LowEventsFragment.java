/*
 * Counts how many stored glucose readings in a chosen recent span fell below the user's minimum,
 * splits them into nine time-of-day bars, and can share that chart as a PDF. onCreateView builds
 * the view, then showRange loads readings from the start of a 7, 14, 30 or 90 day span, and
 * setupChart configures the bar chart and calls updateChart to count and plot the lows. The fields
 * events, daysSpan, rangeLabel and totalEvents are written along that path and read again by the
 * export click handler. onAttach must store the context before onCreateView, since the database,
 * preferences and logging all use it.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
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

public class LowEventsFragment extends Fragment {

    /**
     * Set in onAttach; used for the database, preferences, logging and the share intent, so it
     * must be non-null before onCreateView runs.
     */
    private Context context;
    /**
     * Inflated layout kept so showRange and setupChart can look up views after onCreateView
     * returns.
     */
    private View rootView = null;
    private TextView dateText;
    private GlucoseDatabase repository;
    private TextView totalText;
    /**
     * Looked up again on every setupChart call; updateChart and the export handler assume it is
     * already set.
     */
    private BarChart chart = null;
    /**
     * Sum of the nine bars from the last updateChart, or 0 when the span has no readings; passed
     * to the PDF export.
     */
    private int totalEvents;
    /**
     * All readings since the span start as returned by the database, not only lows; updateChart
     * sorts this list in place and filters it against the minimum.
     */
    private List<Record> events;
    /**
     * Length in days of the selected span (7, 14, 30 or 90), passed to the PDF.
     */
    private int daysSpan;
    /**
     * Span start and end dates formatted by AppUtils.formatDate, used as the PDF's range text.
     */
    private String rangeLabel;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Rebuilds the chart data from events: each reading below the minimum adds one to one of nine
     * counters chosen by its time value, and the counters become bars at x positions 1 to 9.
     * Requires chart and totalText to be set, and does nothing when events is null.
     */
    private void updateChart() {
        if (this.events != null ) {

            // Sorts by timestamp ascending; comparing the longs rather than subtracting them
            // avoids overflow when casting a difference to int.
            Collections.sort(this.events, new Comparator<Record>() {
                @Override
                public int compare(Record lhs, Record rhs) {
                    long first = lhs.getTimestamp();
                    long second = rhs.getTimestamp();
                    return first < second ? -1 : (first == second ? 0 : 1);
                }
            });
            ArrayList<BarEntry> values = new ArrayList<>();
            // With an empty list the chart shows its no-data text and the total is 0.
            if (events.size() > 0) {
                // One counter per bar, matching the nine axis labels set in setupChart.
                int first = 0, second = 0, third = 0, fourth = 0, fifth = 0, sixth = 0, seventh = 0, eight = 0, nine = 0;
                for (int i = 0; i < events.size(); i++) {
                    Record r = events.get(i);
                    float reading = r.getRate();
                    // The display-unit minimum is converted to stored mg/dL so it compares
                    // in the same units as getRate.
                    final float min = GlucoseUnits.toStoredValue(context, LinkBluConPreferences.getGlucoseMin(context));
                    // The time value is bucketed in steps of 300; for example 745 falls in [600,
                    // 900) and counts toward the third bar. Exactly 2400 goes to the ninth bar,
                    // and any value below 0 or above 2400 is counted in no bar.
                    int time = AppUtils.toTimeInt(r.getTimestamp());
                    // Only readings strictly below the minimum count; a reading equal to it is not
                    // a low.
                    if (reading < min) {
                        if (time >= 0 && time < 300) {
                            first++;
                        } else if (time >= 300 && time < 600) {
                            second++;
                        } else if (time >= 600 && time < 900) {
                            third++;
                        } else if (time >= 900 && time < 1200) {
                            fourth++;
                        } else if (time >= 1200 && time < 1500) {
                            fifth++;
                        } else if (time >= 1500 && time < 1800) {
                            sixth++;
                        } else if (time >= 1800 && time < 2100) {
                            seventh++;
                        } else if (time >= 2100 && time < 2400) {
                            eight++;
                        } else if (time == 2400) {
                            nine++;
                        }
                    }
                }
                // X positions 1 to 9 are the values the axis formatter maps to the nine labels
                // from setupChart.
                values.add(new BarEntry(1, first));
                values.add(new BarEntry(2, second));
                values.add(new BarEntry(3, third));
                values.add(new BarEntry(4, fourth));
                values.add(new BarEntry(5, fifth));
                values.add(new BarEntry(6, sixth));
                values.add(new BarEntry(7, seventh));
                values.add(new BarEntry(8, eight));
                values.add(new BarEntry(9, nine));
                BarDataSet set;
                // The label is empty because the legend is turned off in setupChart.
                set = new BarDataSet(values, "");
                set.setDrawValues(true);
                set.setValueTextColor(getResources().getColor(R.color.black));
                set.setValueTextSize(12f);
                set.setColors(new int[]{
                        Color.RED,
                });
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);
                BarData data = new BarData(dataSets);
                data.setDrawValues(true);
                data.setValueFormatter(new SuffixValueFormatter(""));
                data.setValueTextSize(11f);
                data.setBarWidth(0.9f);
                data.setValueTextColor(getResources().getColor(R.color.black));
                chart.setData(data);
                // Each reload replays a 2000 ms vertical animation.
                chart.animateY(2000);
                // Stored so the export handler can put the same total in the PDF.
                totalEvents = first + second + third + fourth + fifth + sixth + seventh + eight + nine;
                totalText.setText(getString(R.string.totalEvents) + totalEvents);
            } else {
                chart.clear();
                // Reset so an export after an empty span reports 0 rather than the previous span's
                // total.
                totalEvents = 0;
                totalText.setText(getString(R.string.totalEvents) + totalEvents);
            }
        }
    }

    /**
     * Configures the chart on each range change: fixed scale, no zoom, no y axes or legend, and an
     * x axis whose nine centered labels come from LabelFormatter. It then plots the current
     * events.
     */
    private void setupChart() {
        // Nine labels, in the order of the bars at x 1 to 9.
        ArrayList<String> yLabels = new ArrayList<>();
        yLabels.add("00:00");
        yLabels.add("03:00");
        yLabels.add("06:00");
        yLabels.add("09:00");
        yLabels.add("12:00");
        yLabels.add("15:00");
        yLabels.add("18:00");
        yLabels.add("21:00");
        yLabels.add("24:00");
        chart = (BarChart) rootView.findViewById(R.id.graphLayout);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.getDescription().setEnabled(false);
        chart.setMaxVisibleValueCount(60); // max value count for values to be drawn
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setFitBars(true);
        chart.setDrawGridBackground(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setValueFormatter(new LabelFormatter(yLabels));
        // Forcing exactly nine labels with granularity 1 keeps one label per bar.
        xAxis.setLabelCount(9, true);
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        if (this.events != null) {
            updateChart();
        }
        chart.getLegend().setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must be inflated and rootView, repository and totalText set before showRange,
        // because showRange and updateChart read them.
        View view = inflater.inflate(R.layout.fragment_low_events, container, false);
        rootView = view;
        repository = new GlucoseDatabase(context);
        totalText = (TextView) view.findViewById(R.id.txtEventRange);

        ((RadioButton) view.findViewById(R.id.rbDays7)).setText(R.string.d7);
        ((RadioButton) view.findViewById(R.id.rbDays14)).setText(R.string.d14);
        ((RadioButton) view.findViewById(R.id.rbDays30)).setText(R.string.d30);
        ((RadioButton) view.findViewById(R.id.rbDays90)).setText(R.string.d90);
        RadioGroup rgRange = (RadioGroup) view.findViewById(R.id.radioGroupDays);
        // The default 7-day span is checked and loaded before the listener is attached, so this
        // initial check does not trigger a second load.
        rgRange.check(R.id.rbDays7);

        showRange(R.id.rbDays7);

        rgRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showRange(checkedId);
            }
        });

        View exportPdf = view.findViewById(R.id.exportPdf);
        // Export writes the current chart to a PDF, then sends it with ACTION_SEND, preferring a
        // Gmail activity when one resolves.
        exportPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repository.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "LowGlucoseEvent ExportPDF Clicked.", false, null);
                // Uses the chart's current bitmap and the fields set by showRange and updateChart,
                // so the PDF reflects the selected span.
                AppUtils.exportPdf(context, chart.getChartBitmap(), FilePaths.lowGlucoseEventPath, getResources().getString(R.string.lowGlucoseEventsTitle), rangeLabel, daysSpan, totalEvents);
                // FileProvider returns a URI only when this authority matches a provider declared
                // in the app manifest and the file lies in its configured paths; otherwise it
                // throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(FilePaths.lowGlucoseEventPath));
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("application/pdf");
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.lowGlucoseEventsTitle) + " " + getResources().getString(R.string.report));
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without needing storage permission
                // of its own.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));
                final PackageManager pm = context.getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
                ResolveInfo best = null;
                // The last match whose package ends in .gm or whose activity name contains gmail
                // wins; with no match the intent is left for the system to resolve.
                for (final ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                if (best != null)
                    i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                startActivity(i);
            }
        });

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Loads readings for the span of the selected radio button id, updates the span and date
     * texts, records the range label, then rebuilds the chart. For example rbDays7 sets sdate to
     * the current time minus 604,800,000 ms.
     */
    private void showRange(final int id) {
        long sdate = 0;
        dateText = (TextView) rootView.findViewById(R.id.date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        TextView span = (TextView) rootView.findViewById(R.id.txtReadingSpan);
        // getResourceName turns the id into its full resource name for the verbose log entry.
        repository.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "LowGlucoseEvent " + getResources().getResourceName(id) + " Selected.", false, null);
        // Only the four known ids load readings; any other id leaves events and daysSpan unchanged
        // and sdate at 0.
        switch (id) {
            case R.id.rbDays7:
                daysSpan = 7;
                span.setText(R.string.days7);
                sdate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
                events = repository.getReadingsSince(sdate);
                break;
            case R.id.rbDays14:
                daysSpan = 14;
                span.setText(R.string.days14);
                sdate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14);
                events = repository.getReadingsSince(sdate);
                break;
            case R.id.rbDays30:
                daysSpan = 30;
                span.setText(R.string.days30);
                sdate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                events = repository.getReadingsSince(sdate);
                break;
            case R.id.rbDays90:
                daysSpan = 90;
                span.setText(R.string.days90);
                sdate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
                events = repository.getReadingsSince(sdate);
                break;
        }
        // dateText shows yyyy-MM-dd in the default locale, while rangeLabel uses
        // AppUtils.formatDate for the PDF.
        dateText.setText(dateFormat.format(sdate) + " - " + dateFormat.format(System.currentTimeMillis()));
        rangeLabel = AppUtils.formatDate(sdate) + " - " + AppUtils.formatDate(System.currentTimeMillis());
        // setupChart looks up the chart view again and calls updateChart, so each selection
        // replaces the plotted data.
        setupChart();
    }

}
