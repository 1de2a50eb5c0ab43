/*
 * Drives the main screen's note list end to end against a local backend. A signed-in session is
 * stored in preferences before the activity starts. Seven notes of types 0 to 6 are then inserted
 * straight into the database. Each note is opened from the list, edited through its dialog,
 * checked against both the view text and what the backend received, and deleted. The helpers find
 * a note's row and dialog by its type, which relies on the list being newest first and on each
 * type having exactly one active note.
 */
package com.ralrobex.linkblucon.adapter;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class NoteListAdapterTest {

    private BackendServer server;
    /**
     * Backend account whose id and token go into preferences; its notes map holds each uploaded
     * note as JSON, keyed by note uuid.
     */
    private BackendServer.User user;
    private MainActivity activity;
    private GlucoseDatabase db;

    @Before
    public void setUp() throws Exception {
        // The backend is started and wired to the app before the activity is built, because the
        // activity validates the stored session when it starts.
        server = BackendServer.start();
        server.useForApp();
        Context ctx = RuntimeEnvironment.getApplication();
        // The account is registered with the MD5 of the password, while preferences below keep the
        // plain text.
        user = server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
        LinkBluConPreferences.setEmail(ctx, "ann@example.com");
        LinkBluConPreferences.setPassword(ctx, "secret1");
        LinkBluConPreferences.setUserId(ctx, user.id);
        LinkBluConPreferences.setLoginToken(ctx, user.token);
        // The session is fully stored in preferences before the activity is set up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uploads go once the main screen has found the session valid.
        TestSupport.waitFor(() -> !LinkBluConPreferences.isLoggedOut(ctx));
        // Test-side handle used both to insert notes and to read back which of them are still
        // active.
        db = new GlucoseDatabase(activity);
        activity.findViewById(R.id.buttonAddNote).performClick();
        // idle() lets the add-note click's work run before any test inserts notes.
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SensorState note(int type) {
        SensorState n = new SensorState();
        // Each type gets its own minute: type 0 at the base time and type 6 six minutes later, so
        // higher types are newer and come earlier in the list.
        n.setTimestamp(1705311000000L + type * 60000L);
        n.setPatchInfo(user.id);
        n.setNoteType(type);
        return n;
    }

    /** Taps the list row of the note of this type (rows are newest first) and returns the view dialog. */
    private Dialog open(int type) {
        ListView list = activity.findViewById(R.id.listNote);
        // The row index is the number of active notes with a higher type, since those are newer
        // and listed first. For type 4 with all seven present, types 5 and 6 give row 2. Deleted
        // lower types drop out of the count, so the index stays right during the deletion loop.
        int row = (int) db.getActiveNotes().stream().filter(x -> x.getNoteType() > type).count();
        // getView builds the row with its click listener, so clicking the built view acts like
        // tapping that row.
        list.getAdapter().getView(row, null, list).performClick();
        // This is the note's view dialog only if the click really opened one; otherwise it is
        // whatever dialog was shown last.
        return ShadowDialog.getLatestDialog();
    }

    private static String details(Dialog view) {
        return ((TextView) view.findViewById(R.id.noteDetails)).getText().toString();
    }

    private Dialog edit(int type) {
        // The edit button inside the view dialog opens a second dialog, which then becomes the
        // latest one.
        open(type).findViewById(R.id.edit).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String uuidOf(int type) {
        // Returns the first active note of the type, so a duplicate type would hide the second
        // note.
        for (SensorState n : db.getActiveNotes()) if (n.getNoteType() == type) return n.getNoteUuid();
        throw new AssertionError("no note of type " + type);
    }

    @Test
    public void eachNoteIsViewedEditedDeletedAndUploaded() throws Exception {
        // Each type is stored through its own insert call, and comments and medicine share one
        // method chosen by its boolean.
        SensorState n = note(0); n.setTrendCode(1); n.setGlucose(45); db.insertFoodNote(n, activity);
        n = note(1); n.setState(6); db.insertRaiNote(n, activity);
        n = note(2); n.setAge(22); db.insertLaiNote(n, activity);
        n = note(3); n.setFlags(1); n.setAddress("1:15"); db.insertExerciseNote(n, activity);
        n = note(4); n.setMaxIndex("felt dizzy"); db.insertMedicineOrCommentNote(n, activity, false);
        n = note(5); n.setTrendRate(135); db.insertGlucoseNote(n, activity);
        n = note(6); n.setFirmware("metformin 500"); db.insertMedicineOrCommentNote(n, activity, true);
        // The upload's reply refreshes the list.
        ListView list = activity.findViewById(R.id.listNote);
        // Inserts upload asynchronously, so the test waits until both the list and the backend
        // hold all seven notes.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 7 && user.notes.size() == 7);
        assertEquals("felt dizzy", details(open(4)));

        // Each edit opens the view dialog and then the edit dialog, sets a new value and confirms
        // it.
        Dialog d = edit(0);
        ((EditText) d.findViewById(R.id.noteServingsValue)).setText("60");
        d.findViewById(R.id.doneFoodDialog).performClick();
        d = edit(1);
        ((NumberPicker) d.findViewById(R.id.rapidAndLongPicker)).setValue(8);
        d.findViewById(R.id.doneRapidAndLongInsulin).performClick();
        d = edit(2);
        ((NumberPicker) d.findViewById(R.id.rapidAndLongPicker)).setValue(30);
        d.findViewById(R.id.doneRapidAndLongInsulin).performClick();
        d = edit(3);
        // The exercise dialog's posted work must run before its minute picker is used.
        TestSupport.idle();
        NumberPicker minutes = d.findViewById(R.id.minNumber);
        minutes.setValue(45);
        // setValue does not fire the listener, so the change from 15 to 45 is delivered by hand.
        // Together with the hour of 1 from the insert, this gives 1:45.
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 15, 45);
        d.findViewById(R.id.doneExerciseDialog).performClick();
        d = edit(4);
        ((EditText) d.findViewById(R.id.txtComment)).setText("felt fine");
        d.findViewById(R.id.doneComment).performClick();
        d = edit(5);
        ((EditText) d.findViewById(R.id.noteBloodValue)).setText("142");
        d.findViewById(R.id.doneBlood).performClick();
        d = edit(6);
        ((EditText) d.findViewById(R.id.txtMedicine)).setText("metformin 850");
        d.findViewById(R.id.doneMedicine).performClick();
        // Only the medicine edit is awaited. The test relies on this last upload arriving after
        // the earlier ones.
        TestSupport.waitFor(() -> "metformin 850".equals(user.notes.get(uuidOf(6)).optString("medicine")));

        String[] uuids = new String[7];
        // shown[type] is the expected view text. uploaded holds key and value pairs, so type t's
        // key is at 2t and its value at 2t+1; for example, type 3 checks exc_time = 1:45.
        String[] shown = {"Lunch, 60 grams", "8 units", "30 units", "Running, 1 h 45 min", "felt fine", "142 mg/dL", "metformin 850"};
        String[] uploaded = {"carbs_servings", "60", "RAI", "8", "LAI", "30", "exc_time", "1:45", "comments", "felt fine",
                "blood_glucose", "142", "medicine", "metformin 850"};
        for (int type = 0; type < 7; type++) {
            String uuid = uuids[type] = uuidOf(type);
            JSONObject sent = user.notes.get(uuid);
            // The uploaded note field carries the type number.
            assertEquals(type, sent.getInt("note"));
            assertEquals(uploaded[2 * type + 1], sent.getString(uploaded[2 * type]));
            Dialog view = open(type);
            assertEquals(shown[type], details(view));
            view.findViewById(R.id.delete).performClick();
            // Soft delete: hidden at once, the row itself stays until the server has the deletion.
            assertTrue(db.getActiveNotes().stream().noneMatch(x -> x.getNoteUuid().equals(uuid)));
            assertNotNull(db.getNote(uuid));
        }
        // Once the pending uploads finish, every deleted row is gone locally and the backend holds
        // no notes.
        TestSupport.finishAsyncTasks();
        assertTrue(Arrays.stream(uuids).allMatch(u -> db.getNote(u) == null));
        assertTrue(user.notes.isEmpty());
    }
}
