package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

//class InsulinDialog dedicated to Rapid and Long insulin
public class InsulinDialog {

    /**
     * insulinType 'R' selects rapid insulin, and any other character is treated as long insulin.
     * isEdit true updates an existing note, and false inserts a new one.
     */
    public InsulinDialog(Activity activity, char insulinType, boolean isEdit,
                         SensorState note) {
        Dialog mDialog;
		
        mDialog = AppUtils.createTitledDialog(activity, R.layout.dialog_rapid_long_insulin,
                activity.getString(R.string.insulinDialogTitle));
        mDialog.show();
		
        final GlucoseDatabase store = new GlucoseDatabase(activity);
		
        //initializing and setting the value on number picker
        final NumberPicker mRAndLNumberPicker = (NumberPicker) mDialog.findViewById(R.id.rapidAndLongPicker);
        // Doses range from 1 to 100, so zero cannot be picked.
        mRAndLNumberPicker.setMinValue(1);
        mRAndLNumberPicker.setMaxValue(100);

        //when editing, show the stored rapid or long insulin value
        if (isEdit && note != null) {
            // The rapid dose is kept in state and the long dose in age. NumberPicker clamps a
            // stored value outside 1 to 100 to the nearest bound.
            int mVal = (insulinType == 'R') ? note.getState() : note.getAge();
            mRAndLNumberPicker.setValue(mVal);
        }

        //when we tap on done button in RAI/LAI dialog it comes into this listener function
        mDialog.findViewById(R.id.doneRapidAndLongInsulin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.logEvent(activity,
                        AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),
                        "logVerbose", "RAI/LAI Done Clicked.", false, null);

                // note must be non-null here even for an insert, because it is written to
                // directly.
                note.setSensorStart(System.currentTimeMillis());

                if (insulinType == 'R') { //when it's Rapid insulin that wants to insert the request
                    note.setState(((NumberPicker) mDialog.findViewById(R.id.rapidAndLongPicker)).getValue());
                    // Warmup minutes 1 is the value used for rapid insulin notes.
                    note.setNoteType(1);

                    if (!isEdit) { //if request is for inserting RAI into database
                        store.insertRaiNote(note, activity);
                    } else {  //if it's update request for Rapid insulin
                        store.updateNoteRai(note, activity);
                    }
                } else {
                    //if it's Long Insulin then the inserting request comes here
                    note.setAge(((NumberPicker) mDialog.findViewById(R.id.rapidAndLongPicker)).getValue());
                    // Warmup minutes 2 is the value used for long insulin notes.
                    note.setNoteType(2);
                    if (!isEdit) { //if the request like above
                        store.insertLaiNote(note, activity);
                    } else { //if the request was update for Long Insulin
                        store.updateNoteLai(note, activity);
                    }
                }
                mDialog.dismiss(); //dismiss the dialog
                ((MainActivity) activity).showPage(8);
            }
        });
		
        //if user hit on cancel button the request will be captured in this listener
        mDialog.findViewById(R.id.cancleRapidAndLongInsulin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.logEvent(activity,
                        AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),
                        "logVerbose", "RAI/LAI Cancel Clicked.", false, null);
                mDialog.dismiss(); //wanna stop adding new request so call this function
            }
        });
    }
}
