/*
 * Lets the user pick when a sensor was activated, as a date within the last 15 days plus a time of
 * day, and passes the result in epoch milliseconds to HomeFragment.updateTimestamp. The chosen
 * date is kept in the year, month and day fields. These start at today and are replaced through
 * setDate by the nested DatePickerDialog, while the time comes from the TimePicker. selectedMillis
 * holds the latest combined value and stays 0 until the time or date is changed; if it is still 0,
 * Done builds the value from today's date and the picker's current time. Times later than now are
 * pulled back to the current time.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.connect.HomeFragment;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SensorActivationDialog {
    /**
     * Calendar fields of the chosen date. The month is zero-based, as in Calendar.MONTH and
     * DatePicker.getMonth.
     */
    private int year;
    private int month;
    private int day;
    private TextView dateText;
    /**
     * Zero means neither the date nor the time has been changed yet, and Done uses this to decide
     * whether to build the value itself.
     */
    private long selectedMillis;
    private Activity activity;

    public SensorActivationDialog(final HomeFragment homeFragment) {
        year = Calendar.getInstance().get(Calendar.YEAR);
        month = Calendar.getInstance().get(Calendar.MONTH);
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        activity = homeFragment.getActivity();

        // Shared by the time listener and Done. Its seconds and milliseconds are never set, so
        // they keep the values from when the dialog was opened.
        final Calendar calendar = Calendar.getInstance();

        final Dialog dialog = AppUtils.createTitledDialog(activity, R.layout.dialog_sensor_activation, activity.getString(R.string.sensorActivationTime));
        dialog.show();

        TextView txtSn = (TextView) dialog.findViewById(R.id.txtSN);
        txtSn.setText("SN# " + LinkBluConPreferences.getPatchName(activity));

        dateText = (TextView) dialog.findViewById(R.id.textDate);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.dialogTimePicker);

        dateText.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date picker calls back into setDate on this instance when its Done is
                // pressed.
                new DatePickerDialog(activity, SensorActivationDialog.this);
            }
        });

        // The picker shows a 12-hour clock with AM/PM.
        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The date fields are applied again on every change, so a date chosen later
                // through setDate is combined with the picked time.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // A time in the future is reset to the current time.
                Calendar now = Calendar.getInstance();
                // For example, at 10:00 today, choosing 14:30 with today's date moves the picker
                // back to 10:00, while 14:30 on yesterday's date is kept.
                if (calendar.after(now)) {
                    view.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
                    view.setCurrentMinute(now.get(Calendar.MINUTE));
                }
                selectedMillis = calendar.getTimeInMillis();
            }
        });

        final View done = dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Nothing was changed, so the value is built here from today's date, already set
                // in calendar at construction, and the picker's current hour and minute. It is
                // pulled back to now in the same way as in the listener.
                if (selectedMillis == 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    Calendar now = Calendar.getInstance();
                    if (calendar.after(now)) {
                        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
                    }
                    selectedMillis = calendar.getTimeInMillis();
                }
                homeFragment.updateTimestamp(selectedMillis);
            }
        });

        final View cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called by DatePickerDialog with the picker's zero-based month. It starts from the current
     * instant, so selectedMillis holds the chosen date with the current time of day. Done sends
     * that value unless the time picker is changed afterwards, which combines the date with the
     * picked time.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, this.year);
        now.set(Calendar.DAY_OF_MONTH, this.day);
        now.set(Calendar.MONTH, this.month);
        selectedMillis = now.getTimeInMillis();
        dateText.setText(DateUtils.formatDateTime(activity, now.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * An inner class, so it needs the outer instance. Constructing it shows a second dialog on top
     * of the activation dialog.
     */
    public class DatePickerDialog {
        public DatePickerDialog(Activity activity, final SensorActivationDialog parent) {
            final Dialog dialog = AppUtils.createTitledDialog(activity, R.layout.dialog_datepicker, activity.getString(R.string.datePickerDialog));
            dialog.show();

            Locale locale = activity.getResources().getConfiguration().locale;
            // Locale.setDefault changes the default locale for the whole process, not only for
            // this picker.
            Locale.setDefault(locale);
            final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.dialogDatePicker);

            // Only the last 15 days can be picked.
            datePicker.setMinDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15));
            // The maximum is the current instant, so future dates cannot be chosen.
            datePicker.setMaxDate(System.currentTimeMillis());

            View done = dialog.findViewById(R.id.doneDialogPicker);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The month is passed zero-based; for example, March arrives as 2, matching
                    // Calendar.MONTH in setDate.
                    parent.setDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
            });

            View cancel = dialog.findViewById(R.id.cancleDialogPicker);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
