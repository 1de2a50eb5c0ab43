/*
 * Lists logbook entries, either user notes or calibration blood-glucose entries, and lets the user
 * view, edit or delete a note from a dialog. getView inflates a fresh row on every call, fills it
 * by entry kind and attaches a click listener; note rows fetch the full note from the database by
 * key only when clicked. One database object serves the click handlers for logging, lookup,
 * deletion and reloading the notes list. When the list is empty the adapter still reports one row,
 * which shows a no-notes message. reload and the delete handler replace the notes field and call
 * notifyDataSetChanged so the list redraws.
 */
package com.ralrobex.linkblucon.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.data.SensorSummary;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.dialog.BloodGlucoseDialog;
import com.ralrobex.linkblucon.dialog.CommentDialog;
import com.ralrobex.linkblucon.dialog.ExerciseDialog;
import com.ralrobex.linkblucon.dialog.FoodDialog;
import com.ralrobex.linkblucon.dialog.InsulinDialog;
import com.ralrobex.linkblucon.dialog.MedicineDialog;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.List;

public class NoteListAdapter extends ArrayAdapter<SensorSummary>
{

    private Context context;
    /**
     * Created in the constructor from the same context and used for event logging, note lookups,
     * deletion and reloading.
     */
    private GlucoseDatabase database = null;
    /**
     * getCount and getView read this field rather than the adapter's own list, so replacing it and
     * calling notifyDataSetChanged is enough to change what they show.
     */
    private List<SensorSummary> notes;

    public NoteListAdapter(Context context, int textViewResourceId,
                                    List<SensorSummary> objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.notes = objects;
        database = new GlucoseDatabase(context);
    }

    @Override
    public  long getItemId(int position) {
        // Ids are the row positions, so an id does not follow its entry when the list is reloaded.
        return position;
    }

    @Override
    public  int  getCount() {
        // An empty list still reports one row so the no-notes message can be drawn; getView checks
        // notes.size() and never indexes the empty list.
        return  notes.size() > 0 ? notes.size() : 1;
    }

    @Override
    public  View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new row and ignores any recycled view. Assigning it to
            // convertView too means the catch path returns this new row when a later step fails,
            // rather than the recycled one.
            View rowView = convertView = inflator.inflate(R.layout.fragment_note_list_items, null);
            ImageView icon                = (ImageView) rowView.findViewById(R.id.imageNote);
            TextView timeNote             = (TextView) rowView.findViewById(R.id.timeNote);
            TextView noteDayOfMonth       = (TextView) rowView.findViewById(R.id.noteDayOfMonth);
            TextView noteMonth            = (TextView) rowView.findViewById(R.id.noteMonth);
            TextView noteYear             = (TextView) rowView.findViewById(R.id.noteYear);
            TextView note                 = (TextView) rowView.findViewById(R.id.NOTE);
            TextView noteDetails          = (TextView) rowView.findViewById(R.id.noteDetails);
            TextView calories             = (TextView) rowView.findViewById(R.id.calories);
            TextView noNoteDataFound      = (TextView) rowView.findViewById(R.id.noNoteDataFound);


