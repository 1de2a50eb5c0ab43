/*
 * Shows a titled date picker limited to today or earlier and passes the chosen year, month and day
 * to the given TimePickerDialog when Done is pressed. Cancel closes it without changing anything.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.helper.AppUtils;

import java.util.Locale;

/**
 * Dialog that shows a date picker.
 * When user presses the done button the selected date will be set on the parent {@see TimePickerDialog}
 */

public class DatePickerPrompt {


    public DatePickerPrompt(final Activity activity, final TimePickerDialog timePicker) {
        final Dialog dialog = AppUtils.createTitledDialog(activity, R.layout.dialog_datepicker, activity.getString(R.string.datePickerDialog));
        // Sets the JVM default locale to the activity's configured locale, which affects all later
        // default-locale formatting in the process, not only this picker.
        final Locale locale = activity.getResources().getConfiguration().locale;
        Locale.setDefault(locale);

        dialog.show();
        final DatePicker giveDate = dialog.findViewById(R.id.dialogDatePicker);
        // Dates after the current moment cannot be chosen.
        giveDate.setMaxDate(System.currentTimeMillis());
        dialog.findViewById(R.id.doneDialogPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // DatePicker months are zero-based, with January as 0, and are passed on
                // unchanged, so setDate receives that numbering.
                timePicker.setDate(giveDate.getYear(), giveDate.getMonth(), giveDate.getDayOfMonth());
            }
        });
        dialog.findViewById(R.id.cancleDialogPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

    }

}
