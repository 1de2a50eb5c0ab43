/*
 * Builds the home screen: the newest glucose value, a time chart of every stored reading, a sensor
 * status banner, and a single finger-prick calibration dialog. onAttach keeps the Context.
 * onCreateView inflates the layout, opens the database and may prompt for calibration, then builds
 * the chart (which does a first display pass) and after that the time tabs. While the fragment is
 * resumed, a local BroadcastReceiver turns service intents into redraws, dialogs or action bar
 * updates. For Libre 2 sensors a background thread posts a status refresh to the UI thread once a
 * minute until onDestroyView interrupts it. The views are held in fields that onCreateView sets,
 * and every method reads them along with the static database.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Reading;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.dialog.SensorActivationDialog;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.GlucoseMarkerView;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.service.BluConService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Home screen showing the latest glucose reading, the glucose graph and the sensor status.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this class. Each onCreateView replaces it with
     * a new GlucoseDatabase, and onDestroy closes whichever one it holds at that time.
     */
    private static GlucoseDatabase database;
    /**
     * The inflated layout, set in onCreateView. updateGlucoseDisplay, resetChartRange and
     * updateSensorStatus find their views through it, so none of them may run before onCreateView.
     */
    private View rootView = null;
    /**
     * Assigned in setupChart. resetChartRange, the tab listener and updateGlucoseDisplay draw on
     * it, so setupChart has to run before any of them.
     */
    public LineChart glucoseChart = null;
    /**
     * Set in onAttach. Preference reads, alerts, the database and the broadcast manager all go
     * through this Context.
     */
    private Context context;
    private boolean libre14NotAvailable;
    /**
     * Status banner at the top of the screen. It is assigned in onCreateView after setupChart, and
     * updateSensorStatus writes its text and colours.
     */
    TextView sensorStatusView;
    /** The Libre 2 status thread of the current view; onDestroyView stops it. */
    private Thread libre2SensorCheck;

    /**
     * Broadcast receiver for BluCon service intents
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Each action is tested in its own if block, not an else-if chain, and matching ignores
        // case. The receiver is registered only between onResume and onPause, so getActivity()
        // refers to the hosting activity whenever this runs.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connection established
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // Disconnected
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // Reading available
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_READING_AVAILABLE")) {
                // A new reading means the chart, the main value and the banner are all rebuilt
                // from the database.
                updateGlucoseDisplay();
            }

            // Reading not available for Libre 14 Days sensor
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_READING_NOT_AVAILABLE_LIBRE14")) {
                // Prompts for a finger-prick value right away and records the event in the flag.
                showCalibrationDialog();
                libre14NotAvailable = true;
            }

            // Update speech icon in action bar
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON")) {
                // The cast assumes the host is MainActivity, which owns the speech icon in the
                // action bar.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.updateSpeechIcon();
            }

            // Error occurred during connect or protocol
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLE_ERROR")) {
                String type = intent.getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA");
                // Stays -1 when the extra matches none of the four constants, and the second
                // switch then does nothing with it.
                int errorType = -1;

                // Set connection error type
                switch (type) {
                    case "com.ralrobex.linkblucon.ERROR_CONNECT":
                        errorType = 0;
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND":
                        errorType = 1;
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLE_DISABLED":
                        errorType = 2;
                        break;
                    case "com.ralrobex.linkblucon.ERROR_PROTOCOL":
                        errorType = 3;
                        break;
                }

                // Only protocol errors are reported, and only while not connected
                switch (errorType) {
                    case 3:
                        if (BluConService.getConnectionState() != BluConService.ConnectionState.STATE_CONNECTED) {
                            // The code extra defaults to 0, and showErrorDialog shows nothing for
                            // 0. An error broadcast with no code therefore produces no alert.
                            showErrorDialog(intent.getIntExtra("com.ralrobex.linkblucon.EXTRA_CODE", 0));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Looks up the message text for a non-zero code through ServiceUtils and shows it under the
     * generic error title. A code of 0 is ignored.
     */
    private void showErrorDialog(final int errorCode) {
        if (errorCode != 0) {
            String errorString = ServiceUtils.getErrorMessage(context, errorCode);
            AppUtils.showAlert(context, getString(com.ralrobex.linkblucon.R.string.errorOccurred), errorString);
        }
    }

    /**
     * Update main glucose display
     */
    private void updateGlucoseDisplay() {

        // Loads every stored record, not just those in the visible window. The x-axis range set
        // later decides which of them are on screen.
        List<Record> readings = database.getAllReadings();
        try {
            // Show glucose measurement units on top of readout
            View glucoseDisplay = this.rootView.findViewById(com.ralrobex.linkblucon.R.id.glucoseDisplayLayout);
            TextView textViewGlucoseMeasureMain = (TextView) glucoseDisplay.findViewById(com.ralrobex.linkblucon.R.id.textViewGlucoseMeasureMain);
            textViewGlucoseMeasureMain.setText(LinkBluConPreferences.getGlucoseUnit(getActivity()));

            // Sort oldest to newest
            Collections.sort(readings, new Comparator<Record>() {
                // Comparing explicitly and returning -1, 0 or 1 avoids casting a long difference
                // of timestamps to int, which could overflow. The ascending order makes the line
                // join points in time order.
                @Override
                public int compare(Record lhs, Record rhs) {
                    long lDate = lhs.getTimestamp();
                    long rDate = rhs.getTimestamp();

                    if (lDate < rDate) {
                        return -1;
                    } else if (lDate == rDate) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            // With no readings, nothing below runs. The chart keeps its no-data text and the main
            // value and banner keep whatever they showed before.
            if (readings.size() > 0) {
                // One colour per reading, filled at the same index as the entry for that reading,
                // so circle i belongs to point i.
                int circleColors[] = new int[readings.size()];
                List<Entry> values = new ArrayList<>();

                for (int i = 0; i < readings.size(); i++) {
                    Record reading = readings.get(i);
                    // Converted to the unit the user chose. Both the clamping and the colour
                    // choice below use this converted value.
                    float rate = GlucoseUnits.toDisplayValue(reading.getRate(), getActivity());

                    // Points outside the plot range are drawn on its edge while keeping their own
                    // time. For example, 450 in mg/dL is plotted at 400, and 1.8 in mmol/L at 2.2.
                    // The colour below is still picked from the unclamped rate.
                    if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                        if (rate <= 2.2) {
                            values.add(new Entry(reading.getTimestamp(), 2.2f));
                        } else if (rate >= 22.2) {
                            values.add(new Entry(reading.getTimestamp(), 22.2f));
                        } else {
                            values.add(new Entry(reading.getTimestamp(), rate));
                        }
                    } else {
                        if (rate <= 40) {
                            values.add(new Entry(reading.getTimestamp(), 40f));
                        } else if (rate >= 400) {
                            values.add(new Entry(reading.getTimestamp(), 400f));
                        } else {
                            values.add(new Entry(reading.getTimestamp(), rate));
                        }
                    }

                    // A record whose label is "true" is drawn in magenta, which is the label the
                    // calibration dialog gives the records it inserts. All other records are
                    // coloured red, orange or blue by the low and high thresholds. If the unit
                    // string matches neither known unit, the colour stays 0.
                    String calibration = readings.get(i).getLabel();
                    if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL)) {
                        if (calibration != null && calibration.equalsIgnoreCase("true")) {
                            circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.magenta);
                        } else {
                            if (rate <= 70) {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed);
                            } else if (rate >= 170) {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.lightOrangeBar);
                            } else {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.colorBlue);
                            }
                        }
                    } else if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                        if (calibration != null && calibration.equalsIgnoreCase("true")) {
                            circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.magenta);
                        } else {
                            // These bounds equal 70 and 170 times 0.0554994394556615, the factor
                            // used further down for the mmol main value. The mmol colour bands
                            // therefore break at the same points as the mg/dL ones.
                            if (rate <= 3.884960761896305) {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed);
                            } else if (rate >= 9.434904707462454) {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.lightOrangeBar);
                            } else {
                                circleColors[i] = getResources().getColor(com.ralrobex.linkblucon.R.color.colorBlue);
                            }
                        }
                    }
                }

                // One line in the primary colour, with per-point circle colours and no value
                // labels. The data set is given a null label, which does not show because the
                // legend is disabled in setupChart.
                int color = ContextCompat.getColor(getActivity(), com.ralrobex.linkblucon.R.color.colorPrimary);
                LineDataSet lineDataSet = new LineDataSet(values, null);
                lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineDataSet.setColor(color);
                lineDataSet.setValueTextColor(color);
                lineDataSet.setLineWidth(1.5f);
                lineDataSet.setDrawCircles(true);
                lineDataSet.setCircleColors(circleColors);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircleHole(true);

                LineData lineData = new LineData(lineDataSet);
                lineData.setValueTextColor(color);
                lineData.setValueTextSize(9f);
                // New data replaces the old set entirely. resetChartRange then puts the x window
                // back to the last 3 hours every time the display updates.
                glucoseChart.setData(lineData);
                resetChartRange();

                // The headline value comes from the newest reading or the newest calibration,
                // whichever is later. The full list above is not used for it.
                Record lastReading = database.getLatestReading();
                String timeStamp = AppUtils.formatTime(lastReading.getTimestamp());
                String trend = lastReading.getTrend();
                ImageButton calibration = (ImageButton) glucoseDisplay.findViewById(com.ralrobex.linkblucon.R.id.singleCalibration);
                calibration.setImageResource(com.ralrobex.linkblucon.R.mipmap.single_calibration);
                TextView glucoseView = (TextView) glucoseDisplay.findViewById(com.ralrobex.linkblucon.R.id.textViewGlucoseMain);
                float currentGlucose;
                Reading newCalibration = database.getLatestCalibration();
                // A strictly later reading wins. When the timestamps are equal the calibration
                // level is shown. Example: reading at 10:05 and calibration at 10:00 gives the
                // rounded reading rate.
                if (lastReading.getTimestamp() > newCalibration.getTimestamp())
                    currentGlucose = Math.round(lastReading.getRate());
                else
                    currentGlucose = newCalibration.getLevel();

                // While muted, the value is always magenta whatever its level. The calibration
                // done handler sets isMuted to true. Otherwise the thresholds 70 and 170 are
                // applied to currentGlucose before any unit conversion.
                if (LinkBluConApplication.isMuted) {
                    glucoseView.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.magenta));
                } else {
                    if (currentGlucose <= 70)
                        glucoseView.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
                    else if (currentGlucose >= 170)
                        glucoseView.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.lightOrangeBar));
                    else
                        glucoseView.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.whitegrey));
                }
                // HI and LO replace the number at the ends of the range. In mg/dL, 400 or more
                // shows HI and 40 or less shows LO.
                if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL)) {
                    if (currentGlucose >= 400) {
                        glucoseView.setText(getString(com.ralrobex.linkblucon.R.string.HI));
                    } else if (currentGlucose <= 40) {
                        glucoseView.setText(getString(com.ralrobex.linkblucon.R.string.LO));
                    } else {
                        currentGlucose = currentGlucose < 0 ? 0 : currentGlucose;
                        glucoseView.setText(GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(currentGlucose, getActivity())));
                    }
                } else if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                    // The two bounds are 400 and 40 times this factor (400 × 0.0554994394556615 =
                    // 22.1997757822646), so HI and LO switch at the same stored values in both
                    // units.
                    double mmolGlucose = currentGlucose * 0.0554994394556615;
                    if (mmolGlucose >= 22.1997757822646) {
                        glucoseView.setText(getString(com.ralrobex.linkblucon.R.string.HI));
                    } else if (mmolGlucose <= 2.21997757822646) {
                        glucoseView.setText(getString(com.ralrobex.linkblucon.R.string.LO));
                    } else {
                        currentGlucose = currentGlucose < 0 ? 0 : currentGlucose;
                        glucoseView.setText(GlucoseUnits.formatValue(context, GlucoseUnits.toDisplayValue(currentGlucose, getActivity())));
                    }
                }


                ImageView imageViewGlucoseTrend = (ImageView) this.rootView.findViewById(com.ralrobex.linkblucon.R.id.imageViewGlucoseTrend);
                imageViewGlucoseTrend.setImageResource(AppUtils.getArrowIconRes(getActivity()));

                TextView textViewBluConConnected = (TextView) this.rootView.findViewById(com.ralrobex.linkblucon.R.id.textViewBluConStatus);

                // If BluCon is connected, sensor is available, update status
                if (LinkBluConPreferences.isBluconConnectionState(context)) {
                    // An empty trend string leaves the banner as it was.
                    if (!trend.isEmpty()) {
                        // For Libre 2 the banner shows time left since activation, computed by
                        // updateSensorStatus. The trend text is used only for other sensor types.
                        if (LinkBluConPreferences.getSensorType(context).equals("Libre 2")) {
                            updateSensorStatus();
                        } else {
                            // A trend text containing "ENDS", in any case, gives a green banner.
                            // Any other non-empty trend gives a red one. Both show the text as
                            // AppUtils.getSensorStatusText formats it.
                            if (trend.toUpperCase().contains("ENDS")) {
                                textViewBluConConnected.setText(AppUtils.getSensorStatusText(trend, context));
                                textViewBluConConnected.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.black));
                                textViewBluConConnected.setBackgroundColor(this.rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorGreen));
                            } else {
                                textViewBluConConnected.setText(AppUtils.getSensorStatusText(trend, context));
                                textViewBluConConnected.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.white));
                                textViewBluConConnected.setBackgroundColor(this.rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
                            }
                        }
                    }
                } else {
                    // When disconnected, the banner shows the disconnected text, and the
                    // calibration icon is set to the same image as in the connected path.
                    textViewBluConConnected.setText(com.ralrobex.linkblucon.R.string.strBluConDisconnected);
                    textViewBluConConnected.setTextColor(getResources().getColor(com.ralrobex.linkblucon.R.color.white));
                    textViewBluConConnected.setBackgroundColor(this.rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
                    calibration.setImageResource(com.ralrobex.linkblucon.R.mipmap.single_calibration);
                }

                // Shows the formatted time of the newest reading, taken from lastReading above.
                TextView textViewLastUpdatedTime = (TextView) this.rootView.findViewById(com.ralrobex.linkblucon.R.id.textViewLastUpdatedTime);
                textViewLastUpdatedTime.setText(timeStamp);

            }

        } catch (Exception e) {
            // Any failure during the update is written to the database event log with the current
            // date and clock time. Views already changed before the failure keep their new state.
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Reset graph range to 3 hours
     */
    private void resetChartRange() {
        // In UTC there are no daylight-saving shifts, so subtracting 3 hours always moves back
        // exactly 3 × 3,600,000 ms. getTimeInMillis is epoch time whatever the zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.HOUR, -3);
        glucoseChart.getXAxis().setAxisMinimum(calendar.getTimeInMillis());
        // The right edge is 5 minutes past now, so the newest point is not drawn on the border.
        glucoseChart.getXAxis().setAxisMaximum(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        glucoseChart.getXAxis().calculate(calendar.getTimeInMillis(), System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis(5));
        // Replays the draw animation over 2 seconds each time the range is reset.
        glucoseChart.animateX(2000);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(com.ralrobex.linkblucon.R.id.hrsTabLayout);
        // getTabAt gives null while the layout has no tabs. That happens on the first pass,
        // because setupChart calls updateGlucoseDisplay before setupTimeTabs adds the tabs.
        // Selecting tab 0 keeps the tab strip in line with the 3-hour window set above.
        TabLayout.Tab selectedTab = tabLayout.getTabAt(0);
        if (selectedTab != null)
            selectedTab.select();

    }

    /**
     * Set up glucose display chart
     */
    private void setupChart() {
        // Get chart reference
        glucoseChart = (LineChart) rootView.findViewById(com.ralrobex.linkblucon.R.id.graphLayout);

        // Set up glucose graph
        glucoseChart.getDescription().setEnabled(false);
        glucoseChart.setTouchEnabled(true);
        glucoseChart.setDragDecelerationFrictionCoef(0.9f);
        glucoseChart.setDragEnabled(true);
        // Dragging pans the chart, but pinch and double-tap scaling are off. The visible time span
        // is set only by resetChartRange and the tabs.
        glucoseChart.setScaleEnabled(false);
        glucoseChart.setDrawGridBackground(false);
        glucoseChart.setHighlightPerDragEnabled(true);
        glucoseChart.setBackgroundColor(Color.WHITE);

        // Set up x axis
        XAxis xAxis = glucoseChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularityEnabled(false);
        xAxis.setAvoidFirstLastClipping(true);
        // Exactly three x labels, spread evenly across the window, whatever its width.
        xAxis.setLabelCount(3, true);
        xAxis.setGranularity(DateUtils.MINUTE_IN_MILLIS); // 1 minute intervals
        // Chart x values are epoch milliseconds, so each label converts the float back to a long
        // timestamp for formatting.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return AppUtils.formatSmartDate((long) value);
            }
        });

        // Set up y axis
        YAxis yAxis = glucoseChart.getAxisLeft();
        yAxis.setEnabled(true);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setTextColor(ContextCompat.getColor(getActivity(), com.ralrobex.linkblucon.R.color.colorPrimary));
        yAxis.setDrawGridLines(true);
        yAxis.setDrawLabels(true);

        // The fixed y range follows the unit: 0 to 400 with whole-number steps for mg/dL, or 0 to
        // 22.2 with 0.01 steps otherwise. These bounds match the clamping in updateGlucoseDisplay,
        // so clamped points sit on the top or bottom edge.
        if (LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MG_DL) {
            yAxis.setAxisMinimum(0);
            yAxis.setAxisMaximum(400);
            yAxis.setGranularity(1);
        } else {
            yAxis.setAxisMinimum(0);
            yAxis.setAxisMaximum(22.2f);
            yAxis.setGranularity(.01f);
        }
        yAxis.setGranularityEnabled(true);
        yAxis.setValueFormatter(new IAxisValueFormatter() {
            // The unit is read once, when the formatter is created. A unit change takes effect
            // only after setupChart runs again in a new onCreateView.
            private boolean isMmol = LinkBluConPreferences.getGlucoseUnit(getActivity()) == GlucoseUnits.MMOL_L;

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (isMmol)
                    return String.format("%.2f", value);
                else
                    return String.format("%d", (int) value);
            }
        });
        // Lets the chart refit the y axis to the values in view while the user pans.
        glucoseChart.setAutoScaleMinMaxEnabled(true);

        // Hide right axis
        glucoseChart.getAxisRight().setEnabled(false);

        // Set up no data text
        glucoseChart.setNoDataText(getString(com.ralrobex.linkblucon.R.string.noGlucoseReadings));

        // Update display
        updateGlucoseDisplay();

        // Legend options
        Legend legend = glucoseChart.getLegend();
        legend.setEnabled(false);

        // Set up marker
        glucoseChart.setDrawMarkers(true);
        // Tapping or dragging over a point shows the popup marker layout for that entry.
        GlucoseMarkerView markerView = new GlucoseMarkerView(getActivity(), com.ralrobex.linkblucon.R.layout.home_graph_popup_marker);
        glucoseChart.setMarker(markerView);
    }

    /**
     * Set up time tabs
     */
    private void setupTimeTabs() {
        // Adds five tabs at fixed positions, with labels that must match the cases in the
        // listener's switch exactly. The listener sets the x window to now minus that many hours,
        // up to now plus 5 minutes.
        TabLayout hrsTabLayout = (TabLayout) rootView.findViewById(com.ralrobex.linkblucon.R.id.hrsTabLayout);
        TabLayout.Tab hrsTab = hrsTabLayout.newTab();
        hrsTab.setText("3HRS");
        // In the support TabLayout the first tab added to an empty layout becomes selected.
        // Because the listener is attached afterwards, that selection does not trigger it.
        hrsTabLayout.addTab(hrsTab, 0);
        hrsTab = hrsTabLayout.newTab();
        hrsTab.setText("6HRS");
        hrsTabLayout.addTab(hrsTab, 1);
        hrsTab = hrsTabLayout.newTab();
        hrsTab.setText("9HRS");
        hrsTabLayout.addTab(hrsTab, 2);
        hrsTab = hrsTabLayout.newTab();
        hrsTab.setText("12HRS");
        hrsTabLayout.addTab(hrsTab, 3);
        hrsTab = hrsTabLayout.newTab();
        hrsTab.setText("24HRS");
        hrsTabLayout.addTab(hrsTab, 4);

        hrsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence text = tab.getText();

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                if (text != null) {
                    XAxis xAxis = glucoseChart.getXAxis();

                    // If a label matches no case, the calendar stays at now and the window shrinks
                    // to the 5 minutes ahead.
                    switch (text.toString()) {
                        case "3HRS":
                            calendar.add(Calendar.HOUR, -3);
                            break;
                        case "6HRS":
                            calendar.add(Calendar.HOUR, -6);
                            break;
                        case "9HRS":
                            calendar.add(Calendar.HOUR, -9);
                            break;
                        case "12HRS":
                            calendar.add(Calendar.HOUR, -12);
                            break;
                        case "24HRS":
                            calendar.add(Calendar.HOUR, -24);
                            break;
                    }
                    // The same edges as resetChartRange, with the left edge taken from the chosen
                    // tab. Example: 24HRS puts the left edge 86,400,000 ms before now.
                    xAxis.setAxisMinimum(calendar.getTimeInMillis());
                    xAxis.setAxisMaximum(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
                    xAxis.calculate(calendar.getTimeInMillis(), System.currentTimeMillis()
                            + TimeUnit.MINUTES.toMillis(5));
                    glucoseChart.animateX(2000);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Sets the initial 3-hour window. Tab 0 is already selected, so select() ends in the empty
        // onTabReselected.
        resetChartRange();
    }

    /**
     * Prompts the user with a single calibration finger prick dialog
     */
    private void showCalibrationDialog() {
        try {
            // The title is the prompt text with the current unit string appended. The dialog is
            // shown before its views are looked up and wired.
            final Dialog dialog = AppUtils.createTitledDialog(getActivity(), com.ralrobex.linkblucon.R.layout.dialog_single_calibration, getString
                    (com.ralrobex.linkblucon.R.string.singleCalibrationIn) + LinkBluConPreferences.getGlucoseUnit(getActivity()));
            if (!dialog.isShowing()) dialog.show();

            final TextView caliTexViewUnit = (TextView) dialog.findViewById(com.ralrobex.linkblucon.R.id.caliTexViewUnit);
            caliTexViewUnit.setText(LinkBluConPreferences.getGlucoseUnit(getActivity()));
            final TextView menualText = (TextView) dialog.findViewById(com.ralrobex.linkblucon.R.id.menaulAddMsg);
            final TextView caliValueError = (TextView) dialog.findViewById(com.ralrobex.linkblucon.R.id.caliValueError);
            final Button doneButton = (Button) dialog.findViewById(com.ralrobex.linkblucon.R.id.doneCalibration);
            final EditText calibrationInput = (EditText) dialog.findViewById(com.ralrobex.linkblucon.R.id.txtCalibration);
            // Done starts disabled and dimmed, and stays that way until the watcher accepts a
            // number.
            doneButton.setAlpha(.5f);
            doneButton.setEnabled(false);

            menualText.setText(getActivity().getResources().getString(R.string.updateCalTestMeasurementMSG));

            calibrationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Empty input and input starting with "." keep Done disabled. Any other
                        // text is parsed as a float. A parse failure such as "-" is caught below
                        // and leaves the button as it was.
                        if (!calibrationInput.getText().toString().equals("") && !calibrationInput.getText().toString().startsWith(".")) {
                            final float manualInput = Float.parseFloat(calibrationInput.getText().toString());

                            // Check the saved glucose measurement units
                            if (GlucoseUnits.isMmol(context)) {
                                // The upper limits are 22.2 in mmol/L and 400 in mg/dL. Going over
                                // either shows the matching error message and disables Done. A
                                // value at or below the limit, including 0, enables it.
                                if (manualInput > 22.2) {
                                    doneButton.setEnabled(false);
                                    doneButton.setAlpha(.5f);
                                    caliValueError.setVisibility(View.VISIBLE);
                                    caliValueError.setText(getString(com.ralrobex.linkblucon.R.string.enterValueBelowMMOL));
                                } else {
                                    caliValueError.setVisibility(View.INVISIBLE);
                                    doneButton.setEnabled(true);
                                    doneButton.setAlpha(1);
                                }
                            } else {
                                if (manualInput > 400) {
                                    doneButton.setEnabled(false);
                                    doneButton.setAlpha(.5f);
                                    caliValueError.setVisibility(View.VISIBLE);
                                    caliValueError.setText(getString(com.ralrobex.linkblucon.R.string.enterValueBelowMGDL));
                                } else {
                                    caliValueError.setVisibility(View.INVISIBLE);
                                    doneButton.setEnabled(true);
                                    doneButton.setAlpha(1);
                                }
                            }
                        } else {
                            doneButton.setAlpha(.5f);
                            doneButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        // Parse and other errors while typing are logged to the database event log
                        // and do not close the dialog.
                        database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                        e.printStackTrace();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done only works while enabled, and the empty check repeats the watcher's
                    // rule before anything is saved.
                    if (!calibrationInput.getText().toString().isEmpty()) {
                        dialog.dismiss();

                        double savedGlucose = 0;

                        // The value is stored in mg/dL whatever unit the user types in. Example:
                        // 5.5 mmol/L × 18.0182 ≈ 99.1. If the unit matches neither constant,
                        // savedGlucose stays 0.
                        if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL))
                            savedGlucose = Float.parseFloat(calibrationInput.getText().toString());
                        else if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L))
                            savedGlucose = Float.parseFloat(calibrationInput.getText().toString()) * 18.0182f;

                        // The same mg/dL value and the same clock reading are written both as a
                        // finger prick and as a calibration named "singleCalibration".
                        database.insertFingerPrick(context, (float) savedGlucose, System.currentTimeMillis());
                        database.insertCalibration(context, "singleCalibration", (float) savedGlucose, System.currentTimeMillis());

                        // The newest reading's raw glucose is stored, truncated to int, as the
                        // value the difference was worked out from.
                        float latestRawRate = database.getLatestReading().getGlucose();
                        LinkBluConPreferences.setDiffCalculatedOn(context, (int) latestRawRate);
                        float correctionValue = latestRawRate < 0 ? 0 : latestRawRate;
                        // difference is raw minus entered. Negative raw values count as 0, so a
                        // raw value of -5 against an entry of 100 gives -100.
                        float difference = (correctionValue) - ((float) savedGlucose);

                        // Every branch stores entered minus raw, truncated toward zero. Raw 120
                        // with 100 entered gives a difference of 20 and stores -20. Raw 90 with
                        // 100 entered gives -10 and stores 10. Equal values store 0.
                        if (correctionValue > (float) savedGlucose) {
                            LinkBluConPreferences.setCalibrationValue(context, (-1) * ((int) (difference)));
                        } else {
                            if (difference < 0) {
                                difference = Math.abs(difference);
                                LinkBluConPreferences.setCalibrationValue(context, (int) difference);
                            } else {
                                LinkBluConPreferences.setCalibrationValue(context, (int) difference);
                            }
                        }

                        // Time fields for the marker record, split into the packed date and time
                        // ints that Record takes.
                        long time = System.currentTimeMillis();
                        int timeInt = AppUtils.toTimeInt(time);
                        int dateInt = AppUtils.toDateInt(time);
                        LinkBluConPreferences.setLastCalTime(context, System.currentTimeMillis());
                        // The first value works out to the clamped raw rate, up to truncation. For
                        // example, 100 - (-20) = 120. The unit is always MG_DL because
                        // savedGlucose is converted to mg/dL above. The "true" label makes
                        // updateGlucoseDisplay draw this point in magenta.
                        Record record = new Record((float) savedGlucose - LinkBluConPreferences.getCalibrationValue(context), (float) savedGlucose, time, timeInt, dateInt,
                                GlucoseUnits.MG_DL, "true", LinkBluConPreferences.getPatchName(context), LinkBluConPreferences.getPatchStatus(context), BluConService.sensorSerial, 0, 0);
                        // The false argument is passed through to GlucoseDatabase.insertReading as
                        // is.
                        database.insertReading(record, context, false);
                        // Mutes the app, which turns the main value magenta in
                        // updateGlucoseDisplay.
                        LinkBluConApplication.isMuted = true;
                        // Re-attach this fragment so the display is rebuilt
                        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag(String.valueOf(0));
                        // Detaching and attaching the fragment found under tag "0" runs
                        // onCreateView again, which rebuilds the chart, the tabs and the banner
                        // from the new rows.
                        FragmentTransaction fragTransaction = (getActivity()).getSupportFragmentManager().beginTransaction();
                        fragTransaction.detach(currentFragment);
                        fragTransaction.attach(currentFragment);
                        fragTransaction.commit();
                        // Tells the user the calibration is done with the update title and the
                        // cleanse message.
                        AppUtils.showAlert(context, getString(com.ralrobex.linkblucon.R.string.updateAlert), context.getString(com.ralrobex.linkblucon.R.string.cleanseMessage));
                    } else {
                        Toast.makeText(context, getString(com.ralrobex.linkblucon.R.string.enterFingerPrickValue), Toast.LENGTH_SHORT).show();
                    }
                }

            });
            // Cancel only closes the dialog. Nothing is saved and the preferences stay as they
            // were.
            dialog.findViewById(com.ralrobex.linkblucon.R.id.cancleCalibration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared static handle held at the time this fragment is destroyed.
        super.onDestroy();
        if (database != null)
            database.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is gone, so its status thread ends; the next onCreateView starts a new one.
        if (libre2SensorCheck != null)
            libre2SensorCheck.interrupt();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so service broadcasts are
        // handled only while the fragment is resumed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up broadcast receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ServiceUtils.getServiceIntentFilter());
        // Broadcasts sent while paused are missed, so the display is rebuilt from the database
        // every time the fragment resumes.
        updateGlucoseDisplay();
    }

    static {
        // Runs once when the class is initialised, before any instance exists. If the library
        // cannot be loaded, the class fails to initialise.
        System.loadLibrary("native-blucon");
    }

    @Override
    public void onClick(View v) {
        // Handles the three views wired in onCreateView: the note button, the calibration icon and
        // the Libre 14-day image.
        switch (v.getId()) {
            case com.ralrobex.linkblucon.R.id.buttonAddNote:
                MainActivity mainActivity = (MainActivity) getActivity();
                // Asks MainActivity to switch to its page 8.
                mainActivity.showPage(8);
                break;
            case R.id.singleCalibration:
                // Calibration is offered only while the BluCon connection flag is set. A patch
                // status containing "NOT YET STARTED" or "STARTING", in any case, shows the
                // matching message instead of the dialog.
                if (LinkBluConPreferences.isBluconConnectionState(context)) {
                    if (LinkBluConPreferences.getPatchStatus(context).toUpperCase().contains("NOT YET STARTED")) {
                        AppUtils.showAlert(context, "", getResources().getString(R.string.notStartedMdg));
                    } else if (LinkBluConPreferences.getPatchStatus(context).toUpperCase().contains("STARTING")) {
                        AppUtils.showAlert(context, "", getResources().getString(R.string.startingMsg));
                    } else {
                        showCalibrationDialog();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.strBluConDisconnected), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.libre14img:
                if (LinkBluConPreferences.getSensorType(context).equals("Libre 14 days")) {
                    // v is the tapped image, so v.findViewById returns v itself. It stays visible
                    // and a blood-test warning is shown for the 14-day sensor; for any other
                    // sensor type it is hidden.
                    v.findViewById(R.id.libre14img).setVisibility(View.VISIBLE);
                    AppUtils.showAlert(context, "Check Blood Glucose", "Do a blood glucose test before making treatment decisions.");
                } else {
                    v.findViewById(R.id.libre14img).setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the click listeners and opens a new database, which replaces the static one. It
        // may then prompt for calibration and builds the chart and tabs, in that order. For Libre
        // 2 it also starts the status thread. Any failure in the try block is logged and the
        // inflated view is still returned.
        View v = inflater.inflate(com.ralrobex.linkblucon.R.layout.fragment_blucon_home, container, false);
        rootView = v;
        v.findViewById(com.ralrobex.linkblucon.R.id.buttonAddNote).setOnClickListener(this);
        v.findViewById(com.ralrobex.linkblucon.R.id.singleCalibration).setOnClickListener(this);
        v.findViewById(R.id.libre14img).setOnClickListener(this);
        TextView internet = (TextView) rootView.findViewById(R.id.internetStatus);
        // Created before the try block so the catch block below can log to it.
        database = new GlucoseDatabase(context);

        // The 14-day warning image appears only for the "Libre 14 days" sensor type, compared by
        // exact string.
        if (LinkBluConPreferences.getSensorType(context).equals("Libre 14 days")) {
            v.findViewById(R.id.libre14img).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.libre14img).setVisibility(View.GONE);
        }
        try {
            // Shows the internet notice only when AppUtils reports no network connection.
            // Otherwise the notice is removed from the layout.
            if (!AppUtils.isNetworkConnected(getActivity())) {
                internet.setVisibility(View.VISIBLE);
                internet.setText(getResources().getString(R.string.internetMsg));
            } else {
                internet.setVisibility(View.GONE);
            }

            // The startup prompt needs both a calibration value of 0 and the connected flag.
            if (LinkBluConPreferences.getCalibrationValue(context) == 0 && LinkBluConPreferences.isBluconConnectionState(context)) {
                // While the patch is not yet started or still starting, and getSingleCalibration
                // is false, the status message is shown and setSecondParam is set to true instead
                // of opening the dialog. If getSingleCalibration is true, these statuses fall
                // through to the dialog.
                if (LinkBluConPreferences.getPatchStatus(context).toUpperCase().contains("NOT YET STARTED") && !LinkBluConPreferences.getSingleCalibration(context)) {
                    AppUtils.showAlert(context, "", getResources().getString(R.string.notStartedMdg));
                    LinkBluConPreferences.setSecondParam(context, true);
                } else if (LinkBluConPreferences.getPatchStatus(context).toUpperCase().contains("STARTING") && !LinkBluConPreferences.getSingleCalibration(context)) {
                    AppUtils.showAlert(context, "", getResources().getString(R.string.startingMsg));
                    LinkBluConPreferences.setSecondParam(context, true);
                } else {
                    showCalibrationDialog();
                }
            }
            // setupChart has to come first. It assigns glucoseChart, which the tab listener and
            // resetChartRange inside setupTimeTabs use.
            setupChart();
            setupTimeTabs();

            // Marks this fragment as contributing to the options menu.
            setHasOptionsMenu(true);
            sensorStatusView = (TextView) v.findViewById(R.id.textViewBluConStatus);
            sensorStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the banner opens the activation dialog, with this fragment passed
                    // in.
                    new SensorActivationDialog(HomeFragment.this);
                }
            });

            if (LinkBluConPreferences.isBluconConnectionState(context)) {
                // Only a connected Libre 2 gets a clickable banner and the periodic refresh. Every
                // other case sets it not clickable.
                if (LinkBluConPreferences.getSensorType(context).equals("Libre 2")) {
                    sensorStatusView.setClickable(true);
                    // start a thread to update the status in this case, once a minute. The views
                    // are changed on the UI thread.
                    libre2SensorCheck = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loop ends only when the sleep is interrupted.
                                while (true) {
                                    // post puts the update on the view's UI thread queue, because
                                    // views must not be touched from this background thread. The
                                    // first refresh is queued at once, before the first sleep.
                                    sensorStatusView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateSensorStatus();
                                        }
                                    });
                                    // An interrupt during this sleep throws InterruptedException
                                    // and ends the loop.
                                    Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
                                }
                            } catch (InterruptedException e) {
                                // stopped by onDestroyView
                            }
                        }
                    });
                    // The thread is kept in libre2SensorCheck so onDestroyView can interrupt it.
                    // Each onCreateView that gets here starts a new one.
                    libre2SensorCheck.start();

                } else {
                    sensorStatusView.setClickable(false);
                }
            } else {
                sensorStatusView.setClickable(false);
            }
        } catch (Exception e) {
            // Errors from network, preference or view setup are logged with the current date and
            // time. The partly set-up view is still returned.
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Stores the activation time and copies the current patch name as the activation patch name.
     * From then on, updateSensorStatus shows a countdown until the patch name changes.
     */
    public void updateTimestamp(long timestamp) {
        LinkBluConPreferences.setActivationTime(getActivity(), timestamp);
        LinkBluConPreferences.setActivationPatchName(getActivity(), LinkBluConPreferences.getPatchName(getActivity()));
        updateSensorStatus();
    }

    /**
     * Sets the banner's text and colours from stored preferences only. It needs rootView and
     * sensorStatusView to be set, and it must run on the UI thread.
     */
    public void updateSensorStatus() {
        if (LinkBluConPreferences.isBluconConnectionState(context)) {
            // No stored activation time, or a different current patch, asks the user to tap the
            // banner. The tap opens the activation dialog.
            if (LinkBluConPreferences.getActivationTime(context) == 0 || !LinkBluConPreferences.getPatchName(context).equals(LinkBluConPreferences.getActivationPatchName(context))) {
                sensorStatusView.setText(AppUtils.getSensorStatusText("TAP HERE", context));
                sensorStatusView.setTextColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.white));
                sensorStatusView.setBackgroundColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
            } else {
                long sensorExpiry = LinkBluConPreferences.getActivationTime(context);
                // Remaining time is the fixed span of 1252800000 ms minus the time elapsed since
                // activation. Example: activation 1,000,000,000 ms ago leaves 252,800,000 ms,
                // shown green. A result of 0 or less shows the red unknown state.
                long sensorEnds = 1252800000 - (System.currentTimeMillis() - sensorExpiry);
                if (sensorEnds > 0) {
                    sensorStatusView.setText(AppUtils.getSensorStatusText("Ends In : " + AppUtils.formatDuration(sensorEnds), context));
                    sensorStatusView.setTextColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.black));
                    sensorStatusView.setBackgroundColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorGreen));
                } else {
                    // Also reached when the countdown has run out. The banner turns red with the
                    // unknown-sensor text.
                    sensorStatusView.setText(AppUtils.getSensorStatusText("Sensor|Unknown", context));
                    sensorStatusView.setTextColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.white));
                    sensorStatusView.setBackgroundColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
                }
            }
        } else {
            // When disconnected the banner shows the same red unknown state, whatever activation
            // data is stored.
            sensorStatusView.setText(AppUtils.getSensorStatusText("Sensor|Unknown", context));
            sensorStatusView.setTextColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.white));
            sensorStatusView.setBackgroundColor(rootView.getResources().getColor(com.ralrobex.linkblucon.R.color.colorRed));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host Context for the rest of the lifecycle. onAttach runs before onCreateView,
        // so every later method can use it.
        this.context = context;
    }
}