            if (notes.size()>0) {
                noNoteDataFound.setVisibility(View.GONE);
                SensorSummary sensorSummary = notes.get(position);

                // Index 1 marks a user note; any other index is shown as a calibration entry that
                // cannot be edited.
                if(sensorSummary.getIndex() == 1){
                    noteDayOfMonth.setText(sensorSummary.getSerial());
                    noteMonth.setText(sensorSummary.getName());
                    noteYear.setText(sensorSummary.getCode());

                    float value             = sensorSummary.getLevel();
                    // The trend field carries the key passed to getNote on click. It is
                    // captured as final so the listener can use it.
                    final String uuid       = sensorSummary.getTrend();
                    long timei              = sensorSummary.getTimestamp();
                    timeNote.setText(AppUtils.formatTimeAmPm(timei));
                    // The minutes field holds the note type here and chooses both the label and
                    // the icon.
                    note.setText(AppUtils.getNoteTypeLabel(sensorSummary.getMinutes(),context));
                    noteDetails.setText(sensorSummary.getInfo());
                    icon.setImageResource(AppUtils.getNoteIconRes(sensorSummary.getMinutes()));
                    // A nonzero rate is rounded and followed by the calorie string, so 249.6 shows
                    // as 250 plus that string; zero shows a single space.
                    calories.setText(sensorSummary.getRate() != 0 ? String.valueOf(Math.round(sensorSummary.getRate()))+context.getResources().getString(R.string.calorie) : " ");

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The note is read fresh from the database at click time; if none
                            // matches the key, the click does nothing.
                            final SensorState note1 = database.getNote(uuid);
                            if(note1 != null){
                                // On API 22 and later the dialog uses the light Material dialog
                                // theme, otherwise the default dialog theme.
                                final Dialog dialog1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1?new Dialog(context,  android.R.style.Theme_Material_Light_Dialog) : new Dialog(context);
                                dialog1.setContentView(R.layout.view_note_dialog);
                                dialog1.setCanceledOnTouchOutside(false);
                                dialog1.setTitle(NoteListAdapter.this.context.getResources().getString(R.string.Note));
                                dialog1.show();
                                // Type 7 notes keep the edit button but show it disabled and
                                // faded; the edit handler below also refuses type 7.
                                if(note1.getNoteType() == 7) {
                                    dialog1.findViewById(R.id.edit).setEnabled(false);
                                    dialog1.findViewById(R.id.edit).setAlpha(0.3f);
                                }
                                dialog1.findViewById(R.id.icon).setBackgroundResource(AppUtils.getNoteIconRes(note1.getNoteType()));
                                ((TextView) dialog1.findViewById(R.id.note)).setText(AppUtils.getNoteTypeLabel(note1.getNoteType(), context));
                                ((TextView) dialog1.findViewById(R.id.noteDetails)).setText(AppUtils.describeEntry(context, note1));
                                ((TextView)  dialog1.findViewById(R.id.calories)).setText(note1.getRawValue() == 0 ? " " : String.valueOf(Math.round(note1.getRawValue())) + " Calories");
                                dialog1.show();
                                final Dialog finalDialog = dialog1;
                                dialog1.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Cancel only logs and closes the dialog; the list is left
                                        // as it is.
                                        database.logEvent(NoteListAdapter.this.context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose", "Notes list Cancel Clicked.", false, null);
                                        finalDialog.dismiss();
                                    }
                                });
                                dialog1.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        database.logEvent(NoteListAdapter.this.context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose", "Notes list Delete Clicked.", false, null);
                                        finalDialog.dismiss();
                                        // The note is deleted by the UUID of the loaded note, not
                                        // by the trend key the row used for the lookup.
                                        database.deleteNote(note1.getNoteUuid(), context);
                                        // If no active notes remain, the notes page is rebuilt
                                        // instead of refreshed. That path casts context to
                                        // MainActivity and throws if it is anything else.
                                        if (database.getActiveNotes().size() > 0) {
                                            // The fresh list replaces the field, and the old list
                                            // object is left untouched here, unlike in reload.
                                            notes = database.getLogbookEntries(context);
                                            notifyDataSetChanged();
                                        }else{
                                            ((MainActivity) NoteListAdapter.this.context).showPage(8);
                                        }
                                    }
                                });
                                dialog1.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        database.logEvent(NoteListAdapter.this.context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose", "Notes list Edit Clicked.", false, null);
                                        finalDialog.dismiss();
                                        // Types 0 to 6 open the matching editor dialog in edit
                                        // mode with this note, and types 1 and 2 both use
                                        // InsulinDialog, told apart by 'R' and 'L'. Each of these
                                        // casts needs context to be an Activity. Type 7 and any
                                        // unknown type only show the not-editable toast.
                                        switch (note1.getNoteType()) {
                                            case 0: {
                                                new FoodDialog((Activity) context, true, note1);
                                                break;
                                            }
                                            case 1: {
                                                new InsulinDialog((Activity) context, 'R', true, note1);
                                                break;
                                            }
                                            case 2: {
                                                new InsulinDialog((Activity) context, 'L', true,note1);
                                                break;
                                            }
                                            case 3: {
                                                new ExerciseDialog((Activity) context, true, note1);
                                                break;
                                            }
                                            case 4: {
                                                new CommentDialog((Activity) context, true,note1);
                                                break; // comments
                                            }
                                            case 5: {
                                                new BloodGlucoseDialog((Activity) context, true, note1);
                                                break;
                                            }
                                            case 6: {
                                                new MedicineDialog((Activity) context, true, note1);
                                                break;
                                            }
                                            case 7:{
                                                Toast.makeText(context,
                                                        context.getResources().getString(R.string.notEditable),Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                            default: {
                                                Toast.makeText(context,
                                                        context.getResources().getString(R.string.notEditable),Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }else {
                    // Calibration rows show the start time and the glucose value followed by a
                    // space and the stored unit preference, so a glucose of 110 reads as 110 and
                    // then the unit name.
                    noteDayOfMonth.setText(sensorSummary.getSerial());
                    noteMonth.setText(sensorSummary.getName());
                    noteYear.setText(sensorSummary.getCode());
                    timeNote.setText(AppUtils.formatTimeAmPm(sensorSummary.getStartTime()));
                    note.setText(context.getResources().getString(R.string.calibratedBG));
                    noteDetails.setText(sensorSummary.getGlucose() + " " + LinkBluConPreferences.getGlucoseUnit(context));
                    icon.setImageResource(R.mipmap.double_calibration);

                    // Clicking a calibration row only logs the click and shows the not-editable
                    // toast.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            database.logEvent(NoteListAdapter.this.context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logVerbose", "Calibrated BG Note Clicked.", false, null);

                            Toast.makeText(context, context.getResources().getString(R.string.notEditable), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }else{
                // This branch runs only for the single placeholder row that getCount reports for
                // an empty list.
                noNoteDataFound.setVisibility(View.VISIBLE);
                noNoteDataFound.setText(context.getResources().getString(R.string.noNotes));
            }
            return rowView;
        } catch (Exception ex) {
            // The exception is written to the event log, and whatever row was inflated is still
            // returned below so the list has a view to lay out.
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError", "", true, ex);
            ex.printStackTrace();
        }
        return convertView;
    }

    public  void reload() {
        // The current list object is emptied before the field is pointed at the new list, so any
        // other holder of that object, such as the list given to the constructor, also sees it
        // empty.
        this.notes.clear();
        this.notes = database.getLogbookEntries(context);
        notifyDataSetChanged();
    }
}
