/*
 * Drives adding each kind of note under Robolectric, from the notes page MainActivity opens
 * through the add-note button. setUp signs in against a local BackendServer and, before the
 * activity is built, sets mmol/L, servings as the carbohydrate unit and 15 per serving, so the
 * dialogs and list use them. Every note goes through startNote, which opens the shared time
 * dialog, fixes date and time, and returns the type's own dialog for the test to fill. Tests check
 * the GlucoseDatabase's active notes (timestamp to the minute, patch info set to the user id), the
 * rendered note list, and that a time chosen before the date is kept.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NewNoteFragmentTest {

    private BackendServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn(server, ctx);
        // Preferences are written before the activity is built so the notes page reads them.
        LinkBluConPreferences.setGlucoseUnit(ctx, "mmol/L");
        LinkBluConPreferences.setCarbohydrateUnit(ctx, "servings");
        LinkBluConPreferences.setServings(ctx, 15f);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        activity.findViewById(R.id.buttonAddNote).performClick();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** On the notes page taps add, then the type, picks 15 Jan 2024 09:30 and returns the type's dialog. */
    private Dialog startNote(int typeButton) {
        // Idling first lets the notes page from setUp, or the previous note's save, settle.
        TestSupport.idle();
        activity.findViewById(R.id.fragmentAddNoteButton).performClick();
        TestSupport.idle();
        activity.findViewById(typeButton).performClick();
        // Choosing a type opens the time dialog, which holds the time picker and opens the date
        // dialog.
        Dialog time = ShadowDialog.getLatestDialog();
        time.findViewById(R.id.textDate).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.dialogDatePicker)).updateDate(2024, 0, 15);
        date.findViewById(R.id.doneDialogPicker).performClick();
        TimePicker picker = time.findViewById(R.id.dialogTimePicker);
        picker.setHour(9);
        picker.setMinute(0);
        // Setting 0 first means the final 30 always differs from the value before it.
        picker.setMinute(30);
        time.findViewById(R.id.doneDialogPicker).performClick();
        TestSupport.idle();
        // Once time is confirmed, the type's own dialog is the newest.
        return ShadowDialog.getLatestDialog();
    }

    private void type(Dialog dialog, int field, String text, int done) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(done).performClick();
    }

    /** A number picker turned by the user (setValue alone tells no listener). */
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        // The listener can be null when a dialog sets none; otherwise it gets the old and new
        // values as a real spin would.
        if (listener != null) listener.onValueChange(picker, old, value);
    }

    @Test
    public void eachNoteTypeIsStoredAtThePickedTimeAndListed() throws Exception {
        Dialog meal = startNote(R.id.viewNoteFood);
        ((Spinner) meal.findViewById(R.id.noteSpinnerFoodSelection)).setSelection(2);
        TestSupport.idle();
        // Adding food without the lookup opens a dialog that asks for servings.
        meal.findViewById(R.id.addFoodWithOutCalorieking).performClick();
        type(ShadowDialog.getLatestDialog(), R.id.noteServingsValue, "3", R.id.doneFoodDialog);
        Dialog rapid = startNote(R.id.viewNoteRapidInsulin);
        turn(rapid.findViewById(R.id.rapidAndLongPicker), 6);
        rapid.findViewById(R.id.doneRapidAndLongInsulin).performClick();
        Dialog lasting = startNote(R.id.viewNoteLongInsulin);
        turn(lasting.findViewById(R.id.rapidAndLongPicker), 22);
        lasting.findViewById(R.id.doneRapidAndLongInsulin).performClick();
        Dialog exercise = startNote(R.id.viewNoteExercise);
        ((Spinner) exercise.findViewById(R.id.spinnerExercise)).setSelection(2);
        TestSupport.idle();
        turn(exercise.findViewById(R.id.hourNumber), 1);
        turn(exercise.findViewById(R.id.minNumber), 15);
        exercise.findViewById(R.id.doneExerciseDialog).performClick();
        type(startNote(R.id.viewNoteComment), R.id.txtComment, "felt dizzy", R.id.doneComment);
        // Entered in mmol/L, the unit set in setUp.
        type(startNote(R.id.viewNoteBloodGlucose), R.id.noteBloodValue, "6.1", R.id.doneBlood);
        type(startNote(R.id.viewNoteMedicine), R.id.txtMedicine, "metformin 500", R.id.doneMedicine);
        TestSupport.idle();

        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        List<SensorState> stored = new GlucoseDatabase(activity).getActiveNotes();
        // One note per type, seven in all.
        assertEquals(7, stored.size());
        for (SensorState note : stored) {
            assertEquals("2024-01-15 09:30", minute.format(new Date(note.getTimestamp())));
            // Each note's patch info holds the signed-in user's id.
            assertEquals(LinkBluConPreferences.getUserId(activity), note.getPatchInfo());
        }
        ListView list = activity.findViewById(R.id.listNote);
        // A TreeSet compares the rows regardless of list order, since all share the same time.
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.timeNote) + " " + text(row, R.id.NOTE) + ": " + text(row, R.id.noteDetails));
        }
        assertEquals(new TreeSet<>(Arrays.asList("09:30 AM Food: Lunch, 3 servings", "09:30 AM Rapid Acting Insulin: 6 units",
                "09:30 AM Long Acting Insulin: 22 units", "09:30 AM Exercise: Running, 1 h 15 min", "09:30 AM Comment: felt dizzy",
                "09:30 AM Blood Glucose: 6.1 mmol/L", "09:30 AM Medicine: metformin 500")), rows);
    }

    @Test
    public void aTimeSetBeforeTheDateIsKept() throws Exception {
        TestSupport.idle();
        activity.findViewById(R.id.fragmentAddNoteButton).performClick();
        TestSupport.idle();
        activity.findViewById(R.id.viewNoteComment).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker picker = time.findViewById(R.id.dialogTimePicker);
        // Time is set to 00:00 before any date is chosen.
        picker.setHour(0);
        picker.setMinute(0);
        time.findViewById(R.id.textDate).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.dialogDatePicker)).updateDate(2024, 0, 15);
        date.findViewById(R.id.doneDialogPicker).performClick();
        time.findViewById(R.id.doneDialogPicker).performClick();
        TestSupport.idle();
        type(ShadowDialog.getLatestDialog(), R.id.txtComment, "felt dizzy", R.id.doneComment);
        long stored = new GlucoseDatabase(activity).getActiveNotes().get(0).getTimestamp();
        // Choosing the date afterwards must not reset the hour and minute set earlier.
        assertEquals("2024-01-15 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(stored)));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
