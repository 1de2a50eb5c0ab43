package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

/**
 * Inserts or edits an exercise note. The exercise index goes in flags and the duration goes in
 * address as "hours:minutes".
 */
public class ExerciseDialog {

    private GlucoseDatabase store; //instance of database
    private int selectedIndex; //describe the spinner index we try to store
    private int hours; //describe time in hours we try to store
    private int minutes; //describe time in minutes we try to store

    /**
     * isEdit true means edit and false means insert. In both cases note must be non-null by
     * the time Done is clicked, because Done writes into it.
     */
    public ExerciseDialog(Activity activity, boolean isEdit, SensorState note) {

        Dialog mDialog;
        try {
            mDialog = AppUtils.createTitledDialog(activity, R.layout.dialog_exercise,
                    activity.getString(R.string.exerciseDialogTitle));
            mDialog.show(); //show the exercise dialog
            store = new GlucoseDatabase(activity); //instantiate database

            final Button mDoneButton = (Button) mDialog.findViewById(R.id.doneExerciseDialog);
			//the done button is enabled once an exercise is selected in the spinner

            //initializing Spinner and setting adapter
            Spinner mSpinner = (Spinner) mDialog.findViewById(R.id.spinnerExercise);
            ArrayAdapter<CharSequence> mArrayAdapter = ArrayAdapter.createFromResource(activity, R.array.note_exercise_item,
                    android.R.layout.simple_spinner_item);
            mSpinner.setAdapter(mArrayAdapter);
            mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            //initializing the hour number picker
            final NumberPicker hourPicker = (NumberPicker) mDialog.findViewById(R.id.hourNumber);
            hourPicker.setMinValue(0);
            // Durations range from 0 to 12 hours.
            hourPicker.setMaxValue(12);

            //initializing the minute number picker
            final NumberPicker minPicker = (NumberPicker) mDialog.findViewById(R.id.minNumber);
            minPicker.setMinValue(0);
            // The minute picker allows 0 to 60, so 60 is a selectable value.
            minPicker.setMaxValue(60);
            // These are reset so that an insert with untouched pickers stores "0:0".
            hours = 0;
            minutes = 0;

            //check if this is an editing request or not
            if (isEdit) {
                if (note != null) {
					//set specific values to exercise spinner, hour number picker and minute number picker
                    mSpinner.setSelection(note.getFlags() + 1);
                    // For example, "1:30" gives 1 hour and 30 minutes. If a part is missing or not
                    // numeric, this throws into the catch below, but the dialog is already
                    // showing.
                    String[] mTime = note.getAddress().split(":");
                    hours = Integer.valueOf(mTime[0]);
                    minutes = Integer.valueOf(mTime[1]);
                    hourPicker.setValue(hours);
                    minPicker.setValue(minutes);
                }
                // On edit the pickers start enabled even before any spinner selection event.
                hourPicker.setEnabled(true);
                minPicker.setEnabled(true);
            }

            //on selecting item from list change enable/disable state of hour and minute number picker
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    if (position != 0) {
                        hourPicker.setEnabled(true);
                        minPicker.setEnabled(true);
                        selectedIndex = position - 1; //the first spinner entry is not an exercise
                        mDialog.findViewById(R.id.timeExercise).setEnabled(true);
                        // Each non-prompt selection attaches fresh listeners that replace the
                        // previous ones. They keep hours and minutes equal to the picker values.
                        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker arg0, int position,
                                                      int newPosition) {
                                hours = newPosition;
                            }
                        });

                        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker arg0, int position,
                                                      int newPosition) {
                                minutes = newPosition;
                            }
                        });
                        // Alpha 1 or 0.3 always accompanies the enabled or disabled state of Done.
                        mDoneButton.setAlpha(1f);
                        mDoneButton.setEnabled(true); //since user enable time picker then we try to enable done button too
                    } else { //nothing has been select from spinner
                        hourPicker.setEnabled(false);
                        minPicker.setEnabled(false);
                        mDialog.findViewById(R.id.timeExercise).setEnabled(false);
                        mDoneButton.setAlpha(0.3f);
                        mDoneButton.setEnabled(false); //we disable done button because it's not useful
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}//do nothing
            });
			
            //when user tap on done button the note is stored
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose", "Exercise Done Clicked.", false, null); //log event as verbose

                    // The note is timestamped at save time. Warmup minutes is 3 for exercise, 0
                    // for food, 1 for rapid insulin and 2 for long insulin.
                    note.setSensorStart(System.currentTimeMillis());
                    note.setNoteType(3);
                    note.setFlags(selectedIndex); //set exercise index
                    // Parts are not zero-padded, so 1 h 5 min is stored as "1:5". The edit path
                    // parses this back with split(":").
                    note.setAddress(String.valueOf(hours) + ":" + String.valueOf(minutes)); //set time

                    if (!isEdit) { //insertion request end-up in here
                        store.insertExerciseNote(note, activity);
                    } else { //request for editing end-up in here
                        store.updateNoteExercise(note, activity);
                    }
                    mDialog.dismiss(); //note inserting activity is just done
                    ((MainActivity) activity).showPage(8);
                }
            });
			
            //when user tap on cancel button the dialog is dismissed
            mDialog.findViewById(R.id.cancleExerciseDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose", "Exercise Cancel Clicked.", false, null);
                    mDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            store.logEvent(activity,
                    AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, ex);

            ex.printStackTrace();
        }
    }
}
