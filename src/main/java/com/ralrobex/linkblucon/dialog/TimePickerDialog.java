/*
 * Lets the user pick a past date and time for a new entry, then opens one of seven entry dialogs
 * with an event holding that timestamp and the user id. The constructor shows the dialog at once.
 * The year, month and day fields start at today and are changed by setDate, which DatePickerPrompt
 * can call because it receives this instance. Both the time listener and setDate write
 * selectedMillis, which Done reads, and each of them caps the value at the current time.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.Calendar;

public class TimePickerDialog {

	private Activity activity;

	private TextView dateView;
	/**
	 * Zero means nothing has been picked yet, in which case Done uses the current time.
	 */
	private long selectedMillis;

	/**
	 * Month is zero-based as in Calendar, so January is 0.
	 */
	private int year = Calendar.getInstance().get(Calendar.YEAR);
	private int month = Calendar.getInstance().get(Calendar.MONTH);
	private int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

	public TimePickerDialog(final Activity context, final int pickerType){
		this.activity = context;

		final Calendar c = Calendar.getInstance();
        final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_timepicker, context.getString(R.string.timePickerDialog));

		dialog.show();

		dateView = (TextView) dialog.findViewById(R.id.textDate);

		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.dialogTimePicker);

		dateView.setText(DateUtils.formatDateTime(context, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerPrompt(context, TimePickerDialog.this);
			}
		});

		// The picker shows a 12-hour clock, but onTimeChanged still receives hourOfDay from 0 to
		// 23.
		timePicker.setIs24HourView(false);

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The date fields are applied again on every change because setDate may have
				// changed them after c was built.
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);

				Calendar now = Calendar.getInstance();

				// a time in the future is reset to the current time
				if(c.after(now)){
					view.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
					view.setCurrentMinute(now.get(Calendar.MINUTE));
				}

				selectedMillis = c.getTimeInMillis();
			}
		});

		dialog.findViewById(R.id.doneDialogPicker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Stays zero if the user pressed Done without changing the time or the date.
				if(selectedMillis == 0)
					selectedMillis = System.currentTimeMillis();

                SensorState event = new SensorState();
                event.setTimestamp(selectedMillis);
                event.setPatchInfo(LinkBluConPreferences.getUserId(context));
				// Type 0 opens the food dialog, 1 and 2 the insulin dialog with 'R' or 'L', 3
				// exercise, 4 comment, 5 blood glucose and 6 medicine; any other value just closes
				// the picker.
				switch(pickerType){
    				case 0 : new DefaultFoodDialog(context, false, event); break;
    				case 1 : new InsulinDialog(context, 'R', false, event); break;
    				case 2 : new InsulinDialog(context, 'L', false, event); break;
    				case 3 : new ExerciseDialog(context, false, event); break;
    				case 4 : new CommentDialog(context, false, event); break;
    				case 5 : new BloodGlucoseDialog(context, false, event); break;
    				case 6 : new MedicineDialog(context, false, event); break;
				}
			}
		});

		dialog.findViewById(R.id.cancleDialogPicker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Takes a zero-based month, as Calendar does.
	 */
	public void setDate(int year, int month, int dayOfMonth) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;

		// The time of day already picked is kept; before any pick it is the current clock's. On
		// today's date a time still to come becomes the current time, as in the time picker.
		Calendar c = Calendar.getInstance();
		if (selectedMillis != 0)
			c.setTimeInMillis(selectedMillis);

		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		c.set(Calendar.MONTH, month);
		// For example, picking today's date with a stored 23:00 while the clock shows 14:00 gives
		// a future time, so c is replaced by the current moment.
		if (c.after(Calendar.getInstance()))
			c = Calendar.getInstance();

		selectedMillis = c.getTimeInMillis();

		// Uses the same date-only format as the constructor, so the time of day is not shown.
		dateView.setText(DateUtils.formatDateTime(activity, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
	}

}
