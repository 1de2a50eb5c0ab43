/*
 * Opens a dialog to add or edit a medicine note and saves it through the glucose database. For a
 * new note the done button stays dim and disabled until text is typed; for an edit the text is
 * prefilled from the note and the button starts enabled. Saving writes into the given note,
 * inserts or updates it, closes the dialog and moves the host MainActivity to page 8; cancel only
 * logs and closes.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.helper.AppUtils;

public class MedicineDialog{

    public MedicineDialog(final Activity activity, final boolean isEdit, final SensorState note){
        final Dialog dialog=AppUtils.createDialog(activity,R.layout.dialog_medicine,activity.getString(R.string.MedicineDialogTitle));
        dialog.show();
        final GlucoseDatabase database=new GlucoseDatabase(activity);

        final EditText editTextMedicine = (EditText) dialog.findViewById(R.id.txtMedicine);
        final Button doneButton = (Button) dialog.findViewById(R.id.doneMedicine);

        // Alpha 0.3 together with setEnabled(false) marks done as unavailable. An edit starts
        // enabled even if the prefilled text is empty, until the watcher runs on the next change.
        if(!isEdit) {
            doneButton.setAlpha(.3f);
            doneButton.setEnabled(false);
        }else{
            if(note!=null) editTextMedicine.setText(note.getFirmware());
            doneButton.setAlpha(1f);
            doneButton.setEnabled(true);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                database.logEvent(activity, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Medicine Done Clicked.", false, null);
                // Type and save time (sensor start) are set on every save, edits included; the
                // picked note time stays in timestamp.
                note.setNoteType(6);
                // The raw text is stored untrimmed, so a note of only spaces passes the non-empty
                // check below.
                note.setFirmware(editTextMedicine.getText().toString());
                note.setSensorStart(System.currentTimeMillis());
                if(!isEdit){
                    database.insertMedicineOrCommentNote(note, activity,true);
                }else{
                    database.updateNoteMedicineOrComment(note, activity,true);
                }
                // showPage runs after dismiss; the cast requires the activity to be a
                // MainActivity.
                dialog.dismiss();
                ((MainActivity)activity).showPage(8);
            }
        });

        editTextMedicine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Recomputes the button state on every change, so clearing an edited note also
                // disables done.
                if(!editTextMedicine.getText().toString().equals("")){
                    doneButton.setAlpha(1f);
                    doneButton.setEnabled(true);
                }else{
                    doneButton.setAlpha(.3f);
                    doneButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        dialog.findViewById(R.id.cancleMedicine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                database.logEvent(activity, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()), "logVerbose", "Medicine Cancel Clicked.", false, null);
                dialog.dismiss();
            }
        });
    }
}
