/*
 * Shows a modal dialog where the user types a blood glucose value, checks it as it is typed
 * against a range that depends on the display unit, and saves it as a glucose note. In add mode
 * (verify false) the Done button starts disabled. In edit mode the field is prefilled from the
 * given SensorState and Done starts enabled. After that, only the text watcher turns Done on or
 * off. Done's click converts the value to the stored unit, writes it into the SensorState, inserts
 * or updates it through GlucoseDatabase and then switches MainActivity's page.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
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
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

public class BloodGlucoseDialog {
    /**
     * All the work happens in the constructor: creating an instance shows the dialog at once, and
     * the listeners keep activity, verify and sensorState for later clicks. The activity must be a
     * MainActivity, because Done casts it to call showPage.
     */
    public BloodGlucoseDialog(final Activity activity, final boolean verify, final SensorState sensorState) {
        final Dialog dialog;
        // On API 22 and later the dialog uses the platform Material light dialog theme; older
        // versions use the activity's default dialog theme.
        if (Build.VERSION.SDK_INT >= 22) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog);
        } else {
            dialog = new Dialog(activity);
        }
        dialog.setContentView(R.layout.dialog_blood_glucose);
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.bloodGlucoseDialog);
        dialog.show();

        final GlucoseDatabase db = new GlucoseDatabase(activity);
        final EditText editText = (EditText) dialog.findViewById(R.id.noteBloodValue);
        final Button done = (Button) dialog.findViewById(R.id.doneBlood);
        final TextView textViewError = (TextView) dialog.findViewById(R.id.noteBloodValueError);

        TextView unitTexView = (TextView) dialog.findViewById(R.id.noteTexViewUnit);
        // The unit label next to the field comes from the saved preference, so it matches the unit
        // used by the checks below.
        unitTexView.setText(LinkBluConPreferences.getGlucoseUnit(activity));

        if (!verify)  {
            done.setAlpha(0.3f);
            done.setEnabled(false);
        } else {
            // In edit mode the stored value is converted to the display unit before it is shown.
            // The watcher is attached only after this, so the prefilled text is not run through
            // the range check.
            if (sensorState != null) {
                editText.setText(String.valueOf(GlucoseUnits.formatForDisplay(sensorState.getTrendRate(), activity)));
            }
            done.setAlpha(1f);
            done.setEnabled(true);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Empty text, or text starting with a dot such as ".5", disables Done without
                // showing an error message.
                if (editText.getText().toString().equals("") || editText.getText().toString().startsWith(".")) {
                    done.setAlpha(0.3f);
                    done.setEnabled(false);
                } else {
                    try {
                        // When the unit is not mmol the accepted range is 50 to 400 inclusive. For
                        // example, "45" disables Done and shows the error, while "120" hides the
                        // error and enables Done.
                        if (!GlucoseUnits.isMmol(activity)) {
                            if (Float.valueOf(s.toString()) < 50 || Float.valueOf(s.toString()) > 400) {
                                done.setAlpha(0.3f);
                                done.setEnabled(false);
                                textViewError.setVisibility(View.VISIBLE);
                                String error = activity.getResources().getString(R.string.pleaseTypeValueOf)
                                        + (LinkBluConPreferences.getGlucoseUnit(activity))
                                        + activity.getResources().getString(R.string.betweenThe) + 50 + activity.getResources().getString(R.string.to400);
                                textViewError.setText(error);
                            } else {
                                textViewError.setVisibility(View.GONE);
                                done.setAlpha(1f);
                                done.setEnabled(true);
                            }
                        } else {
                            // For mmol the range is 2.8 to 23 inclusive. For example, "2.5" or
                            // "23.5" is rejected and "5.5" is accepted.
                            if (s.toString().equals(".") || Float.valueOf(s.toString()) > 23 || Float.valueOf(s.toString()) < 2.8f) {
                                done.setAlpha(0.3f);
                                done.setEnabled(false);
                                textViewError.setVisibility(View.VISIBLE);
                                String error = activity.getResources().getString(R.string.pleaseTypeValueOf)
                                        + (LinkBluConPreferences.getGlucoseUnit(activity))
                                        + activity.getResources().getString(R.string.betweenThe) + 2.8 + activity.getResources().getString(R.string.to23);
                                textViewError.setText(error);
                            } else {
                                textViewError.setVisibility(View.GONE);
                                done.setAlpha(1f);
                                done.setEnabled(true);
                            }
                        }
                    } catch (Exception e) {
                        db.logEvent(activity, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                "logError", "", true, e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.logEvent(activity, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                        "logVerbose", "Blood Glucose Note Done Clicked.", false, null);
                // The note type is fixed at 5, and the value is stored in the trendRate field
                // after GlucoseUnits converts it from the display unit to the stored unit.
                // sensorState is used here without a null check, so add mode needs a non-null
                // state to be passed in.
                sensorState.setNoteType(5);
                float trend = GlucoseUnits.toStoredValue(activity, Float.valueOf(editText.getText().toString()));
                sensorState.setTrendRate(trend);
                // The note's time is the moment Done is pressed, stored in sensorStart.
                sensorState.setSensorStart(System.currentTimeMillis());
                // Add mode inserts a new note, while edit mode updates the existing note from the
                // same SensorState.
                if (!verify) {
                    db.insertGlucoseNote(sensorState, activity);
                } else {
                    db.updateNoteGlucose(sensorState, activity);
                }
                // After saving, the dialog closes and MainActivity is told to show page 8.
                dialog.dismiss();
                ((MainActivity)activity).showPage(8);
            }
        });
        dialog.findViewById(R.id.cancleBlood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.logEvent(activity, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                        "logVerbose", "Blood Glucose Note Cancel Clicked.", false, null);
                dialog.dismiss();
            }
        });
    }
}
