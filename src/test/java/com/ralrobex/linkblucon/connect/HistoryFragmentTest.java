/*
 * Drives the History screen of MainActivity end to end under Robolectric, against a local
 * BackendServer with a signed-in user and app external storage. Most tests seed the
 * GlucoseDatabase with readings and a blood-glucose note, open History through the navigation
 * drawer, and wait until the list adapter reaches the expected count before reading rows back as
 * text. Other tests cover exporting the rows to CSV and sharing them once the storage permission
 * is granted, a CsvWriter whose destination fails, and pulling readings from the backend for a
 * chosen day through the Pull and date-picker dialogs. A fresh server is started before each test
 * and stopped after it.
 */
package com.ralrobex.linkblucon.connect;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrobex.linkblucon.CsvWriter;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.ReadingSummary;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Scanner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// NATIVE as ReportsFragmentTest: the reader library MainActivity loads binds to one Robolectric sandbox per JVM.
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryFragmentTest {

    private BackendServer server;
    private BackendServer.User user;
    /**
     * The application context used both for database inserts and for reading shared files back
     * through its content resolver.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * main and list are set only by openHistory, so row and pullFrom work only after it has run.
     */
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The server has to be running and made the app's backend before signIn, which is given
        // it; the returned user is what pullsHistoryFromTheChosenDay fills with server-side
        // readings.
        server = BackendServer.start();
        server.useForApp();
        TestSupport.useAppExternalStorage();
        user = TestSupport.signIn(server, ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openHistory() throws Exception {
        // setup() takes the activity through its whole start-up before the drawer is used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Idling lets the fragment change and its loading run; without it the list lookup below
        // can find nothing.
        TestSupport.idle();
        list = main.findViewById(R.id.listViewHistory);
    }

    private String row(int i) {
        // The adapter's items are ReadingSummary objects; index 0 marks a reading, which shows its
        // value, and any other index shows the trend text, so a reading renders as "19:05 60.0"
        // and the stored note as "12:00 Blood Glucose".
        ReadingSummary r = (ReadingSummary) list.getAdapter().getItem(i);
        return r.getCode() + " " + (r.getIndex() == 0 ? String.valueOf(r.getValue()) : r.getTrend());
    }

    /** A blood-glucose note (type 5) of 110 mg/dL yesterday at 12:00, stored as BloodGlucoseDialog stores it. */
    private void storeNote() {
        SensorState note = new SensorState();
        note.setTimestamp(TestSupport.daysAgo(1, 12, 0));
        // Type 5 with the value carried in trendRate; the CSV test expects it exported as "110
        // mg/dL".
        note.setNoteType(5);
        note.setTrendRate(110);
        new GlucoseDatabase(ctx).insertGlucoseNote(note, ctx);
    }

    @Test
    public void listsReadingsAndNotesNewestFirst() throws Exception {
        TestSupport.twoDaysOfReadings(ctx);
        storeNote();
        openHistory();
        // The list fills asynchronously, so the test polls for 9 rows: the 8 readings of
        // twoDaysOfReadings plus the note.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 9);
        // Newest first: yesterday's four readings with the 12:00 note between 13:00 and 07:30,
        // then the four of the day before.
        String[] expected = {"19:05 60.0", "13:00 120.0", "12:00 Blood Glucose", "07:30 300.0", "01:30 200.0",
                "19:00 150.0", "13:00 100.0", "07:00 65.0", "01:00 50.0"};
        for (int i = 0; i < 9; i++) assertEquals(expected[i], row(i));
    }

    @Test
    public void aRowReusedForACalibratedReadingDropsTheNoteText() throws Exception {
        storeNote();
        long time = TestSupport.daysAgo(1, 8, 0);
        // A reading yesterday at 08:00, older than the 12:00 note, so the note is row 0 and this
        // reading row 1.
        new GlucoseDatabase(ctx).insertReading(new Record(150, 150, time, AppUtils.toTimeInt(time), AppUtils.toDateInt(time),
                "mg/dL", "true", "patch1", "ok", "hex1", 0, 0), ctx, false);
        openHistory();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is rendered first and its view passed back as the convertView for row 1, so the
        // adapter reuses the note's view; the XDRIP value text must then be cleared instead of
        // keeping the note's text.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.textViewHistoryGlucoseValueXDRIP)).getText().toString());
    }

    @Test
    public void exportsCsvAndSharesIt() throws Exception {
        TestSupport.storeReading(ctx, TestSupport.daysAgo(1, 7, 30), 300);
        TestSupport.storeReading(ctx, TestSupport.daysAgo(1, 13, 4), 120);
        storeNote();
        openHistory();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        // Export first asks for WRITE_EXTERNAL_STORAGE, which the shadow activity records.
        main.findViewById(R.id.bg_export).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The test answers the recorded request itself with a grant; only then does the export go
        // on to write and share.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The share is started on the application, so its next started activity is the ACTION_SEND
        // intent.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        InputStream in = ctx.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The \A delimiter makes the whole stream one token, so next() returns the entire file.
        String csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(TestSupport.daysAgo(1, 0, 0));
        // Day padded to two digits, month and year unpadded: day 5 of month 3 gives "05/3/"
        // followed by the year.
        String date = String.format("%02d/%d/%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
        // Serial section, then readings newest first with the minute kept (13:04), then a notes
        // section; carriage returns are stripped so the check does not depend on the writer's line
        // endings.
        assertEquals("Sensor Serial #\npatch1\n\nDate,Time,Glucose reading\n" + date + ",13:04,120.0 mg/dL\n"
                + date + ",07:30,300.0 mg/dL\n\nDate,Time,NoteName,NoteContent\n" + date + ",12:00,Blood Glucose,110 mg/dL\n",
                csv.replace("\r", ""));
    }

    /** The export's writer tells a destination that failed (a full disk, say), so no partial file is shared. */
    @Test
    public void csvWriterReportsAFailedDestination() throws Exception {
        // Every write fails while flush and close succeed, so the only failure the CsvWriter can
        // meet is the write itself.
        CsvWriter writer = new CsvWriter(new Writer() {
            @Override
            public void write(char[] buffer, int offset, int length) throws IOException {
                throw new IOException("No space left on device");
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        }, ',');
        writer.write("Date");
        writer.endRecord();
        try {
            // The record may stay buffered until close, so close must report the failure at the
            // latest; returning normally fails the test.
            writer.close();
            fail("the failed write was not reported");
        } catch (IOException expected) {
        }
    }

    /** Taps Pull, picks the day daysBack days ago and taps Get. */
    private void pullFrom(int daysBack) {
        // Each tap opens a new dialog and getLatestDialog takes the newest, so these steps must
        // run in this order.
        main.findViewById(R.id.btnPullHistory).performClick();
        Dialog pull = ShadowDialog.getLatestDialog();
        pull.findViewById(R.id.txtDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(TestSupport.daysAgo(daysBack, 0, 0));
        ((DatePicker) picker.findViewById(R.id.dialogDatePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.doneDialogPicker).performClick();
        pull.findViewById(R.id.getHistory).performClick();
    }

    @Test
    public void aSecondPullAsksForADateAgain() throws Exception {
        openHistory();
        pullFrom(1);
        // The pull button is enabled again only after the first pull finishes.
        TestSupport.waitFor(() -> main.findViewById(R.id.btnPullHistory).isEnabled());
        main.findViewById(R.id.btnPullHistory).performClick();
        // Tapping Get without choosing a date must ask for one, so the first pull's date is not
        // carried over.
        ShadowDialog.getLatestDialog().findViewById(R.id.getHistory).performClick();
        assertEquals(main.getString(R.string.pleaseSelectDate), TestSupport.latestDialogMessage());
    }

    @Test
    public void pullsHistoryFromTheChosenDay() throws Exception {
        // Server readings at three, two and one days ago; pulling from two days back must fetch
        // only the last two.
        user.readings.add(new JSONObject().put("reading_time", TestSupport.daysAgo(3, 9, 0)).put("reading", 90));
        user.readings.add(new JSONObject().put("reading_time", TestSupport.daysAgo(2, 9, 0)).put("reading", 140));
        user.readings.add(new JSONObject().put("reading_time", TestSupport.daysAgo(1, 21, 0)).put("reading", 180));
        openHistory();
        pullFrom(2);

        // One request per day from the chosen day: the reading three days back is not asked for.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("21:00 180.0", row(0));
        assertEquals("09:00 140.0", row(1));
        // The database holds exactly the two pulled readings, not the one from three days back.
        assertEquals(2, new GlucoseDatabase(ctx).getAllReadings().size());
    }
}
