package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

/**
 * Enters the carbohydrate amount for a food note in the user's chosen unit. The amount is
 * converted with toStoredUnits and kept in the note's glucose field.
 */
public class FoodDialog {

    /**
     * isEdit true means edit, prefilled from the note. False means insert, which starts with
     * Done disabled.
     */
    public FoodDialog(Activity activity, boolean isEdit, SensorState note) {

        Dialog mDialog = AppUtils.createTitledDialog(activity, R.layout.dialog_food,
                activity.getString(R.string.food_dialog_title));
        mDialog.show();
        final GlucoseDatabase store = new GlucoseDatabase(activity); //instantiate the database

        final EditText mServingEditText = (EditText) mDialog.findViewById(R.id.noteServingsValue);
        final TextView mServingTxtv = (TextView) mDialog.findViewById(R.id.noteServingsValueError);
        final TextView mTextvUnit = (TextView) mDialog.findViewById(R.id.noteTexViewUnit);
        mTextvUnit.setText(LinkBluConPreferences.getCarbohydrateUnit(activity));
		
        final Button mDoneButton = (Button) mDialog.findViewById(R.id.doneFoodDialog);
		
        //on insert the done button starts disabled, it is enabled once a valid number is typed
        try {//check if user request for inserting or it's request for editing request
            if (!isEdit) { //inserting request end-up in here
                mDoneButton.setAlpha(0.3f);
                mDoneButton.setEnabled(false);
            } else { //editing request end-up in here
                mDoneButton.setAlpha(1f);
                mDoneButton.setEnabled(true);
                mServingEditText.setVisibility(View.VISIBLE);
                mTextvUnit.setVisibility(View.VISIBLE);
                // The stored amount is converted back to display units for the edit box.
                mServingEditText.setText(String.valueOf(AppUtils.toDisplayUnits(activity, note.getGlucose())));
            }

            mServingEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //when user doesn't type anything in the servings box disable the done button
                    if (mServingEditText.getText().toString().equals("")) {
                        mDoneButton.setAlpha(0.3f);
                        mDoneButton.setEnabled(false);
                    } else if (LinkBluConPreferences.getCarbohydrateUnit(activity).equalsIgnoreCase("servings")) {
                        // A lone "." is rejected before parsing because Float.valueOf cannot parse
                        // it. The limit is inclusive: 20 is accepted and 20.5 is rejected.
                        if (s.toString().equals(".") || Float.valueOf(s.toString()) > 20) {
                            mDoneButton.setAlpha(0.3f);
                            mDoneButton.setEnabled(false);

                            mServingTxtv.setVisibility(View.VISIBLE);
							
                            String mEntry = activity.getResources().getString(R.string.pleaseType)
                                    + LinkBluConPreferences.getCarbohydrateUnit(activity) +
                                    activity.getResources().getString(R.string.valueBelow20);
                            mServingTxtv.setText(mEntry);
                        } else {
                            mServingTxtv.setVisibility(View.GONE);
                            mDoneButton.setAlpha(1f);
                            mDoneButton.setEnabled(true);
                        }
                    } else {
                        // Inclusive limit again: 200 passes and 200.1 is rejected.
                        if (!s.toString().equals(".") && !(Float.valueOf(s.toString()) > 200)) {
                            mServingTxtv.setVisibility(View.GONE);
                            mDoneButton.setAlpha(1f);
                            mDoneButton.setEnabled(true);
                        } else {
                            mDoneButton.setAlpha(0.3f);
                            mDoneButton.setEnabled(false);
                            mServingTxtv.setVisibility(View.VISIBLE);
							
                            String mEntry = activity.getResources().getString(R.string.pleaseType) +
                                    LinkBluConPreferences.getCarbohydrateUnit(activity) +
                                    activity.getResources().getString(R.string.valueBelow200);
                            mServingTxtv.setText(mEntry);
                        }
                    }
                }
            });

            //done button stores the note with the typed value
            mDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose", "Food Done Clicked.", false, null);

                    note.setSensorStart(System.currentTimeMillis());
                    // Warmup minutes 0 is the value used for food notes.
                    note.setNoteType(0);
                    // The text is parsed again here. Done is enabled only when the last watcher
                    // check passed, or on edit with the prefilled value.
                    note.setGlucose(AppUtils.toStoredUnits(activity, Float.valueOf(mServingEditText.getText().toString())));

                    if (!isEdit) { //inserting note end up in here
                        store.insertFoodNote(note, activity);
                    } else {    //editing request end-up in here
                        store.updateNoteFood(note, activity);
                    }

                    mDialog.dismiss(); //pop-up dialog should be dismiss
                    // On insert this also closes the food picker underneath; an edit from the
                    // note list opens no DefaultFoodDialog.
                    if (!isEdit) DefaultFoodDialog.dialog.dismiss(); //default food dialog get dismiss too
                    ((MainActivity) activity).showPage(8);
                }
            });

            //when user hit on cancel button in the layout instead of doing the action listener we just can dismiss the dialog
            mDialog.findViewById(R.id.cancleFoodDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose", "Food Cancel Clicked.", false, null);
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
