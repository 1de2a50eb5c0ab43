/*
 * Shows a full-screen food picker: a spinner chooses a food entry, and two add buttons store that
 * choice on the shared note and open CalorieFoodDialog or FoodDialog to finish it. A back button
 * just closes the picker. The dialog sits in a static field so that FoodDialog can close this
 * picker after it saves an inserted note. The constructor builds the dialog and wires all its
 * listeners, and onClick then handles the three buttons by view id.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

public class DefaultFoodDialog implements View.OnClickListener {
    private Activity activity;
    private SensorState note;
    private boolean calorieKing;
    /**
     * Static and overwritten by each new instance, so it always refers to the most recently built
     * picker.
     */
    public static Dialog dialog;
    private GlucoseDatabase store;
    /**
     * Stays 0 until a food entry is picked. The add buttons are hidden while spinner position 0 is
     * selected, so it is normally set before either button can be clicked.
     */
    private int selectedFoodIndex; //describe the carbohydrate index we try to store

    public DefaultFoodDialog(Activity activity, boolean calorieKing, SensorState note) {
        this.activity = activity;
        this.note = note;
        this.calorieKing = calorieKing;

        try {
            // The store is created before the dialog, so the catch block below can log failures
            // that happen while the views are built.
            store = new GlucoseDatabase(activity);
            dialog = new Dialog(activity,
                    android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_default_food);
            dialog.show();
            Spinner mSpinner = (Spinner) dialog.findViewById(R.id.noteSpinnerFoodSelection);
            ArrayAdapter<CharSequence> mArrayAdapter = ArrayAdapter.createFromResource(activity, R.array.note_food_item,
                    android.R.layout.simple_spinner_item);
            mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(mArrayAdapter);
            // Position 0 is the placeholder entry, so the picker opens with both add buttons
            // hidden.
            mSpinner.setSelection(0);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                    // For example, picking spinner position 3 shows both add buttons and stores
                    // food index 2.
                    if (position == 0) {
                        dialog.findViewById(R.id.addFoodWithOutCalorieking).setVisibility(View.INVISIBLE);
                        dialog.findViewById(R.id.addFoodWithCalorieking).setVisibility(View.INVISIBLE);
                    } else {
                        dialog.findViewById(R.id.addFoodWithOutCalorieking).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.addFoodWithCalorieking).setVisibility(View.VISIBLE);
                        selectedFoodIndex = position - 1; //the first spinner entry is not a food
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.notSelected), Toast.LENGTH_SHORT).show();
                }
            });
            // One shared handler serves all three buttons and tells them apart by view id in
            // onClick.
            dialog.findViewById(R.id.backToHome).setOnClickListener(this);
            dialog.findViewById(R.id.addFoodWithOutCalorieking).setOnClickListener(this);
            dialog.findViewById(R.id.addFoodWithCalorieking).setOnClickListener(this);
        } catch (Exception ex) {
            // Any failure is logged as an error with the exception, and the dialog may be left
            // partly wired.
            store.logEvent(activity,
                    AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, ex);

            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.addFoodWithCalorieking:
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose",
                            "Default Food withCalorieKing Clicked.",
                            false, null);
                    // The food index is written to the note before the note is handed on. The next
                    // dialog fills the remaining fields and saves the note.
                    note.setTrendCode(selectedFoodIndex);
                    // calorieKing is passed on unchanged as the second argument of the next
                    // dialog.
                    new CalorieFoodDialog(activity, calorieKing, note);
                    break;
                case R.id.addFoodWithOutCalorieking:
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose",
                            "Default Food withoutCalorieKing Clicked.",
                            false, null);
                    note.setTrendCode(selectedFoodIndex);
                    // FoodDialog reads this second argument as its edit flag. When it is false,
                    // FoodDialog also dismisses this picker after saving.
                    new FoodDialog(activity, calorieKing, note);
                    break;
                case R.id.backToHome:
                    store.logEvent(activity,
                            AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),
                            "logVerbose",
                            "Default Food Back Clicked.",
                            false, null);
                    // Back only closes the picker and leaves the note untouched.
                    dialog.dismiss();
                    break;
            }
        } catch (Exception ex) {
            // Failures inside a click are logged the same way and do not close the dialog.
            store.logEvent(activity,
                    AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, ex);

            ex.printStackTrace();
        }
    }
}
