/*
 * Shows a titled dialog for typing a comment note, which is stored in the note's maxIndex with
 * note type 4 and the current time. It either inserts a new note or updates the given one, and
 * then switches the main activity to page 8.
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
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

public class CommentDialog {

    /**
     * When isEdit is false, note is still written to and inserted on Done, so callers pass a fresh
     * SensorState rather than null.
     */
    public CommentDialog(final Activity activity, final boolean isEdit, final SensorState note) {
        Dialog dialog;
        String title = activity.getString(R.string.CommentDialogTitle);
        dialog = AppUtils.createTitledDialog(activity, R.layout.dialog_comment, title);
        dialog.show();


        final GlucoseDatabase database = new GlucoseDatabase(activity);
        final EditText commentField = dialog.findViewById(R.id.txtComment);

        final Button done = dialog.findViewById(R.id.doneComment);
        // A new comment starts with Done dimmed and disabled until text is typed; an edit starts
        // enabled with the old text filled in.
        if (!isEdit) {
            done.setAlpha(0.3f);
            done.setEnabled(false);
        } else {
            // The comment text is kept in the note's maxIndex.
            if (note != null)
                commentField.setText(note.getMaxIndex());
            done.setAlpha(1.0f);
            done.setEnabled(true);
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                database.logEvent(activity, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Comment Done Clicked.", false, null);
                // Type 4 marks the note as a comment, and the timestamp is reset to the moment
                // Done is pressed, even when editing.
                note.setNoteType(4);
                note.setMaxIndex(commentField.getText().toString());
                note.setSensorStart(System.currentTimeMillis());

                // The same isEdit flag chooses between inserting a new row and updating the
                // existing one.
                if (!isEdit) {
                    database.insertMedicineOrCommentNote(note, activity, false);
                } else
                    database.updateNoteMedicineOrComment(note, activity, false);

                // After saving, the dialog closes and the notes page (8) is shown;
                // activity must be a MainActivity.
                dialog.dismiss();
                ((MainActivity) activity).showPage(8);
            }
        });
        commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Checked on every change, so clearing all text dims and disables Done again, and
                // the first typed character enables it.
                if (commentField.getText().toString().equals("")) {
                    done.setAlpha(0.3f);
                    done.setEnabled(false);
                } else {

                    done.setAlpha(1.0f);
                    done.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Cancel only logs and closes the dialog; the note is left unchanged and nothing is saved.
        dialog.findViewById(R.id.cancleComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                database.logEvent(activity, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Comment Cancel Clicked.", false, null);
                dialog.dismiss();
            }
        });

    }


}
