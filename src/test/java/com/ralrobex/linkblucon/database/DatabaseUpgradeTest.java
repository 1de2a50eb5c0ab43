/*
 * Builds a database by hand in the older table layout at version 9, then opens it through
 * GlucoseDatabase so its upgrade runs. The test checks that the notes and the reading survive,
 * that each note gets its own UUID and that the version is raised.
 */
package com.ralrobex.linkblucon.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.data.SensorState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** An app update that finds the database of an older version. */
@RunWith(AppTestRunner.class)
public class DatabaseUpgradeTest {

    /** Version 9: readings still in GlucoseHistory, notes without the columns later versions added. */
    @Test
    public void notesAndReadingsOfVersion9StayWithAUuidEach() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The file name has to be the one GlucoseDatabase opens; otherwise the helper would create
        // a new, empty database and nothing would be upgraded.
        SQLiteDatabase old = ctx.openOrCreateDatabase("BluConGlucoseDataBase.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE GlucoseHistory(GlucoseId INTEGER PRIMARY KEY AUTOINCREMENT, GlucoseValue FLOAT, XGlucoseValue TEXT,"
                + " Timestamp INT, GlucoseMeasurement TEXT, PatchName TEXT, PatchStatus TEXT, PostStatus INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE NotesDB(NoteId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Note INT, BloodGlucose FLOAT, DateAndTime LONG,"
                + " Food TEXT, CarbsServings FLOAT, RAI INT, LAI INT, Excercise TEXT, ExcTime TEXT, Comments TEXT, PatientId TEXT, CurrentDateTime LONG)");
        old.execSQL("INSERT INTO GlucoseHistory(GlucoseValue, Timestamp, GlucoseMeasurement) VALUES (120, 1705311000000, 'mg/dL')");
        old.execSQL("INSERT INTO NotesDB(Note, Comments, DateAndTime) VALUES (4, 'felt dizzy', 1705311000000), (4, 'felt fine', 1705311060000)");
        // The version is set and the connection closed before the helper opens the file, so the
        // helper reads 9 and upgrades from there to 19.
        old.setVersion(9);
        old.close();

        GlucoseDatabase db = new GlucoseDatabase(ctx);
        List<SensorState> notes = db.getActiveNotes();
        assertEquals(2, notes.size());
        // The later note, 60000 ms newer, comes first; its comment text is read back through
        // getMaxIndex.
        assertEquals("felt fine", notes.get(0).getMaxIndex());
        assertNotNull(notes.get(0).getNoteUuid());
        // Both notes have type 4, so distinct UUIDs show that each row gets its own.
        assertNotEquals(notes.get(0).getNoteUuid(), notes.get(1).getNoteUuid());
        assertEquals(120f, db.getAllReadings().get(0).getGlucose(), 0f);
        assertEquals(19, db.getReadableDatabase().getVersion());
    }
}
