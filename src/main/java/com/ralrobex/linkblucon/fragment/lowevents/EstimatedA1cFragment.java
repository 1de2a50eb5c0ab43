/*
 * Shows an estimated A1c percentage derived from average glucose over the last 7, 14, 30 or 90
 * days, chosen by a radio group. onCreateView opens a GlucoseDatabase, preselects 7 days and calls
 * updateSummary directly, then registers a listener that calls it with each new id. updateSummary
 * loads individual readings for the shorter spans, or daily averages for 90 days, into the
 * readings field. It averages them in the display unit and applies a linear formula for that unit.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.content.Context;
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
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EstimatedA1cFragment extends Fragment {

    /**
     * Set in onAttach and used to open the database, convert units and read the unit preference.
     */
    private Context context = null;
    private View rootView = null;
    /**
     * Replaced on each updateSummary call for a known span id.
     */
    private List<Record> readings;
    private GlucoseDatabase readingStore;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    public EstimatedA1cFragment() {

    }

    /**
     * Loads readings for the span given by checkedId, averages them and writes the estimate,
     * percent sign and unit into the layout's text views.
     */
    private void updateSummary(int checkedId) {
        TextView dateView = rootView.findViewById(R.id.date);
        TextView txtReading = rootView.findViewById(R.id.txtReading);
        TextView txtPercent = rootView.findViewById(R.id.txtPercent);
        TextView txtReadingUnit = rootView.findViewById(R.id.txtReadingUnit);
        TextView textView = rootView.findViewById(R.id.txtReadingSpan);
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        long date2 = 0;
        boolean daily = false;
        readingStore.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "EstimatedA1c " + getResources().getResourceName(checkedId) + " Selected.", false, null);
        // The 7, 14 and 30-day cases pass a millisecond cutoff to getReadingsSince. The 90-day
        // case converts the cutoff with toDateInt, loads daily averages and sets daily.
        switch (checkedId) {
            case R.id.rbDays14:
                textView.setText(R.string.days14);
                date2 = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14);
                readings = readingStore.getReadingsSince(date2);
                break;
            case R.id.rbDays30:
                textView.setText(R.string.days30);
                date2 = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
                readings = readingStore.getReadingsSince(date2);
                break;
            case R.id.rbDays7:
                textView.setText(R.string.days7);
                date2 = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
                readings = readingStore.getReadingsSince(date2);
                break;
            case R.id.rbDays90:
                textView.setText(R.string.days90);
                date2 = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
                int datePast = AppUtils.toDateInt(date2);
                readings = readingStore.getDailyAveragesSince(datePast);
                daily = true;
                break;
            default:
                break;
        }

        dateView.setText(simpleDateFormat.format(date2) + " - " + simpleDateFormat.format(System.currentTimeMillis()));
        float avg = 0, sum = 0;

        if (readings != null) {
            if (!daily) {
                // Sorts raw readings by ascending timestamp using explicit three-way comparison
                // rather than subtracting longs.
                Collections.sort(readings, new Comparator<Record>() {
                    @Override
                    public int compare(Record lhs, Record rhs) {
                        long lhsDate = lhs.getTimestamp();
                        long rhsDate = rhs.getTimestamp();
                        return (lhsDate < rhsDate) ? -1 : (lhsDate == rhsDate) ? 0 : 1;
                    }
                });
            }

            if (readings.size() > 0) {
                for (int i = 0; i < readings.size(); i++) {
                    // Each rate is converted to the display unit before summing, so the average
                    // and the formula below use the same unit.
                    float current = GlucoseUnits.toDisplayValue(readings.get(i).getRate(), context);
                    sum += current;
                }
                // When the sum is zero, avg stays 0.
                if ((sum != 0) && (readings.size() != 0)) {
                    avg = sum / readings.size();
                }
                // Estimate A1c from the average glucose of the selected unit
                float estimated;
                if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL)) {
                    // For example, an average of 154 mg/dL gives (154 + 46.7) / 28.7, about 6.99.
                    estimated = (float)((avg + 46.7) / 28.7);
                } else {
                    // Used for any unit other than mg/dL; for example, an average of 8.6 gives
                    // (8.6 + 2.59) / 1.59, about 7.04.
                    estimated = (float)((avg + 2.59)/1.59);
                }

                // Shown with two decimals. When no readings are found, these views keep whatever
                // they showed before.
                txtReading.setText(String.format("%.2f", estimated));
                txtPercent.setText("%");
                txtReadingUnit.setText('(' + LinkBluConPreferences.getGlucoseUnit(context) + ')');
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_estimated_a1c, container, false);
        readingStore = new GlucoseDatabase(context);

        RadioButton radioButton;
        radioButton = rootView.findViewById(R.id.rbDays7);
        radioButton.setText(R.string.d7);
        radioButton = rootView.findViewById(R.id.rbDays14);
        radioButton.setText(R.string.d14);
        radioButton = rootView.findViewById(R.id.rbDays30);
        radioButton.setText(R.string.d30);
        radioButton = rootView.findViewById(R.id.rbDays90);
        radioButton.setText(R.string.d90);
        RadioGroup daysGroup = rootView.findViewById(R.id.radioGroupDays);
        daysGroup.check(R.id.rbDays7);
        // The listener is registered only after this direct call, so the first load runs once.
        updateSummary(R.id.rbDays7);

        daysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Passes the newly checked id straight through, so the summary follows the current
                // selection.
                updateSummary(checkedId);
            }
        });

        setHasOptionsMenu(true);
        return rootView;
    }
}
