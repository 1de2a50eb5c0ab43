/*
 * Stores the app's glucose readings, logbook notes, caregiver invitations, daily, weekly and
 * monthly aggregates, error logs, raw reader packets, finger pricks and calibrations in one SQLite
 * database, and syncs readings and notes with a server. Notes are written with PostStatus 0 and
 * readings with whatever PostStatus their caller supplies. uploadReadings and uploadNotes gather
 * the rows at 0 into JSON and post them through ApiRequestTask with this helper as the callback,
 * and onJsonMessage or onPostReadingResponse set those rows to 1 once the server accepts them.
 * computeDailyAverage fills the daily table, which computeWeeklyAverage and computeMonthlyAverage
 * then aggregate, and handleWearablePath pushes readings and settings to a watch. Each method gets
 * its database from the helper, runs its statements and, in most cases, closes it; errors are
 * printed, and many are also stored through logEvent.
 */
package com.ralrobex.linkblucon.database;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.LoginActivity;
import com.ralrobex.linkblucon.connect.NoteListFragment;
import com.ralrobex.linkblucon.data.Account;
import com.ralrobex.linkblucon.data.Transmitter;
import com.ralrobex.linkblucon.data.Sensor;
import com.ralrobex.linkblucon.data.Stats;
import com.ralrobex.linkblucon.data.SensorSummary;
import com.ralrobex.linkblucon.data.Device;
import com.ralrobex.linkblucon.data.Reading;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.ralrobex.linkblucon.service.BluConService;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All tables share this one helper, so the name fields below serve both the schema SQL and every
 * query. As a DataCallback it receives the replies to the postReading, updateProfile and postNotes
 * requests it starts itself.
 */
public class GlucoseDatabase extends SQLiteOpenHelper implements DataCallback {

    /**
     * Table and column names are instance fields, and the CREATE strings below concatenate them
     * while the object is being built. Java initializes instance fields in the order they are
     * written, so each name must stay above every SQL string that uses it, or that string is built
     * with "null" in its place. The string values are the names stored on disk, so changing one
     * means existing databases no longer match unless onUpgrade alters them as well.
     */
    private String legacyHistoryTable = "GlucoseHistory";
    private String glucoseTable = "GlucoseData";
    private String notesTable = "NotesDB";
    private String caregiverTable = "caregiverInvitation";
    private String dailyAvgTable = "dailyGlucoseAvg";
    private String weeklyAvgTable = "weeklyGlucoseAvg";
    private String monthlyAvgTable = "monthlyGlucoseAvg";
    private String errorLogTable = "errorsLogs";
    private String rawDataTable = "glucoseRawData";
    private String fingerPrickTable = "fingerPrickData";
    private String calibrationTable = "calibrationData";
    /**
     * GlucoseData keeps two values per reading. The aggregates, the uploads and the watch history
     * all read XGlucoseValue, which reaches code as the Record's rate. calculateSlope, and so the
     * trend, reads GlucoseValue instead.
     */
    private String glucoseIdColumn = "GlucoseId";
    private String glucoseValueColumn = "GlucoseValue";
    private String xGlucoseValueColumn = "XGlucoseValue";
    /**
     * Timestamp holds epoch milliseconds, since handleWearablePath and getReadingsSince compare it
     * with offsets from System.currentTimeMillis(). Date and Time hold ints of the kind
     * AppUtils.toDateInt and toTimeInt produce. The daily average and the summary filter on those
     * ints rather than on the timestamp.
     */
    private String timestampColumn = "Timestamp";
    private String dateColumn = "Date";
    private String timeColumn = "Time";
    private String measurementColumn = "GlucoseMeasurement";
    private String patchNameColumn = "PatchName";
    private String patchStatusColumn = "PatchStatus";
    /**
     * PostStatus is the upload flag for both readings and notes. 0 means the row still waits to be
     * sent, and 1 means the server has accepted it. getUnsentReadings and getUnsentNotes select
     * the rows at 0, the mark methods set them to 1, and deleteOlderThan removes only readings
     * that are already at 1.
     */
    private String postStatusColumn = "PostStatus";
    private String isCalibratedColumn = "isCalibrated";
    private String patchInfoColumn = "patchInfoHexaByte";
    private String historyTime14Column = "historyTime14";
    private String noteColumn = "Note";
    private String noteIdColumn = "NoteId";
    private String noteUuidColumn = "NoteUUID";
    private String dateAndTimeColumn = "DateAndTime";
    private String foodColumn = "Food";
    private String carbsServingsColumn = "CarbsServings";
    private String raiColumn = "RAI";
    private String laiColumn = "LAI";
    private String exerciseColumn = "Excercise";
    private String exerciseTimeColumn = "ExcTime";
    private String commentsColumn = "Comments";
    private String medicineColumn = "Medicine";
    private String patientIdColumn = "PatientId";
    private String currentDateTimeColumn = "CurrentDateTime";
    private String bloodGlucoseColumn = "BloodGlucose";
    /**
     * isDeleted marks a soft-deleted note. deleteNote sets it to 1 together with PostStatus 0,
     * getActiveNotes hides such rows, and deleteSyncedDeletedNotes removes a row once both flags
     * are 1.
     */
    private String isDeletedColumn = "isDeleted";
    private String foodNameColumn = "foodName";
    private String caloriesColumn = "calories";
    /**
     * The local key of the caregiver table. The status column holds "Invited" for rows added here,
     * or the caregiver_status the server sends. getCaregivers, isCaregiverInvited and
     * syncCaregivers skip rows whose status is 'Deleted'.
     */
    private String caregiverIdColumn = "id";
    private String invitationIdColumn = "invitation_id";
    private String firstNameColumn = "first_name";
    private String lastNameColumn = "last_name";
    private String emailColumn = "email";
    private String dateTimeColumn = "datetime";
    private String statusColumn = "status";
    private String patientActionColumn = "patinet_action";
    /**
     * The date columns of the three aggregate tables hold AppUtils.toDateInt values. The queries
     * compare them with <, >= and BETWEEN, so they rely on those ints growing as the days advance.
     */
    private String dailyIdColumn = "id";
    private String dailyAvgColumn = "daily_avg";
    private String dailyMinColumn = "daily_min";
    private String dailyMaxColumn = "daily_max";
    private String dailyDateColumn = "daily_date";
    private String weeklyIdColumn = "id";
    private String weeklyAvgColumn = "weekly_avg";
    private String weeklyMinColumn = "weekly_min";
    private String weeklyMaxColumn = "weekly_max";
    private String weeklyWeekColumn = "weekly_week";
    private String weeklyDateColumn = "weekly_date";
    private String monthlyIdColumn = "id";
    private String monthlyAvgColumn = "monthly_avg";
    private String monthlyMinColumn = "monthly_min";
    private String monthlyMaxColumn = "monthly_max";
    private String monthlyMonthColumn = "monthly_month";
    private String monthlyDateColumn = "monthly_date";
    /**
     * In the error log, date is a toDateInt value and time is the clock text from
     * AppUtils.formatClockTime, as logEvent's callers pass them. errorClassName receives the file
     * name of the top stack frame.
     */
    private String errorIdColumn = "id";
    private String errorDateColumn = "date";
    private String errorTimeColumn = "time";
    private String errorTypeColumn = "type";
    private String errorMessageColumn = "message";
    private String errorClassNameColumn = "errorClassName";
    private String errorMessageDetailColumn = "errorMassage";
    private String errorMethodColumn = "errorMethod";
    private String errorLineNumberColumn = "errorLineNumber";
    /**
     * Each raw row holds a date int, clock text, the packet as text and the glucose read from it,
     * also as text.
     */
    private String rawIdColumn = "id";
    private String rawDateColumn = "date";
    private String rawTimeColumn = "time";
    private String rawDataColumn = "raw_data";
    private String rawGlucoseReadingColumn = "glucose_reading";
    /**
     * Each finger-prick row holds its value, a date int and clock text, all derived in
     * insertFingerPrick from one timestamp.
     */
    private String fingerPrickIdColumn = "id";
    private String fingerPrickValueColumn = "fingerPrickValue";
    private String fingerPrickDateColumn = "fingerPrickDate";
    private String fingerPrickTimeColumn = "fingerPrickTime";
    /**
     * calibrationDate holds the date int, and calibrationTime holds the full timestamp in
     * milliseconds. getLatestCalibration orders by that time, and isCalibrationRecent measures
     * against it.
     */
    private String calibrationIdColumn = "id";
    private String calibrationTypeColumn = "calibrationType";
    private String calibrationDateColumn = "calibrationDate";
    private String calibrationTimeColumn = "calibrationTime";
    private String calibrationValueColumn = "calibrationValue";

    /**
     * Date and Time default to -1 so that migrateLegacyHistory can find copied rows that still
     * lack them. PostStatus and historyTime14 default to 0. SQLite gives the INT columns integer
     * affinity, so the later filters compare numbers even where a literal is quoted: a quoted
     * operand takes the column's numeric affinity.
     */
    private String createGlucoseTableSql = "CREATE TABLE " + glucoseTable + "(" + this.glucoseIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.glucoseValueColumn + " FLOAT," + this.xGlucoseValueColumn + " FLOAT," + this.timestampColumn + " INT," + this.dateColumn + " INT DEFAULT -1," + this.timeColumn + " INT DEFAULT -1," + this.measurementColumn + " TEXT," + this.isCalibratedColumn + " TEXT," + this.patchNameColumn + " TEXT," + this.patchStatusColumn + " TEXT," + this.patchInfoColumn + " TEXT," + this.postStatusColumn + " INTEGER DEFAULT 0," + this.historyTime14Column + " INT DEFAULT 0)";
    /**
     * Field-to-column mapping is listed in the Javadoc of getUnsentNotes. Food and Excercise are
     * TEXT columns, but the code writes them as integers and reads them back with getInt, which
     * converts the stored text. DateAndTime and CurrentDateTime hold milliseconds, and the update
     * methods stamp CurrentDateTime with System.currentTimeMillis().
     */
    private String createNotesTableSql = "CREATE TABLE " + notesTable + "(" + this.noteIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.noteUuidColumn + " TEXT," + this.noteColumn + " INT," + this.bloodGlucoseColumn + " FLOAT," + this.dateAndTimeColumn + " LONG," + this.foodColumn + " TEXT," + this.carbsServingsColumn + " FLOAT," + this.raiColumn + " INT," + this.laiColumn + " INT," + this.exerciseColumn + " TEXT," + this.exerciseTimeColumn + " TEXT," + this.commentsColumn + " TEXT," + this.medicineColumn + " TEXT," + this.patientIdColumn + " TEXT," + this.currentDateTimeColumn + " LONG," + this.isDeletedColumn + " INT DEFAULT 0," + this.patchNameColumn + " TEXT," + this.foodNameColumn + " TEXT," + this.caloriesColumn + " FLOAT," + this.postStatusColumn + " INTEGER DEFAULT 0)";
    /**
     * The id column is the local key, while invitation_id is the server's id. syncCaregivers fills
     * invitation_id, and insertCaregiver leaves it blank until the server has the invitation.
     */
    private String createCaregiverTableSql = "CREATE TABLE " + caregiverTable + "(" + this.caregiverIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.invitationIdColumn + " INTEGER," + this.firstNameColumn + " TEXT," + this.lastNameColumn + " TEXT," + this.emailColumn + " TEXT," + this.dateTimeColumn + " TEXT," + this.statusColumn + " TEXT," + this.patientActionColumn + " TEXT)";
    /**
     * Holds one row per computeDailyAverage call. For a day without readings, avg, min and max are
     * NULL, which the weekly, monthly and since-date queries then skip.
     */
    private String createDailyAvgTableSql = "CREATE TABLE " + dailyAvgTable + "(" + this.dailyIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.dailyAvgColumn + " FLOAT," + this.dailyMinColumn + " FLOAT," + this.dailyMaxColumn + " FLOAT," + this.dailyDateColumn + " INT)";
    /**
     * weekly_date and weekly_week take the toDate and week number passed to computeWeeklyAverage.
     * The values are the daily averages of that range combined.
     */
    private String createWeeklyAvgTableSql = "CREATE TABLE " + weeklyAvgTable + "(" + this.weeklyIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.weeklyAvgColumn + " FLOAT," + this.weeklyMinColumn + " FLOAT," + this.weeklyMaxColumn + " FLOAT," + this.weeklyWeekColumn + " INT," + this.weeklyDateColumn + " INT)";
    /**
     * monthly_date and monthly_month take the toDate and month number passed to
     * computeMonthlyAverage.
     */
    private String createMonthlyAvgTableSql = "CREATE TABLE " + monthlyAvgTable + "(" + this.monthlyIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.monthlyAvgColumn + " FLOAT," + this.monthlyMinColumn + " FLOAT," + this.monthlyMaxColumn + " FLOAT," + this.monthlyMonthColumn + " INT," + this.monthlyDateColumn + " INT)";
    /**
     * errorLineNumber is an INT, and logEvent writes 0 there when no exception is recorded.
     */
    private String createErrorLogTableSql = "CREATE TABLE " + errorLogTable + "(" + this.errorIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.errorDateColumn + " INT," + this.errorTimeColumn + " TEXT," + this.errorTypeColumn + " TEXT," + this.errorMessageColumn + " TEXT," + this.errorClassNameColumn + " TEXT," + this.errorMethodColumn + " TEXT," + this.errorMessageDetailColumn + " TEXT," + this.errorLineNumberColumn + " INT)";
    private String createRawDataTableSql = "CREATE TABLE " + rawDataTable + "(" + this.rawIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.rawDateColumn + " INT," + this.rawTimeColumn + " TEXT," + this.rawDataColumn + " TEXT," + this.rawGlucoseReadingColumn + " TEXT)";
    private String createFingerPrickTableSql = "CREATE TABLE " + fingerPrickTable + "(" + this.fingerPrickIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.fingerPrickValueColumn + " FLOAT," + this.fingerPrickDateColumn + " INT," + this.fingerPrickTimeColumn + " TEXT)";
    /**
     * calibrationTime is declared LONG, which SQLite gives numeric affinity, so ordering by it
     * sorts the stored millisecond values numerically.
     */
    private String createCalibrationTableSql = "CREATE TABLE " + calibrationTable + "(" + this.calibrationIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + this.calibrationTypeColumn + " TEXT," + this.calibrationValueColumn + " FLOAT," + this.calibrationDateColumn + " INT," + this.calibrationTimeColumn + " LONG)";

    /**
     * SQLiteOpenHelper opens the file lazily, at the first getReadableDatabase or
     * getWritableDatabase call. It runs onCreate for a new file, or onUpgrade when the stored
     * version is below 19. Raising 19 needs a matching step in every onUpgrade case, because each
     * case upgrades straight to the current schema.
     */
    public GlucoseDatabase(Context context) {
        super(context, "BluConGlucoseDataBase.db", null, 19);
    }

    /**
     * Copies the readings of GlucoseHistory into a newly created GlucoseData table, drops the old
     * table and fills in Date and Time, which the copy does not carry over. Only onUpgrade calls
     * it, for versions 7 to 11, on the database being upgraded. Exceptions are printed here and
     * not rethrown, so onUpgrade goes on with its next statements.
     */
    private void migrateLegacyHistory(SQLiteDatabase db) {
        try {
            db.execSQL(this.createGlucoseTableSql);
            // The copy names seven columns, and GlucoseData's other columns take their defaults.
            // That leaves Date and Time at -1, isCalibrated and patchInfoHexaByte NULL, and
            // historyTime14 at 0.
            db.execSQL("INSERT INTO " + this.glucoseTable + "(" + this.glucoseValueColumn + "," + this.xGlucoseValueColumn + "," + this.timestampColumn + "," + this.measurementColumn + "," + this.patchNameColumn + "," + this.patchStatusColumn + "," + this.postStatusColumn + ") SELECT " + this.glucoseValueColumn + "," + this.xGlucoseValueColumn + "," + this.timestampColumn + "," + this.measurementColumn + "," + this.patchNameColumn + "," + this.patchStatusColumn + "," + this.postStatusColumn + " FROM " + this.legacyHistoryTable);
            db.execSQL("DROP TABLE " + this.legacyHistoryTable);
            // The table was created empty just above, so every row whose Date and Time are still
            // -1 is a copied one.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.dateColumn + " = -1 AND " + this.timeColumn + " = -1", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    // Timestamp is read as text and parsed. A value that is not a number throws,
                    // which ends the loop through the catch and leaves the later rows at -1.
                    long ts = Long.parseLong(cursor.getString(cursor.getColumnIndex(this.timestampColumn)));
                    int timeInt = AppUtils.toTimeInt(ts);
                    int dateInt = AppUtils.toDateInt(ts);
                    contentValues.put(this.timeColumn, Integer.valueOf(timeInt));
                    contentValues.put(this.dateColumn, Integer.valueOf(dateInt));
                    // Matching on Timestamp updates every row with that time in one statement.
                    // Rows that share a timestamp get the same date and time, so revisiting them
                    // later in the loop changes nothing.
                    db.update(this.glucoseTable, contentValues, this.timestampColumn + " = " + ts, null);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the readings JSON from every row with PostStatus 0 and hands it to postReadings. A
     * backlog of 5000 or more is cut to its first 5000, which are sent with the GlucoseId of the
     * first and last of them so the reply can mark just that id range. Example: 6200 unsent
     * readings send 5000 now and leave 1200 at PostStatus 0 for a later call. A smaller backlog
     * goes out whole, with 0 and 0 as the range.
     */
    private void uploadReadings(Context context) {
        try {
            List<Record> readingList = getUnsentReadings();
            JSONObject payload = new JSONObject();
            JSONArray readingArray = new JSONArray();
            // At most 5000 readings are sent in one request
            if (readingList.size() >= 5000) {
                // Copies the first 5000 elements in list order. The list comes from a query
                // without ORDER BY, so the ids at positions 0 and 4999 are whatever SQLite
                // returned there.
                List<Record> batchList = new ArrayList<>();
                for (int i = 0; i < 5000; i++) {
                    batchList.add(readingList.get(i));
                }
                int firstId = batchList.get(0).getIndex();
                int lastId = batchList.get(4999).getIndex();
                for (Record reading : batchList) {
                    JSONObject readingJson = new JSONObject();
                    // The fields follow how getUnsentReadings fills the Record: rate is
                    // XGlucoseValue, label is isCalibrated, source is PatchName and unit is
                    // patchInfoHexaByte. reading_time carries the raw millisecond timestamp, and
                    // reading_time_string carries the same instant formatted by
                    // AppUtils.formatTime.
                    readingJson.put("reading", reading.getRate());
                    readingJson.put("reading_time", reading.getTimestamp());
                    readingJson.put("isCalibrated", reading.getLabel());
                    readingJson.put("sensor_serial_no", reading.getSource());
                    readingJson.put("patch_info_hex", reading.getUnit());
                    readingJson.put("reading_time_string", AppUtils.formatTime(reading.getTimestamp()));
                    readingArray.put(readingJson);
                }
                payload.put("readings", readingArray);
                postReadings(context, payload.toString(), firstId, lastId);
                // Returning here keeps the smaller branch below from running on the same list.
                // Without it, the full backlog would be sent again.
                return;
            }
            for (Record reading : readingList) {
                JSONObject readingJson = new JSONObject();
                readingJson.put("reading", reading.getRate());
                readingJson.put("reading_time", reading.getTimestamp());
                readingJson.put("isCalibrated", reading.getLabel());
                readingJson.put("sensor_serial_no", reading.getSource());
                readingJson.put("patch_info_hex", reading.getUnit());
                readingJson.put("reading_time_string", AppUtils.formatTime(reading.getTimestamp()));
                readingArray.put(readingJson);
            }
            payload.put("readings", readingArray);
            // An empty backlog still posts a JSON with an empty readings array, as long as
            // postReadings finds the network up.
            postReadings(context, payload.toString(), 0, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the newest reading is between 1 and 5 whole minutes old. toMinutes truncates,
     * so a 30 s gap gives 0 and fails, while 5 min 59 s gives 5 and passes. Math.abs makes a
     * timestamp ahead of the clock count the same way. getLatestReading runs twice, one query each
     * time, and any exception yields false.
     */
    private boolean hasRecentReading() {
        boolean recent = false;
        try {
            if (getLatestReading().getTimestamp() > 0L) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(System.currentTimeMillis() - getLatestReading().getTimestamp()));
                if (minutes <= 5L && minutes > 0L) {
                    recent = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recent;
    }

    /**
     * The two newest readings must be exactly 5 whole minutes apart after truncation, which means
     * a gap from 300000 to 359999 ms. Example: 4 min 50 s gives 4 and fails, while 5 min 30 s
     * gives 5 and passes. Fewer than two readings give false.
     */
    private boolean hasReadingsFiveMinutesApart() {
        try {
            List<Record> readings = getRecentReadings(2);
            if (readings != null && readings.size() == 2) {
                return TimeUnit.MILLISECONDS.toMinutes(Math.abs(readings.get(0).getTimestamp() - readings.get(1).getTimestamp())) == 5L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs after markNotesPosted in the postNotes success path. The deletions just sent therefore
     * already carry PostStatus 1 and are removed here, along with any earlier confirmed ones.
     */
    private void deleteSyncedDeletedNotes() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(this.notesTable, this.postStatusColumn + " = 1 AND " + this.isDeletedColumn + " = 1", null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every reading with PostStatus 0 for uploadReadings. GlucoseId goes into index so that
     * a batch can be marked by id range. If an exception occurs, the list holds the rows read
     * before it.
     */
    private List<Record> getUnsentReadings() {
        List<Record> unsentReadings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.postStatusColumn + " = 0", null);
            if (cursor.moveToFirst()) {
                do {
                    Record reading = new Record();
                    reading.setIndex(cursor.getInt(cursor.getColumnIndex(this.glucoseIdColumn)));
                    reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                    reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                    reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                    reading.setQuality(cursor.getInt(cursor.getColumnIndex(this.postStatusColumn)));
                    reading.setSource(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                    reading.setLabel(cursor.getString(cursor.getColumnIndex(this.isCalibratedColumn)));
                    reading.setUnit(cursor.getString(cursor.getColumnIndex(this.patchInfoColumn)));
                    reading.setFlags(cursor.getInt(cursor.getColumnIndex(this.historyTime14Column)));
                    // The Date column is passed to setHour, and the minute field is not filled
                    // here.
                    reading.setHour(cursor.getInt(cursor.getColumnIndex(this.dateColumn)));
                    unsentReadings.add(reading);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unsentReadings;
    }

    /**
     * SensorState fields map to NotesDB this way: patchInfo to PatientId, noteId to NoteId,
     * noteUuid to NoteUUID, noteType to Note, trendRate to BloodGlucose, timestamp to DateAndTime,
     * trendCode to Food, glucose to CarbsServings, state to RAI, age to LAI, flags to Excercise,
     * address to ExcTime, maxIndex to Comments, firmware to Medicine, sensorStart to
     * CurrentDateTime, patchName to PatchName, patchUid to foodName and rawValue to calories.
     * Deleted notes are included, since they also wait on PostStatus 0.
     */
    private List<SensorState> getUnsentNotes() {
        List<SensorState> unsentNotes = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.notesTable + " WHERE " + this.postStatusColumn + " = 0", null);
            if (cursor.moveToFirst()) {
                do {
                    SensorState note = new SensorState();
                    note.setPatchInfo(cursor.getString(cursor.getColumnIndex(this.patientIdColumn)));
                    note.setNoteId(cursor.getInt(cursor.getColumnIndex(this.noteIdColumn)));
                    note.setNoteUuid(cursor.getString(cursor.getColumnIndex(this.noteUuidColumn)));
                    note.setNoteType(cursor.getInt(cursor.getColumnIndex(this.noteColumn)));
                    note.setTrendRate(cursor.getFloat(cursor.getColumnIndex(this.bloodGlucoseColumn)));
                    note.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.dateAndTimeColumn)));
                    note.setTrendCode(cursor.getInt(cursor.getColumnIndex(this.foodColumn)));
                    note.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.carbsServingsColumn)));
                    note.setState(cursor.getInt(cursor.getColumnIndex(this.raiColumn)));
                    note.setAge(cursor.getInt(cursor.getColumnIndex(this.laiColumn)));
                    note.setFlags(cursor.getInt(cursor.getColumnIndex(this.exerciseColumn)));
                    note.setAddress(cursor.getString(cursor.getColumnIndex(this.exerciseTimeColumn)));
                    note.setMaxIndex(cursor.getString(cursor.getColumnIndex(this.commentsColumn)));
                    note.setFirmware(cursor.getString(cursor.getColumnIndex(this.medicineColumn)));
                    // The deleted flag decides in uploadNotes whether the note goes out in full or
                    // as its identity fields only.
                    note.setDeleted(cursor.getInt(cursor.getColumnIndex(this.isDeletedColumn)));
                    note.setPostStatus(cursor.getInt(cursor.getColumnIndex(this.postStatusColumn)));
                    note.setPatchUid(cursor.getString(cursor.getColumnIndex(this.foodNameColumn)));
                    note.setRawValue(cursor.getFloat(cursor.getColumnIndex(this.caloriesColumn)));
                    unsentNotes.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unsentNotes;
    }

    /**
     * Returns the glucose change per millisecond between the two newest readings. The result is 0
     * unless three checks pass: no calibration in the last 10 minutes, a newest reading 1 to 5
     * minutes old, and the two newest readings 5 minutes apart. The slope uses GlucoseValue
     * through calculateSlope, so a rising value gives a positive result.
     */
    private float getGlucoseTrend() {
        float slope = 0.0f;
        try {
            if (!isCalibrationRecent() && hasRecentReading() && hasReadingsFiveMinutesApart()) {
                List<Record> readings = getRecentReadings(2);
                if (readings != null && readings.size() == 2) {
                    // getRecentReadings walks backwards from the last row, so index 0 is the
                    // newest reading and matches calculateSlope's first parameter.
                    slope = calculateSlope(readings.get(0), readings.get(1));
                }
            }
            return slope;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * True when the newest calibration's timestamp lies within 10 whole minutes of now, in either
     * direction; 10 min 59 s still counts because of truncation. An exception yields false.
     */
    private boolean isCalibrationRecent() {
        boolean recent = false;
        try {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(Math.abs(System.currentTimeMillis() - getLatestCalibration().getTimestamp()));
            if (minutes <= 10L && minutes >= 0L) {
                recent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recent;
    }

    /**
     * Writes a generated UUID of its own into each note whose NoteUUID is NULL, as the column the
     * upgrade adds leaves it, or the empty string. It runs inside onUpgrade, on the database being
     * upgraded, which stays open.
     */
    private void assignMissingNoteUuids(SQLiteDatabase db) {
        try {
            // Both a NULL and an empty NoteUUID count as missing.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.notesTable + " WHERE " + this.noteUuidColumn + " IS NULL OR " + this.noteUuidColumn + " = ''", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                    // The update is keyed by NoteId, so each note gets its own value. Keyed by the
                    // blank NoteUUID, one UUID would land on every blank row at once.
                    db.update(this.notesTable, values, this.noteIdColumn + " = ?", new String[]{cursor.getString(cursor.getColumnIndex(this.noteIdColumn))});
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets PostStatus 1 on every note still at 0. onJsonMessage calls it after a postNotes reply
     * whose success is "true".
     */
    private void markNotesPosted() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.postStatusColumn, Integer.valueOf(1));
            db.update(this.notesTable, values, this.postStatusColumn + " = 0", null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets PostStatus 1 on every reading still at 0. onJsonMessage calls it when a postReading
     * reply's msg starts with ADDED, while onPostReadingResponse uses the id-range variant.
     */
    private void markReadingsPosted() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.postStatusColumn, Integer.valueOf(1));
            db.update(this.glucoseTable, values, this.postStatusColumn + " = 0", null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a path from the watch by putting one urgent data item on the same path through the
     * Wearable data client. /wearable sends the latest reading and six hours of history.
     * /connection sends wearScan 1 with the range, unit, token, email and alert settings.
     * /disconnection sends wearScan 0, and /settings-changed sends range, unit and alert setting.
     * Any other path sends nothing, and exceptions are written to the error log.
     */
    public void handleWearablePath(final Context context, String path) {
        int pathIndex = -1;
        try {
            // A null path makes the string switch throw NullPointerException, which the catch
            // below logs.
            switch (path) {
                case "/wearable":
                    pathIndex = 0;
                    break;
                case "/connection":
                    pathIndex = 1;
                    break;
                case "/settings-changed":
                    pathIndex = 3;
                    break;
                case "/disconnection":
                    pathIndex = 2;
                    break;
                default:
                    break;
            }
            // The numbers only link the two switches. settings-changed is 3 and disconnection is
            // 2, so a new path needs an entry in both.
            switch (pathIndex) {
                case 0:
                    Record latestReading = getLatestReading();
                    // glucoseReading is XGlucoseValue passed through
                    // GlucoseUnits.formatForDisplay. The history entries below send the raw rate
                    // as text instead.
                    String glucoseReading = String.valueOf(GlucoseUnits.formatForDisplay(latestReading.getRate(), context));
                    long glucoseTime = latestReading.getTimestamp();
                    String glucoseUnit = LinkBluConPreferences.getGlucoseUnit(context);
                    String bluconConnectionState = LinkBluConPreferences.isBluconConnectionState(context) ? "1" : "0";
                    String batteryCode = AppUtils.getBatteryCode();
                    // glucoseReadingDiff is the int that insertReading stores: the newest rate
                    // minus the current glucose it replaced.
                    int difference = LinkBluConPreferences.getDifference(context);
                    // Readings from the last six hours, newest first. Each goes in as a DataMap
                    // with its time, its rate as text, and its GlucoseMeasurement value under
                    // readingUnit.
                    ArrayList<Record> readingsList = getReadingsSince(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6L));
                    ArrayList<DataMap> dataMapSerial = new ArrayList<>(readingsList.size());
                    for (Record reading : readingsList) {
                        DataMap dataObject = new DataMap();
                        dataObject.putLong("readingTime", reading.getTimestamp());
                        dataObject.putString("reading", String.valueOf(reading.getRate()));
                        dataObject.putString("readingUnit", reading.getSerial());
                        dataMapSerial.add(dataObject);
                    }
                    PutDataMapRequest putRequest = PutDataMapRequest.create("/wearable");
                    putRequest.getDataMap().putString("glucoseReading", glucoseReading);
                    putRequest.getDataMap().putString("glucoseReadingUnit", glucoseUnit);
                    putRequest.getDataMap().putLong("glucoseReadingTime", glucoseTime);
                    putRequest.getDataMap().putInt("glucoseReadingDiff", difference);
                    putRequest.getDataMap().putString("connectionStatus", bluconConnectionState);
                    putRequest.getDataMap().putString("batteryStatus", batteryCode);
                    // calibrationDiff is fixed at 0 on this path, while /connection sends the
                    // stored calibration value.
                    putRequest.getDataMap().putInt("calibrationDiff", 0);
                    putRequest.getDataMap().putDataMapArrayList("historyData", dataMapSerial);
                    PutDataRequest request = putRequest.asPutDataRequest();
                    // setUrgent asks the data layer to deliver the item at once instead of
                    // batching it.
                    request.setUrgent();
                    com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> putTask = Wearable.getDataClient(context).putDataItem(request);
                    putTask.addOnSuccessListener(new OnSuccessListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onSuccess(com.google.android.gms.wearable.DataItem dataItem) {
                        }
                    });
                    putTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                    putTask.addOnCompleteListener(new OnCompleteListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> task) {
                        }
                    });
                    return;
                case 1:
                    // putRequest, request and putTask are declared in case 0 and reused here.
                    // Switch cases share one scope, so they are only assigned again.
                    putRequest = PutDataMapRequest.create("/connection");
                    putRequest.getDataMap().putInt("wearScan", 1);
                    // targetRange is built as "min - max" from two preferences, whereas
                    // /settings-changed sends getGlucoseRange as stored.
                    putRequest.getDataMap().putString("targetRange", LinkBluConPreferences.getGlucoseMin(context) + " - " + LinkBluConPreferences.getGlucoseMax(context));
                    putRequest.getDataMap().putString("glucoseUnit", LinkBluConPreferences.getGlucoseUnit(context));
                    putRequest.getDataMap().putString("token", LinkBluConPreferences.getLoginToken(context));
                    putRequest.getDataMap().putString("email", LinkBluConPreferences.getEmail(context));
                    putRequest.getDataMap().putBoolean("notification", LinkBluConPreferences.isOutRangeNotification(context));
                    putRequest.getDataMap().putInt("calibrationDiff", LinkBluConPreferences.getCalibrationValue(context));
                    // A data item raises a change event on the watch only when its contents
                    // differ. The current time makes each put differ even when the settings have
                    // not changed.
                    putRequest.getDataMap().putLong("time", System.currentTimeMillis());
                    request = putRequest.asPutDataRequest();
                    request.setUrgent();
                    putTask = Wearable.getDataClient(context).putDataItem(request);
                    putTask.addOnSuccessListener(new OnSuccessListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onSuccess(com.google.android.gms.wearable.DataItem dataItem) {
                            // The watch takes over the connection, so the phone stops its own service
                            if (LinkBluConPreferences.isBluconConnectionState(context)) {
                                LinkBluConPreferences.setBluconConnectionState(context, false);
                                if (AppUtils.isServiceRunning(context, BluConService.class)) {
                                    Intent stopIntent = new Intent(context, BluConService.class);
                                    context.stopService(stopIntent);
                                }
                            }
                        }
                    });
                    putTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                    putTask.addOnCompleteListener(new OnCompleteListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> task) {
                        }
                    });
                    return;
                case 2:
                    putRequest = PutDataMapRequest.create("/disconnection");
                    // wearScan 0 is the counterpart of the 1 sent on /connection.
                    putRequest.getDataMap().putInt("wearScan", 0);
                    putRequest.getDataMap().putLong("time", System.currentTimeMillis());
                    request = putRequest.asPutDataRequest();
                    request.setUrgent();
                    putTask = Wearable.getDataClient(context).putDataItem(request);
                    putTask.addOnSuccessListener(new OnSuccessListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onSuccess(com.google.android.gms.wearable.DataItem dataItem) {
                        }
                    });
                    putTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                    putTask.addOnCompleteListener(new OnCompleteListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> task) {
                        }
                    });
                    return;
                case 3:
                    putRequest = PutDataMapRequest.create("/settings-changed");
                    // The range is taken as stored, not rebuilt from min and max as on
                    // /connection.
                    putRequest.getDataMap().putString("targetRange", LinkBluConPreferences.getGlucoseRange(context));
                    putRequest.getDataMap().putString("glucoseUnit", LinkBluConPreferences.getGlucoseUnit(context));
                    putRequest.getDataMap().putBoolean("notification", LinkBluConPreferences.isOutRangeNotification(context));
                    putRequest.getDataMap().putLong("time", System.currentTimeMillis());
                    request = putRequest.asPutDataRequest();
                    request.setUrgent();
                    putTask = Wearable.getDataClient(context).putDataItem(request);
                    putTask.addOnSuccessListener(new OnSuccessListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onSuccess(com.google.android.gms.wearable.DataItem dataItem) {
                        }
                    });
                    putTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                    putTask.addOnCompleteListener(new OnCompleteListener<com.google.android.gms.wearable.DataItem>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> task) {
                        }
                    });
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            // logEvent gets today's date int and clock text. With crash true and the exception, it
            // records the top stack frame.
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest reading of one patch: rows are sorted by Timestamp ascending and the
     * cursor jumps to the last one. No match returns a Record with nothing set. A null patchName
     * goes through String.valueOf and becomes the text "null", which the query then looks for.
     */
    public Record getLatestReadingForPatch(String patchName) {
        Record reading = new Record();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.patchNameColumn + " = ? ORDER BY " + this.timestampColumn, new String[]{String.valueOf(patchName)});
            if (cursor.moveToLast()) {
                reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                reading.setMinute(cursor.getInt(cursor.getColumnIndex(this.timeColumn)));
                reading.setHour(cursor.getInt(cursor.getColumnIndex(this.dateColumn)));
                reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                reading.setLabel(cursor.getString(cursor.getColumnIndex(this.isCalibratedColumn)));
                reading.setSource(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                reading.setTrend(cursor.getString(cursor.getColumnIndex(this.patchStatusColumn)));
                reading.setUnit(cursor.getString(cursor.getColumnIndex(this.patchInfoColumn)));
                reading.setFlags(cursor.getInt(cursor.getColumnIndex(this.historyTime14Column)));
                reading.setQuality(cursor.getInt(cursor.getColumnIndex(this.postStatusColumn)));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reading;
    }

    /**
     * Returns every reading in the order SQLite gives them, with only the fields below filled.
     * Index, Date, Time and PostStatus are left unset.
     */
    public List<Record> getAllReadings() {
        List<Record> allReadings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable, null);
            if (cursor.moveToFirst()) {
                do {
                    Record reading = new Record();
                    reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                    reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                    reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                    reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                    reading.setLabel(cursor.getString(cursor.getColumnIndex(this.isCalibratedColumn)));
                    reading.setSource(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                    reading.setTrend(cursor.getString(cursor.getColumnIndex(this.patchStatusColumn)));
                    allReadings.add(reading);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allReadings;
    }

    /**
     * Counts the rows by running a full SELECT and asking the cursor for its size. Returns 0 on
     * error.
     */
    public int getReadingCount() {
        int count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable, null);
            count = cursor.getCount();
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Changes a note's BloodGlucose, stamps CurrentDateTime with now and puts PostStatus back to
     * 0, so uploadNotes sends the note again. The note is found by NoteUUID. When nothing matches,
     * nothing changes, but pending notes are still uploaded. Every path returns false.
     */
    public boolean updateNoteGlucose(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            values.put(this.bloodGlucoseColumn, Float.valueOf(currentNote.getTrendRate()));
            values.put(this.postStatusColumn, Integer.valueOf(0));
            // String.valueOf turns a null UUID into the text "null", so such a call matches no
            // real note.
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            // The upload reads the row just changed, because the update above has already been
            // applied.
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as updateNoteGlucose, for Excercise from the note's flags and ExcTime from its
     * address. Returns false on every path.
     */
    public boolean updateNoteExercise(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            values.put(this.exerciseColumn, Integer.valueOf(currentNote.getFlags()));
            values.put(this.exerciseTimeColumn, currentNote.getAddress());
            values.put(this.postStatusColumn, Integer.valueOf(0));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the newest reading overall, like getLatestReadingForPatch without the patch filter.
     * An empty table returns a Record with nothing set. hasRecentReading and the /wearable payload
     * read it.
     */
    public Record getLatestReading() {
        Record reading = new Record();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " ORDER BY " + this.timestampColumn, null);
            if (cursor.moveToLast()) {
                reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                reading.setMinute(cursor.getInt(cursor.getColumnIndex(this.timeColumn)));
                reading.setHour(cursor.getInt(cursor.getColumnIndex(this.dateColumn)));
                reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                reading.setLabel(cursor.getString(cursor.getColumnIndex(this.isCalibratedColumn)));
                reading.setSource(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                reading.setTrend(cursor.getString(cursor.getColumnIndex(this.patchStatusColumn)));
                reading.setUnit(cursor.getString(cursor.getColumnIndex(this.patchInfoColumn)));
                reading.setFlags(cursor.getInt(cursor.getColumnIndex(this.historyTime14Column)));
                reading.setQuality(cursor.getInt(cursor.getColumnIndex(this.postStatusColumn)));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reading;
    }

    /**
     * Same pattern, writing LAI from the note's age. Returns false on every path.
     */
    public boolean updateNoteLai(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            values.put(this.laiColumn, Integer.valueOf(currentNote.getAge()));
            values.put(this.postStatusColumn, Integer.valueOf(0));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern, writing RAI from the note's state. Returns false on every path.
     */
    public boolean updateNoteRai(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            values.put(this.raiColumn, Integer.valueOf(currentNote.getState()));
            values.put(this.postStatusColumn, Integer.valueOf(0));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    // Glucose change per millisecond, scaled to five minutes
    public float getTrendPerFiveMinutes() {
        float trend;
        try {
            trend = getGlucoseTrend();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
        // 5 × 60 × 1000 = 300000 ms converts the per-millisecond slope into a change per five
        // minutes. Example: GlucoseValue 100, then 110 five minutes later, gives 10 / 300000 per
        // ms, and times 300000 that is 10. Any exception, or any failed check in getGlucoseTrend,
        // gives 0.
        return trend * 5.0f * 60.0f * 1000.0f;
    }

    /**
     * Builds all ten tables of schema 19 on a new file. SQLiteOpenHelper calls it only when no
     * database exists yet. A new table or column must be added both here and to the matching
     * onUpgrade cases, because existing installs never run this.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(this.createGlucoseTableSql);
            db.execSQL(this.createNotesTableSql);
            db.execSQL(this.createCaregiverTableSql);
            db.execSQL(this.createDailyAvgTableSql);
            db.execSQL(this.createWeeklyAvgTableSql);
            db.execSQL(this.createMonthlyAvgTableSql);
            db.execSQL(this.createErrorLogTableSql);
            db.execSQL(this.createRawDataTableSql);
            db.execSQL(this.createFingerPrickTableSql);
            db.execSQL(this.createCalibrationTableSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            switch (oldVersion) {
                // Each case runs every step needed to go from that version to 19, and the cases
                // never fall through. A change to the schema therefore needs its step added to
                // every case below, plus a new case for 19. Version 7 adds PostStatus and
                // XGlucoseValue to GlucoseHistory before migrating, because the INSERT … SELECT in
                // migrateLegacyHistory names both columns and the copy would fail without them.
                // Versions 7 to 11 get GlucoseData from that migration, whose CREATE already has
                // patchInfoHexaByte and historyTime14, so only versions 12 to 18 add those two.
                case 7:
                    db.execSQL("ALTER TABLE " + this.legacyHistoryTable + " ADD COLUMN " + this.postStatusColumn + " INTEGER DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.legacyHistoryTable + " ADD COLUMN " + this.xGlucoseValueColumn + " TEXT ");
                    migrateLegacyHistory(db);
                    // Notes gain PostStatus, NoteUUID and isDeleted only in cases 7 to 9. Case 10
                    // onward leaves those three columns alone.
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.postStatusColumn + " INTEGER DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.noteUuidColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.isDeletedColumn + " INT DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.patchNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    // Runs after NoteUUID is added, because its query selects on that column. The
                    // new column is NULL on every row, so each existing note receives a fresh
                    // UUID.
                    assignMissingNoteUuids(db);
                    // patinet_action is added to the caregiver table only in cases 7 and 8.
                    db.execSQL("ALTER TABLE " + this.caregiverTable + " ADD COLUMN " + this.patientActionColumn + " TEXT ");
                    // The three aggregate tables and the error log are created in cases 7 to 12.
                    // The raw-data and finger-prick tables are created in cases 7 to 13, and the
                    // calibration table in cases 7 to 15.
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    // foodName and calories are added to notes in cases 7 to 16.
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    return;
                case 8:
                    db.execSQL("ALTER TABLE " + this.legacyHistoryTable + " ADD COLUMN " + this.xGlucoseValueColumn + " TEXT ");
                    migrateLegacyHistory(db);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.postStatusColumn + " INTEGER DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.noteUuidColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.isDeletedColumn + " INT DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.patchNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    assignMissingNoteUuids(db);
                    db.execSQL("ALTER TABLE " + this.caregiverTable + " ADD COLUMN " + this.patientActionColumn + " TEXT ");
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    return;
                case 9:
                    // Case 9 adds no column to GlucoseHistory before migrating, because the INSERT
                    // … SELECT finds PostStatus and XGlucoseValue already there.
                    migrateLegacyHistory(db);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.postStatusColumn + " INTEGER DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.noteUuidColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.isDeletedColumn + " INT DEFAULT 0 ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.patchNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    assignMissingNoteUuids(db);
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    return;
                case 10:
                    migrateLegacyHistory(db);
                    // Case 10 adds PatchName and Medicine to notes, but not PostStatus, NoteUUID
                    // or isDeleted, and it runs no UUID fill.
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.patchNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    return;
                case 11:
                    // Case 11 adds Medicine before the migration. The order of these two steps
                    // does not matter, since they touch different tables.
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    migrateLegacyHistory(db);
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    return;
                // From case 12 on, GlucoseData already exists, so it gains patchInfoHexaByte and
                // historyTime14 through ALTER statements. Case 17 adds both, and case 18 adds only
                // historyTime14.
                case 12:
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    db.execSQL(this.createDailyAvgTableSql);
                    db.execSQL(this.createWeeklyAvgTableSql);
                    db.execSQL(this.createMonthlyAvgTableSql);
                    db.execSQL(this.createErrorLogTableSql);
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                // Case 13 creates the finger-prick, raw and calibration tables but not the
                // aggregate or error tables.
                case 13:
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.medicineColumn + " TEXT ");
                    db.execSQL(this.createFingerPrickTableSql);
                    db.execSQL(this.createRawDataTableSql);
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                // Cases 14 and 15 run the same statements.
                case 14:
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                case 15:
                    db.execSQL(this.createCalibrationTableSql);
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                case 16:
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.foodNameColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.notesTable + " ADD COLUMN " + this.caloriesColumn + " FLOAT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                case 17:
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.patchInfoColumn + " TEXT ");
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                case 18:
                    db.execSQL("ALTER TABLE " + this.glucoseTable + " ADD COLUMN " + this.historyTime14Column + " INTEGER DEFAULT 0 ");
                    return;
                // Versions below 7 match no case and run no step.
                default:
                    return;
            }
        } catch (Exception e) {
            // The rethrow needs no throws clause, because the try block throws only unchecked
            // exceptions such as SQLException. Adding a call that throws a checked exception
            // inside the try would stop the method compiling.
            e.printStackTrace();
            // Thrown on, so the upgrade's transaction rolls back and the old version stays for the
            // next open to upgrade again, rather than a half-done schema being marked as 19.
            throw e;
        }
    }

    /**
     * Adds a note holding RAI from the note's state. Each insert gets a fresh random NoteUUID, and
     * NoteId is left to AUTOINCREMENT, so CONFLICT_REPLACE meets no existing key and a new row is
     * added. PostStatus takes its default 0, so the uploadNotes call right after sends the note. A
     * null note inserts nothing, but pending notes are still uploaded.
     */
    public void insertRaiNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.raiColumn, Integer.valueOf(currentNote.getState()));
                // PatchName comes from the serial number preference, not from the note.
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    public int getLastDailyDate() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + this.dailyDateColumn + " FROM " + this.dailyAvgTable, null);
            // Returns the date of the row the cursor reaches last. Without ORDER BY, that is the
            // row SQLite returns last. Returns 0 when the table is empty or on error.
            int date = cursor.moveToLast() ? cursor.getInt(cursor.getColumnIndex(this.dailyDateColumn)) : 0;
            cursor.close();
            db.close();
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public ArrayList<SensorState> getActiveNotes() {
        ArrayList<SensorState> activeNotes = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Returns notes that are not soft-deleted, newest DateAndTime first. Every column is
            // copied into the SensorState fields that the getUnsentNotes Javadoc lists, plus
            // CurrentDateTime into sensorStart.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.notesTable + " WHERE " + this.isDeletedColumn + " = 0 ORDER BY " + this.dateAndTimeColumn + " DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    SensorState note = new SensorState();
                    note.setNoteId(cursor.getInt(cursor.getColumnIndex(this.noteIdColumn)));
                    note.setNoteUuid(cursor.getString(cursor.getColumnIndex(this.noteUuidColumn)));
                    note.setTrendRate(cursor.getFloat(cursor.getColumnIndex(this.bloodGlucoseColumn)));
                    note.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.dateAndTimeColumn)));
                    note.setTrendCode(cursor.getInt(cursor.getColumnIndex(this.foodColumn)));
                    note.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.carbsServingsColumn)));
                    note.setState(cursor.getInt(cursor.getColumnIndex(this.raiColumn)));
                    note.setAge(cursor.getInt(cursor.getColumnIndex(this.laiColumn)));
                    note.setFlags(cursor.getInt(cursor.getColumnIndex(this.exerciseColumn)));
                    note.setAddress(cursor.getString(cursor.getColumnIndex(this.exerciseTimeColumn)));
                    note.setMaxIndex(cursor.getString(cursor.getColumnIndex(this.commentsColumn)));
                    note.setFirmware(cursor.getString(cursor.getColumnIndex(this.medicineColumn)));
                    note.setPatchInfo(cursor.getString(cursor.getColumnIndex(this.patientIdColumn)));
                    note.setSensorStart(cursor.getLong(cursor.getColumnIndex(this.currentDateTimeColumn)));
                    note.setNoteType(cursor.getInt(cursor.getColumnIndex(this.noteColumn)));
                    note.setPatchName(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                    note.setPatchUid(cursor.getString(cursor.getColumnIndex(this.foodNameColumn)));
                    note.setRawValue(cursor.getFloat(cursor.getColumnIndex(this.caloriesColumn)));
                    activeNotes.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeNotes;
    }

    /**
     * Empties notes, caregivers and readings. The aggregate, error, raw, finger-prick and
     * calibration tables keep their rows.
     */
    public void clearAllData() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM " + this.notesTable);
            db.execSQL("DELETE FROM " + this.caregiverTable);
            db.execSQL("DELETE FROM " + this.glucoseTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest calibration by its millisecond time. Reading gets the id as index, the
     * type as label, the date int as count, the time as timestamp and the value as level. An empty
     * table returns an unset Reading.
     */
    public Reading getLatestCalibration() {
        Reading calibration = new Reading();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + this.calibrationTable + " ORDER BY " + this.calibrationTimeColumn, null);
            if (cursor.moveToLast()) {
                calibration.setIndex(cursor.getInt(cursor.getColumnIndex(this.calibrationIdColumn)));
                calibration.setLabel(cursor.getString(cursor.getColumnIndex(this.calibrationTypeColumn)));
                calibration.setCount(cursor.getInt(cursor.getColumnIndex(this.calibrationDateColumn)));
                calibration.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.calibrationTimeColumn)));
                calibration.setLevel(cursor.getFloat(cursor.getColumnIndex(this.calibrationValueColumn)));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calibration;
    }

    public ArrayList<Record> getReadingsBetween(long fromTimestamp, long toTimestamp) {
        ArrayList<Record> todayReadings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Selects readings with Timestamp between the two bounds, both inclusive, newest
            // first. The bounds are quoted in the SQL, but the INT column's affinity turns them
            // back into numbers for the comparison. Only glucose, rate, timestamp, serial and
            // label are filled.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.timestampColumn + " BETWEEN '" + fromTimestamp + "' AND '" + toTimestamp + "' ORDER BY " + this.timestampColumn + " DESC ", null);
            if (cursor.moveToFirst()) {
                do {
                    Record reading = new Record();
                    reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                    reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                    reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                    reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                    reading.setLabel(cursor.getString(cursor.getColumnIndex(this.isCalibratedColumn)));
                    todayReadings.add(reading);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return todayReadings;
    }

    /**
     * Sends every note with PostStatus 0, but only when there is at least one and the network is
     * up. Otherwise nothing is sent and the notes stay pending for the next call. The reply
     * arrives in onJsonMessage as postNotes.
     */
    private void uploadNotes(Context context) {
        try {
            // Reads the pending notes afresh on each call, so a note changed just before this call
            // is included.
            List<SensorState> notes = getUnsentNotes();
            JSONObject mainJsonObj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (SensorState currentNote : notes) {
                JSONObject jsonObj = new JSONObject();
                // A deleted note travels as is_deleted, user_id and note_uuid alone, with none of
                // its other fields.
                if (currentNote.getDeleted() == 1) {
                    jsonObj.put("is_deleted", currentNote.getDeleted());
                    jsonObj.put("user_id", currentNote.getPatchInfo());
                    jsonObj.put("note_uuid", currentNote.getNoteUuid());
                } else {
                    jsonObj.put("user_id", currentNote.getPatchInfo());
                    jsonObj.put("note_uuid", currentNote.getNoteUuid());
                    jsonObj.put("note", currentNote.getNoteType());
                    jsonObj.put("blood_glucose", currentNote.getTrendRate());
                    jsonObj.put("date_time", currentNote.getTimestamp());
                    jsonObj.put("food", currentNote.getTrendCode());
                    jsonObj.put("carbs_servings", currentNote.getGlucose());
                    // Note type 0 is sent with the carbohydrate unit, and every other type with
                    // the glucose unit.
                    jsonObj.put("unit", currentNote.getNoteType() == 0 ? LinkBluConPreferences.getCarbohydrateUnit(context) : LinkBluConPreferences.getGlucoseUnit(context));
                    jsonObj.put("RAI", currentNote.getState());
                    jsonObj.put("LAI", currentNote.getAge());
                    jsonObj.put("excercise", currentNote.getFlags());
                    jsonObj.put("exc_time", currentNote.getAddress());
                    jsonObj.put("comments", currentNote.getMaxIndex());
                    jsonObj.put("medicine", currentNote.getFirmware());
                    jsonObj.put("food_name", currentNote.getPatchUid());
                    jsonObj.put("food_calories", currentNote.getRawValue());
                }
                jsonArray.put(jsonObj);
            }
            mainJsonObj.put("notes", jsonArray);
            String notesJson = mainJsonObj.toString();
            // The JSON is built even when nothing will be sent. With no pending notes, or with no
            // network, the request is skipped and the notes stay at 0.
            if (notes.size() > 0 && AppUtils.isNetworkConnected(context)) {
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                formBuilder.add("notes", notesJson);
                formBuilder.add("token", LinkBluConPreferences.getLoginToken(context));
                RequestBody requestBody = formBuilder.build();
                // onJsonMessage and onMessage match on the "postNotes" tag given here.
                new ApiRequestTask(context, false, this, "postNotes", requestBody).execute(new String[0]);
            }
        } catch (JSONException e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Same as insertRaiNote, but writes Excercise and ExcTime. It is the only note insert that
     * replaces a zero timestamp with the current time.
     */
    public void insertExerciseNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                // Example: a note with timestamp 0 is stored at new Date().getTime(), while the
                // other insert methods would store 0.
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp() == 0L ? new Date().getTime() : currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.exerciseColumn, Integer.valueOf(currentNote.getFlags()));
                values.put(this.exerciseTimeColumn, currentNote.getAddress());
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    public boolean updateNoteFood(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            values.put(this.foodColumn, Integer.valueOf(currentNote.getTrendCode()));
            values.put(this.carbsServingsColumn, Float.valueOf(currentNote.getGlucose()));
            values.put(this.postStatusColumn, Integer.valueOf(0));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs only while the profile-update flag is set. When offline it shows a dialog instead of
     * sending. The flag is cleared only by a successful updateProfile reply in onJsonMessage. Boolean
     * preferences are sent as "1" and "0".
     */
    private void uploadProfile(Context context) {
        if (LinkBluConPreferences.isSettingChange(context)) {
            if (!AppUtils.isNetworkConnected(context)) {
                // When offline, the dialog's cancel button only dismisses it. The flag stays set,
                // so a later call tries the upload again.
                final Dialog dialog = AppUtils.createDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                dialog.show();
                dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else {
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                formBuilder.add("token", LinkBluConPreferences.getLoginToken(context));
                formBuilder.add("user_id", LinkBluConPreferences.getUserId(context));
                formBuilder.add("device_id", LinkBluConPreferences.getDeviceId(context));
                formBuilder.add("email", LinkBluConPreferences.getEmail(context));
                formBuilder.add("user_type", LinkBluConPreferences.getUserType(context));
                formBuilder.add("first_name", LinkBluConPreferences.getFirstName(context));
                formBuilder.add("last_name", LinkBluConPreferences.getLastName(context));
                // Numeric preferences go through String.valueOf, because form fields take strings.
                formBuilder.add("gender", String.valueOf(LinkBluConPreferences.getGender(context)));
                formBuilder.add("dob", LinkBluConPreferences.getDob(context));
                formBuilder.add("city", LinkBluConPreferences.getCity(context));
                formBuilder.add("state", LinkBluConPreferences.getState(context));
                formBuilder.add("zip_code", LinkBluConPreferences.getZipCode(context));
                formBuilder.add("address", LinkBluConPreferences.getAddress(context));
                formBuilder.add("avatar", LinkBluConPreferences.getAvatar(context));
                formBuilder.add("country", LinkBluConPreferences.getCountry(context));
                formBuilder.add("phone1", LinkBluConPreferences.getPhone1(context));
                formBuilder.add("glucose_unit", LinkBluConPreferences.getGlucoseUnit(context));
                formBuilder.add("target_range", LinkBluConPreferences.getGlucoseRange(context));
                formBuilder.add("carbohydrate_unit", LinkBluConPreferences.getCarbohydrateUnit(context));
                formBuilder.add("servings", String.valueOf(LinkBluConPreferences.getServings(context)));
                formBuilder.add("insulin_dose", String.valueOf(LinkBluConPreferences.getInsulinDose(context)));
                formBuilder.add("voice_alert", LinkBluConPreferences.isVoiceAlert(context) ? "1" : "0");
                formBuilder.add("repeat_voice", LinkBluConPreferences.isRepeatVoice(context) ? "1" : "0");
                formBuilder.add("notifications", LinkBluConPreferences.isOutRangeNotification(context) ? "1" : "0");
                formBuilder.add("healthkit_access", !LinkBluConPreferences.isHealthKitAccess(context) ? "0" : "1");
                RequestBody requestBody = formBuilder.build();
                // onJsonMessage clears the profile flag only when this updateProfile reply reports
                // success "true".
                new ApiRequestTask(context, false, this, "updateProfile", requestBody).execute(new String[0]);
            }
        }
    }

    /**
     * Returns daily averages dated on or after date, newest first, with the average in rate and
     * the date int in hour. The quoted date compares numerically through the column's affinity.
     */
    public ArrayList<Record> getDailyAveragesSince(int date) {
        ArrayList<Record> averages = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.dailyAvgTable + " WHERE " + this.dailyDateColumn + " >= '" + date + "' ORDER BY " + this.dailyDateColumn + " DESC ", null);
            if (cursor.moveToFirst()) {
                do {
                    // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and the loop never stalls on a NULL row.
                    if (cursor.isNull(cursor.getColumnIndex(this.dailyAvgColumn))) continue; // a day without readings
                    Record average = new Record();
                    average.setRate(cursor.getFloat(cursor.getColumnIndex(this.dailyAvgColumn)));
                    average.setHour(cursor.getInt(cursor.getColumnIndex(this.dailyDateColumn)));
                    averages.add(average);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return averages;
    }

    /**
     * Same pattern as insertRaiNote, but writes Food from trendCode and CarbsServings from
     * glucose.
     */
    public void insertFoodNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.foodColumn, Integer.valueOf(currentNote.getTrendCode()));
                values.put(this.carbsServingsColumn, Float.valueOf(currentNote.getGlucose()));
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every raw row in table order, mapped onto Device: battery takes the date int,
     * version the clock text, deviceName the packet and address the glucose text.
     */
    public ArrayList<Device> getRawData(Context context) {
        ArrayList<Device> rawReadings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.rawDataTable + " ", null);
            if (cursor.moveToFirst()) {
                do {
                    Device rawReading = new Device();
                    rawReading.setBattery(cursor.getInt(cursor.getColumnIndex(this.rawDateColumn)));
                    rawReading.setVersion(cursor.getString(cursor.getColumnIndex(this.rawTimeColumn)));
                    rawReading.setDeviceName(cursor.getString(cursor.getColumnIndex(this.rawDataColumn)));
                    rawReading.setAddress(cursor.getString(cursor.getColumnIndex(this.rawGlucoseReadingColumn)));
                    rawReadings.add(rawReading);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return rawReadings;
    }

    /**
     * Computes one aggregate over XGlucoseValue for readings whose Time int lies between fromTime
     * and toTime inclusive and whose Timestamp is at least sinceTimestamp. Without GROUP BY the
     * query yields one row, so the list holds one Stats, or none on error. startTime is the newest
     * matching timestamp. Example: 100, 120 and 140 give sum 360, count 3, min 100 and max 140;
     * with no match, Count is 0 and the rest are SQL NULL.
     */
    public ArrayList<Stats> getGlucoseSummary(int fromTime, int toTime, long sinceTimestamp) {
        ArrayList<Stats> summaries = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT sum(" + this.xGlucoseValueColumn + ") as Sum, count(" + this.xGlucoseValueColumn + ") as Count, max(" + this.timestampColumn + ") as TimeStamp, max(" + this.xGlucoseValueColumn + ") as maxReading, min(" + this.xGlucoseValueColumn + ") as minReading FROM " + this.glucoseTable + " WHERE " + this.timeColumn + " BETWEEN '" + fromTime + "' AND '" + toTime + "' AND " + this.timestampColumn + " >= '" + sinceTimestamp + "' ORDER BY " + this.timestampColumn + " DESC ", null);
            if (cursor.moveToFirst()) {
                Stats summary = new Stats();
                summary.setSum(Float.valueOf(cursor.getFloat(cursor.getColumnIndex("Sum"))));
                summary.setCount(cursor.getInt(cursor.getColumnIndex("Count")));
                summary.setStartTime(cursor.getLong(cursor.getColumnIndex("TimeStamp")));
                summary.setMinValue(cursor.getFloat(cursor.getColumnIndex("minReading")));
                summary.setMaxValue(cursor.getFloat(cursor.getColumnIndex("maxReading")));
                summaries.add(summary);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return summaries;
    }

    /**
     * Looks up one note by NoteUUID. Returns null when nothing matches or on error. A null uuid
     * becomes the text "null" through String.valueOf.
     */
    public SensorState getNote(String noteUuid) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.notesTable + " WHERE " + this.noteUuidColumn + " = ?", new String[]{String.valueOf(noteUuid)});
            if (cursor != null && cursor.moveToFirst()) {
                SensorState note = new SensorState();
                note.setNoteId(cursor.getInt(cursor.getColumnIndex(this.noteIdColumn)));
                note.setNoteUuid(cursor.getString(cursor.getColumnIndex(this.noteUuidColumn)));
                note.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.dateAndTimeColumn)));
                note.setTrendCode(cursor.getInt(cursor.getColumnIndex(this.foodColumn)));
                note.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.carbsServingsColumn)));
                note.setState(cursor.getInt(cursor.getColumnIndex(this.raiColumn)));
                note.setTrendRate(cursor.getFloat(cursor.getColumnIndex(this.bloodGlucoseColumn)));
                note.setAge(cursor.getInt(cursor.getColumnIndex(this.laiColumn)));
                note.setFlags(cursor.getInt(cursor.getColumnIndex(this.exerciseColumn)));
                note.setAddress(cursor.getString(cursor.getColumnIndex(this.exerciseTimeColumn)));
                note.setMaxIndex(cursor.getString(cursor.getColumnIndex(this.commentsColumn)));
                note.setFirmware(cursor.getString(cursor.getColumnIndex(this.medicineColumn)));
                note.setPatchInfo(cursor.getString(cursor.getColumnIndex(this.patientIdColumn)));
                note.setSensorStart(cursor.getLong(cursor.getColumnIndex(this.currentDateTimeColumn)));
                note.setNoteType(cursor.getInt(cursor.getColumnIndex(this.noteColumn)));
                note.setPostStatus(cursor.getInt(cursor.getColumnIndex(this.postStatusColumn)));
                note.setPatchUid(cursor.getString(cursor.getColumnIndex(this.foodNameColumn)));
                note.setRawValue(cursor.getFloat(cursor.getColumnIndex(this.caloriesColumn)));
                return note;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the finger pricks in table order: sensorId is the id, status the date int, label the
     * clock text and gain the value.
     */
    public ArrayList<Sensor> getFingerPricks() {
        ArrayList<Sensor> fingerPricks = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + this.fingerPrickTable, null);
            if (cursor.moveToFirst()) {
                do {
                    Sensor fingerPrick = new Sensor();
                    fingerPrick.setSensorId(cursor.getInt(cursor.getColumnIndex(this.fingerPrickIdColumn)));
                    fingerPrick.setStatus(cursor.getInt(cursor.getColumnIndex(this.fingerPrickDateColumn)));
                    fingerPrick.setLabel(cursor.getString(cursor.getColumnIndex(this.fingerPrickTimeColumn)));
                    fingerPrick.setGain(cursor.getFloat(cursor.getColumnIndex(this.fingerPrickValueColumn)));
                    fingerPricks.add(fingerPrick);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fingerPricks;
    }

    /**
     * Same pattern as insertRaiNote, but writes LAI from the note's age.
     */
    public void insertLaiNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.laiColumn, Integer.valueOf(currentNote.getAge()));
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Stores readings sent by the watch, each a DataMap with readingTime, patchName, reading,
     * xGlucoseValue, readingUnit and patchStatus. They are written with PostStatus 1, so
     * uploadReadings does not send them. Each entry also overwrites the serial number preference,
     * which after the loop holds the last processed patch name. A null patchName throws; the error
     * is logged and the rest of the list is skipped.
     */
    public void insertWearableReadings(ArrayList<DataMap> list, Context context) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (DataMap reading : list) {
                long readingTime = reading.getLong("readingTime");
                String patchName = reading.getString("patchName");
                // A name whose first character is '0' and whose third is 'H' has that leading '0'
                // turned into '1'. replaceFirst acts on the first '0', which startsWith has just
                // placed at index 0. Example: "0AH123" becomes "1AH123".
                if (patchName.startsWith("H", 2) && patchName.startsWith("0")) {
                    patchName = patchName.replaceFirst("0", "1");
                }
                LinkBluConPreferences.setSerialNumber(context, patchName);
                ContentValues values = new ContentValues();
                // The duplicate check uses the exact Timestamp. The value is quoted but compared
                // numerically through the column's affinity.
                cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.timestampColumn + " = '" + readingTime + "'", null);
                if (cursor != null) {
                    // Stops at the first reading that is already stored
                    if (cursor.moveToFirst()) {
                        // return leaves the whole method, and the finally block closes this
                        // cursor.
                        return;
                    }
                    cursor.close();
                    values.put(this.glucoseValueColumn, Float.valueOf(reading.getFloat("reading")));
                    values.put(this.timestampColumn, Long.valueOf(readingTime));
                    values.put(this.timeColumn, Integer.valueOf(AppUtils.toTimeInt(readingTime)));
                    values.put(this.dateColumn, Integer.valueOf(AppUtils.toDateInt(readingTime)));
                    // readingUnit fills GlucoseMeasurement, the same column handleWearablePath
                    // sends to the watch under that key.
                    values.put(this.measurementColumn, reading.getString("readingUnit"));
                    values.put(this.patchNameColumn, patchName);
                    // XGlucoseValue comes from its own key, while GlucoseValue comes from
                    // "reading".
                    values.put(this.xGlucoseValueColumn, Float.valueOf(reading.getFloat("xGlucoseValue")));
                    values.put(this.patchStatusColumn, reading.getString("patchStatus"));
                    values.put(this.postStatusColumn, Integer.valueOf(1));
                    db.insertWithOnConflict(this.glucoseTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns up to count readings, newest first, walking backwards from the last row sorted by
     * Timestamp. The do-while adds the newest row before it checks count, so a count of 0 or less
     * still returns one row when the table has any. Example: count 2 on a table with one reading
     * returns that single reading.
     */
    public List<Record> getRecentReadings(int count) {
        List<Record> readings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " ORDER BY " + this.timestampColumn, null);
            if (cursor.moveToLast()) {
                do {
                    Record reading = new Record();
                    reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                    reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                    reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                    reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                    reading.setSource(cursor.getString(cursor.getColumnIndex(this.patchNameColumn)));
                    reading.setTrend(cursor.getString(cursor.getColumnIndex(this.patchStatusColumn)));
                    readings.add(reading);
                    // count is the parameter itself, decremented after each added row until it
                    // reaches 0 or the cursor runs out.
                    count--;
                } while (cursor.moveToPrevious() && count > 0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readings;
    }

    /**
     * Same pattern as insertRaiNote, but writes the Food code from trendCode, foodName from
     * patchUid and calories from rawValue.
     */
    public void insertFoodDetailNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                values.put(this.foodColumn, Integer.valueOf(currentNote.getTrendCode()));
                values.put(this.foodNameColumn, currentNote.getPatchUid());
                values.put(this.caloriesColumn, Float.valueOf(currentNote.getRawValue()));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the local caregiver rows, of any status, whose email does not occur quoted in the
     * reply text passed as emails. Afterwards the table holds only rows whose email appears in
     * that text.
     */
    public void removeCaregiversNotIn(String emails) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.rawQuery("SELECT  * FROM " + this.caregiverTable, null);
            if (cursor.moveToFirst()) {
                do {
                    String email = cursor.getString(cursor.getColumnIndex(this.emailColumn));
                    // Whole e-mails only: in the reply text each stands between quotes, escaped
                    // ones where the invitations come as a nested JSON string.
                    if (!emails.contains("\"" + email + "\"") && !emails.contains("\"" + email + "\\\"")) {
                        // Deletes by email with a bound argument, so every row holding that
                        // address goes, including duplicates.
                        db.execSQL("DELETE FROM " + this.caregiverTable + " WHERE " + this.emailColumn + " = ?", new Object[]{email});
                    }
                } while (cursor.moveToNext());
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    public int getFirstReadingDate() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Returns the Date of the first row SQLite gives for GlucoseData, without ordering.
            // Returns 0 when the table is empty or on error.
            Cursor cursor = db.rawQuery("SELECT " + this.dateColumn + ", " + this.glucoseIdColumn + " FROM " + this.glucoseTable, null);
            int date;
            if (cursor.moveToFirst()) {
                date = cursor.getInt(cursor.getColumnIndex(this.dateColumn));
                cursor.getInt(cursor.getColumnIndex(this.glucoseIdColumn));
            } else {
                date = 0;
            }
            cursor.close();
            db.close();
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * With isMedicine true, writes Medicine from firmware; with it false, writes Comments from
     * maxIndex. The other column keeps its value. CurrentDateTime is set to now and PostStatus to
     * 0, the notes are uploaded, and every path returns false.
     */
    public boolean updateNoteMedicineOrComment(SensorState currentNote, Context context, boolean isMedicine) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.currentDateTimeColumn, Long.valueOf(System.currentTimeMillis()));
            if (isMedicine) {
                values.put(this.medicineColumn, currentNote.getFirmware());
            } else {
                values.put(this.commentsColumn, currentNote.getMaxIndex());
            }
            values.put(this.postStatusColumn, Integer.valueOf(0));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(currentNote.getNoteUuid())});
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves one reading and, when upload is set, syncs with the server. Before the insert, it
     * stores the difference between this rate and the previous current glucose, cast to int, which
     * truncates toward zero: 123.7 after 120 gives 3, and 116.3 after 120 gives -3. The row's
     * PostStatus comes from the reading's quality field.
     */
    public void insertReading(Record reading, Context context, boolean upload) {
        LinkBluConPreferences.setDifference(context, (int) (reading.getRate() - LinkBluConPreferences.getCurrentGlucose(context)));
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.glucoseValueColumn, Float.valueOf(reading.getGlucose()));
            values.put(this.xGlucoseValueColumn, Float.valueOf(reading.getRate()));
            values.put(this.timestampColumn, Long.valueOf(reading.getTimestamp()));
            values.put(this.timeColumn, Integer.valueOf(reading.getMinute()));
            values.put(this.dateColumn, Integer.valueOf(reading.getHour()));
            values.put(this.measurementColumn, reading.getSerial());
            values.put(this.isCalibratedColumn, reading.getLabel());
            values.put(this.patchNameColumn, reading.getSource());
            values.put(this.patchStatusColumn, reading.getTrend());
            values.put(this.patchInfoColumn, reading.getUnit());
            values.put(this.historyTime14Column, Integer.valueOf(reading.getFlags()));
            values.put(this.postStatusColumn, Integer.valueOf(reading.getQuality()));
            // CONFLICT_REPLACE meets no key here, since GlucoseId is generated, so two readings
            // with the same Timestamp become two rows.
            db.insertWithOnConflict(this.glucoseTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // A negative rate is stored as current glucose 0, so the next difference is measured
            // from 0.
            LinkBluConPreferences.setCurrentGlucose(context, !(reading.getRate() < 0.0f) ? reading.getRate() : 0.0f);
            if (upload) {
                // The upload runs only with the network up and a non-empty user id. It sends the
                // profile, the readings and then the notes, in that order.
                if (AppUtils.isNetworkConnected(context) && !LinkBluConPreferences.getUserId(context).equals("")) {
                    uploadProfile(context);
                    uploadReadings(context);
                    uploadNotes(context);
                } else if (!AppUtils.isNetworkConnected(context)) {
                    logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Error while sending glucoe: Internet Not available", false, null);
                } else if (LinkBluConPreferences.getUserId(context).equals("")) {
                    logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Error while sending glucoe: Guest Login", false, null);
                }
            }
            LinkBluConApplication.isSavingReading = false;
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    public ArrayList<Account> getCaregivers() {
        ArrayList<Account> caregivers = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Returns caregivers whose status is not 'Deleted'. SQL's != yields NULL for a NULL
            // status, so such rows are left out too. Account takes first name as name, last name
            // as endpoint, email as url, status as token and patient action as region.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.caregiverTable + " where " + this.statusColumn + " != 'Deleted'", null);
            if (cursor.moveToFirst()) {
                do {
                    Account caregiver = new Account();
                    caregiver.setName(cursor.getString(cursor.getColumnIndex(this.firstNameColumn)));
                    caregiver.setEndpoint(cursor.getString(cursor.getColumnIndex(this.lastNameColumn)));
                    caregiver.setUrl(cursor.getString(cursor.getColumnIndex(this.emailColumn)));
                    caregiver.ignoreCode(cursor.getInt(cursor.getColumnIndex(this.caregiverIdColumn)));
                    caregiver.ignoreFlag(cursor.getInt(cursor.getColumnIndex(this.invitationIdColumn)));
                    caregiver.setToken(cursor.getString(cursor.getColumnIndex(this.statusColumn)));
                    caregiver.setRegion(cursor.getString(cursor.getColumnIndex(this.patientActionColumn)));
                    caregiver.ignoreText(cursor.getString(cursor.getColumnIndex(this.dateTimeColumn)));
                    caregivers.add(caregiver);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return caregivers;
    }

    /**
     * True when a caregiver row with this email exists and its status is not 'Deleted'. False
     * otherwise, or on error.
     */
    public boolean isCaregiverInvited(String email) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + this.caregiverTable + " WHERE " + this.emailColumn + " = ? and " + this.statusColumn + " != 'Deleted'", new String[]{String.valueOf(email)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends one batch of readings JSON when the network is up; offline, nothing is sent and the
     * rows keep PostStatus 0. deviceInfo joins "Android", manufacturer, model, release and the API
     * codename with spaces. startIndex and endIndex go to ApiRequestTask as its execute arguments,
     * and onPostReadingResponse takes an id range of the same kind as strings.
     */
    private void postReadings(Context context, String sensorReadings, int startIndex, int endIndex) {
        String deviceInfo = "Android " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " ";
        // The codename is the VERSION_CODES field whose value is SDK_INT; the order of getFields is not fixed.
        String codename = "";
        for (java.lang.reflect.Field codeField : Build.VERSION_CODES.class.getFields()) {
            try {
                // A later matching field overwrites an earlier one, and a field that does not
                // match keeps the value found so far.
                codename = codeField.getInt(null) == Build.VERSION.SDK_INT ? codeField.getName() : codename;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceInfo += codename;
        if (AppUtils.isNetworkConnected(context)) {
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            formBuilder.add("hashkey", "YOUR_HASH_KEY");
            formBuilder.add("nightrider_serial_id", LinkBluConPreferences.getBleDeviceName(context));
            formBuilder.add("readings", sensorReadings);
            // connection_status reports whether BluConService is connected at send time, not when
            // the readings were taken.
            formBuilder.add("connection_status", BluConService.getConnectionState() == BluConService.ConnectionState.STATE_CONNECTED ? "1" : "0");
            formBuilder.add("battery_status", AppUtils.getBatteryCode());
            formBuilder.add("device_info", deviceInfo);
            formBuilder.add("token", LinkBluConPreferences.getLoginToken(context));
            RequestBody requestBody = formBuilder.build();
            new ApiRequestTask(context, false, this, "postReading", requestBody)
                    .execute(new String[]{String.valueOf(startIndex), String.valueOf(endIndex)});
        }
    }

    /**
     * An aggregate with no GROUP BY always returns exactly one row, even for a day with no
     * readings. Such a day gets a row without values: it marks the day as computed, and the
     * weekly, monthly and 90-day averages skip it. Example: readings 100, 120 and 140 give
     * average 120, min 100 and max 140. Each call adds a row, so computing the same date twice
     * leaves two rows, and both enter the weekly and monthly sums.
     */
    public void computeDailyAverage(int date) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The quoted date compares numerically through the Date column's affinity. The ORDER
            // BY has no effect on a single aggregate row.
            Cursor cursor = db.rawQuery("SELECT sum(" + this.xGlucoseValueColumn + ") as Sum, count(" + this.xGlucoseValueColumn + ") as Count, max(" + this.xGlucoseValueColumn + ") as maxReading, min(" + this.xGlucoseValueColumn + ") as minReading FROM " + this.glucoseTable + " WHERE " + this.dateColumn + " = '" + date + "' ORDER BY " + this.timestampColumn + " DESC ", null);
            if (cursor.moveToFirst()) {
                float sum = cursor.getFloat(cursor.getColumnIndex("Sum"));
                // Count is read as a float, so sum / count divides in floating point.
                float count = cursor.getFloat(cursor.getColumnIndex("Count"));
                if (count == 0.0f) {
                    // The nulls are boxed Float values, which ContentValues stores as SQL NULL.
                    // That is why insertDailyAverage takes Float objects rather than float.
                    insertDailyAverage(date, null, null, null);
                } else {
                    insertDailyAverage(date, sum / count, cursor.getFloat(cursor.getColumnIndex("minReading")),
                            cursor.getFloat(cursor.getColumnIndex("maxReading")));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns readings at or after sinceTimestamp, newest first. minute is recomputed from the
     * timestamp with toTimeInt rather than read from the Time column.
     */
    public ArrayList<Record> getReadingsSince(long sinceTimestamp) {
        ArrayList<Record> readings = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.timestampColumn + " >= '" + sinceTimestamp + "' ORDER BY " + this.timestampColumn + " DESC ", null);
            if (cursor.moveToFirst()) {
                do {
                    Record reading = new Record();
                    reading.setGlucose(cursor.getFloat(cursor.getColumnIndex(this.glucoseValueColumn)));
                    reading.setRate(cursor.getFloat(cursor.getColumnIndex(this.xGlucoseValueColumn)));
                    reading.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.timestampColumn)));
                    reading.setSerial(cursor.getString(cursor.getColumnIndex(this.measurementColumn)));
                    reading.setMinute(AppUtils.toTimeInt(reading.getTimestamp()));
                    readings.add(reading);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readings;
    }

    /**
     * Averages the daily averages of the dates from fromDate to toDate inclusive, and stores the
     * result under toDate with the week number. count skips the NULL rows of empty days, so they
     * do not pull the average down: 120, 130 and an empty day give 250 / 2 = 125. Each day weighs
     * the same, however many readings it had. With no daily values, the average is 0.
     */
    public void computeWeeklyAverage(int fromDate, int toDate, int week) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // min and max come from the daily min and max columns, not from the averages, so they
            // are the extremes of the single readings over the range.
            Cursor cursor = db.rawQuery("SELECT sum(" + this.dailyAvgColumn + ") as Sum, count(" + this.dailyAvgColumn + ") as Count, max(" + this.dailyMaxColumn + ") as maxReading, min(" + this.dailyMinColumn + ") as minReading FROM " + this.dailyAvgTable + " WHERE " + this.dailyDateColumn + " BETWEEN '" + fromDate + "' AND '" + toDate + "'", null);
            if (cursor.moveToFirst()) {
                float sum = cursor.getFloat(cursor.getColumnIndex("Sum"));
                float count = cursor.getFloat(cursor.getColumnIndex("Count"));
                insertWeeklyAverage(toDate, count != 0.0f ? sum / count : 0.0f, cursor.getFloat(cursor.getColumnIndex("minReading")),
                        cursor.getFloat(cursor.getColumnIndex("maxReading")), week);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one row to the error log. Nothing is written unless date is non-zero and time and
     * type are non-empty. With crash and an exception, the top stack frame supplies the file name,
     * method and line, and toString supplies the detail. Otherwise those columns get "" and 0.
     */
    public void logEvent(Context context, int date, String time, String type, String message, boolean crash, Exception exception) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (date != 0 && !time.isEmpty() && !type.isEmpty()) {
                values.put(this.errorDateColumn, Integer.valueOf(date));
                values.put(this.errorTimeColumn, time);
                values.put(this.errorTypeColumn, type);
                values.put(this.errorMessageColumn, message);
                if (crash && exception != null) {
                    // An exception with an empty stack trace throws at index 0 here. The catch
                    // prints that, and no row is stored.
                    values.put(this.errorClassNameColumn, exception.getStackTrace()[0].getFileName());
                    values.put(this.errorMethodColumn, exception.getStackTrace()[0].getMethodName());
                    values.put(this.errorMessageDetailColumn, exception.toString());
                    values.put(this.errorLineNumberColumn, Integer.valueOf(exception.getStackTrace()[0].getLineNumber()));
                } else {
                    values.put(this.errorClassNameColumn, "");
                    values.put(this.errorMethodColumn, "");
                    values.put(this.errorMessageDetailColumn, "");
                    values.put(this.errorLineNumberColumn, Integer.valueOf(0));
                }
                db.insertWithOnConflict(this.errorLogTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one weekly row. The id is AUTOINCREMENT and no other column is unique, so computing the
     * same week twice leaves two rows.
     */
    private void insertWeeklyAverage(int date, float average, float min, float max, int week) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.weeklyAvgColumn, Float.valueOf(average));
            values.put(this.weeklyMinColumn, Float.valueOf(min));
            values.put(this.weeklyMaxColumn, Float.valueOf(max));
            values.put(this.weeklyDateColumn, Integer.valueOf(date));
            values.put(this.weeklyWeekColumn, Integer.valueOf(week));
            db.insertWithOnConflict(this.weeklyAvgTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the logbook from the active notes and all calibrations, then sorts it newest first.
     * Each entry gets its date split into month abbreviation, day and year by the MMM/dd/yyyy
     * format. Note entries are built with the context and 1, calibration entries with 0. The month
     * abbreviation follows the default locale and is later passed to AppUtils.getMonthNumber.
     */
    public List<SensorSummary> getLogbookEntries(Context context) {
        List<SensorSummary> entries = new ArrayList<>();
        try {
            ArrayList<SensorState> notes = getActiveNotes();
            ArrayList<Reading> calibrations = getCalibrations();
            Locale locale = Locale.getDefault();
            SimpleDateFormat format = new SimpleDateFormat("MMM/dd/yyyy", locale);
            format.setTimeZone(TimeZone.getDefault());
            for (int i = 0; i < notes.size(); i++) {
                String[] dateParts = format.format(new Date(notes.get(i).getTimestamp())).split("/");
                entries.add(new SensorSummary(context, 1, dateParts[0], dateParts[1], dateParts[2], notes.get(i)));
            }
            // Calibrations are added last to first, but the sort below fixes the final order
            // either way.
            for (int i = calibrations.size() - 1; i >= 0; i--) {
                String[] dateParts = format.format(new Date(calibrations.get(i).getTimestamp())).split("/");
                entries.add(new SensorSummary(0, dateParts[0], dateParts[1], dateParts[2], calibrations.get(i)));
            }
            // Newest entries first
            Collections.sort(entries, new Comparator<SensorSummary>() {
                @Override
                public int compare(SensorSummary first, SensorSummary second) {
                    // The key joins year, month number, day and timeToDigits(time) as digits and
                    // parses the result as a long. The larger key sorts first. A piece that is not
                    // digits throws; the error is logged and the list is returned as it stands.
                    long firstKey = Long.parseLong(first.getCode() + AppUtils.getMonthNumber(first.getName()) + first.getSerial() + AppUtils.timeToDigits(first.getUnit()));
                    long secondKey = Long.parseLong(second.getCode() + AppUtils.getMonthNumber(second.getName()) + second.getSerial() + AppUtils.timeToDigits(second.getUnit()));
                    return secondKey < firstKey ? -1 : secondKey == firstKey ? 0 : 1;
                }
            });
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Same pattern as insertRaiNote. With isMedicine true it writes Medicine from firmware; with
     * it false, Comments from maxIndex.
     */
    public void insertMedicineOrCommentNote(SensorState currentNote, Context context, boolean isMedicine) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                if (isMedicine) {
                    values.put(this.medicineColumn, currentNote.getFirmware());
                } else {
                    values.put(this.commentsColumn, currentNote.getMaxIndex());
                }
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as insertRaiNote, writing BloodGlucose from trendRate.
     */
    public void insertGlucoseNote(SensorState currentNote, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (currentNote != null) {
                values.put(this.noteUuidColumn, UUID.randomUUID().toString());
                values.put(this.dateAndTimeColumn, Long.valueOf(currentNote.getTimestamp()));
                values.put(this.noteColumn, Integer.valueOf(currentNote.getNoteType()));
                values.put(this.patientIdColumn, currentNote.getPatchInfo());
                values.put(this.currentDateTimeColumn, Long.valueOf(currentNote.getSensorStart()));
                values.put(this.bloodGlucoseColumn, Float.valueOf(currentNote.getTrendRate()));
                values.put(this.patchNameColumn, LinkBluConPreferences.getSerialNumber(context));
                db.insertWithOnConflict(this.notesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
            uploadNotes(context);
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Soft delete: sets isDeleted to 1 and PostStatus to 0 on the note with this NoteUUID, so
     * uploadNotes sends it in short form. getActiveNotes hides it at once. The row itself goes
     * only after the server confirms, in deleteSyncedDeletedNotes.
     */
    public void deleteNote(String noteUuid, Context context) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.postStatusColumn, Integer.valueOf(0));
            values.put(this.isDeletedColumn, Integer.valueOf(1));
            db.update(this.notesTable, values, this.noteUuidColumn + " = ?", new String[]{String.valueOf(noteUuid)});
            db.close();
            uploadNotes(context);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every error log row in table order, mapped onto Transmitter. index takes the date
     * int, version the time, model the type and alias the message. family takes the file name,
     * region the method, token the detail and count the line number.
     */
    public ArrayList<Transmitter> getErrorLogs(Context context) {
        ArrayList<Transmitter> errorLogs = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM " + this.errorLogTable + " ", null);
            if (cursor.moveToFirst()) {
                do {
                    Transmitter errorLog = new Transmitter();
                    errorLog.setIndex(cursor.getInt(cursor.getColumnIndex(this.errorDateColumn)));
                    errorLog.setVersion(cursor.getString(cursor.getColumnIndex(this.errorTimeColumn)));
                    errorLog.setModel(cursor.getString(cursor.getColumnIndex(this.errorTypeColumn)));
                    errorLog.setAlias(cursor.getString(cursor.getColumnIndex(this.errorMessageColumn)));
                    errorLog.setFamily(cursor.getString(cursor.getColumnIndex(this.errorClassNameColumn)));
                    errorLog.setRegion(cursor.getString(cursor.getColumnIndex(this.errorMethodColumn)));
                    errorLog.setToken(cursor.getString(cursor.getColumnIndex(this.errorMessageDetailColumn)));
                    errorLog.setCount(cursor.getInt(cursor.getColumnIndex(this.errorLineNumberColumn)));
                    errorLogs.add(errorLog);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
        return errorLogs;
    }

    /**
     * Adds a local invitation with status "Invited" and a blank invitation id, date and action,
     * which syncCaregivers can later match by email. A null caregiver adds nothing. A null name,
     * last name or email throws on isEmpty, and the exception is printed.
     */
    public void insertCaregiver(Account caregiver) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (caregiver != null) {
                values.put(this.firstNameColumn, caregiver.getName().isEmpty() ? "" : caregiver.getName());
                values.put(this.lastNameColumn, caregiver.getEndpoint().isEmpty() ? "" : caregiver.getEndpoint());
                values.put(this.emailColumn, caregiver.getUrl().isEmpty() ? "" : caregiver.getUrl());
                values.put(this.statusColumn, "Invited");
                values.put(this.patientActionColumn, "");
                values.put(this.dateTimeColumn, "");
                values.put(this.invitationIdColumn, "");
                db.insertWithOnConflict(this.caregiverTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each server entry by email against rows whose status is not Deleted. The update then
     * writes to the row found. A missing required key throws and
     * stops the remaining entries; missing names become "".
     */
    public void syncCaregivers(JSONArray array) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                // email, caregiver_status, patient_action, invitation_id and datetime are read
                // with getString and must be present. The names use optString, so a missing name
                // yields "".
                String email = jsonObject.getString("receiver_user_email");
                String firstName = jsonObject.optString("caregiver_first_name");
                String lastName = jsonObject.optString("caregiver_last_name");
                String status = jsonObject.getString("caregiver_status");
                String patientAction = jsonObject.getString("patient_action");
                String invitationId = jsonObject.getString("invitation_id");
                String dateTime = jsonObject.getString("datetime");
                Cursor cursor = db.rawQuery("SELECT  * FROM " + this.caregiverTable + " WHERE " + this.emailColumn + " = ? and " + this.statusColumn + " != 'Deleted'", new String[]{email});
                if (cursor != null) {
                    // A matching row is updated in place under its own id, keeping the local key
                    // while the server's fields replace the old ones.
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put(this.caregiverIdColumn, cursor.getString(cursor.getColumnIndex(this.caregiverIdColumn)));
                        values.put(this.invitationIdColumn, invitationId);
                        values.put(this.statusColumn, status);
                        values.put(this.patientActionColumn, patientAction);
                        values.put(this.dateTimeColumn, dateTime);
                        values.put(this.firstNameColumn, firstName);
                        values.put(this.lastNameColumn, lastName);
                        db.update(this.caregiverTable, values, this.caregiverIdColumn + " = ?", new String[]{cursor.getString(cursor.getColumnIndex(this.caregiverIdColumn))});
                    } else {
                        ContentValues values = new ContentValues();
                        values.put(this.invitationIdColumn, invitationId);
                        values.put(this.statusColumn, status);
                        values.put(this.patientActionColumn, patientAction);
                        values.put(this.dateTimeColumn, dateTime);
                        values.put(this.firstNameColumn, firstName);
                        values.put(this.lastNameColumn, lastName);
                        values.put(this.emailColumn, email);
                        db.insertWithOnConflict(this.caregiverTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            // Only JSONException is caught, so a database error from this method reaches the
            // caller.
            db.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An action of "0" stores Unfollow, and any other action stores Follow. The update hits every
     * row with that email, whatever its status. A null action throws and is printed.
     */
    public void setCaregiverAction(String email, String action) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (action.equals("0")) {
                values.put(this.patientActionColumn, "Unfollow");
            } else {
                values.put(this.patientActionColumn, "Follow");
            }
            db.update(this.caregiverTable, values, this.emailColumn + " = ?", new String[]{String.valueOf(email)});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row with this email outright, unlike the 'Deleted' status that syncCaregivers
     * may write from the server.
     */
    public void deleteCaregiver(String email) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(this.caregiverTable, this.emailColumn + " = ?", new String[]{String.valueOf(email)});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the JSON replies to the three request tags. For postReading, a msg starting with
     * ADDED marks every unsent reading as posted. For updateProfile, success "true" clears the
     * profile-change flag, so uploadProfile stops sending. For postNotes, see below.
     */
    @Override
    public void onJsonMessage(Context context, JSONObject response, String requestType) {
        int requestIndex = -1;
        try {
            switch (requestType) {
                case "postReading":
                    requestIndex = 0;
                    break;
                case "updateProfile":
                    requestIndex = 1;
                    break;
                case "postNotes":
                    requestIndex = 2;
                    break;
                default:
                    break;
            }
            if (requestIndex == 0) {
                if (response.has("msg")) {
                    // Any other msg changes nothing, and the readings stay at 0 for the next
                    // upload.
                    if (response.optString("msg").startsWith("ADDED")) {
                        markReadingsPosted();
                    }
                } else {
                    AppUtils.showAlert(context, context.getResources().getString(R.string.response),
                            " " + response.optString("msg"));
                }
            } else if (requestIndex == 1) {
                if (response.has("success") && response.optString("success").equalsIgnoreCase("true")) {
                    LinkBluConPreferences.setSettingChange(context, false);
                }
            } else if (requestIndex == 2) {
                // For postNotes, success "true" marks the notes posted, purges the confirmed
                // deletions and refreshes the note list through NoteListFragment's static
                // refreshNotes.
                if (response.has("success")) {
                    if (response.optString("success").equalsIgnoreCase("true")) {
                        markNotesPosted();
                        deleteSyncedDeletedNotes();
                        NoteListFragment.refreshNotes();
                    }
                } else {
                    // getString throws JSONException when msg is missing as well. The catch logs
                    // that.
                    AppUtils.showAlert(context, context.getResources().getString(R.string.response),
                            " " + response.getString("msg"));
                }
            }
        } catch (JSONException e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * For the three upload tags, shows the session-expired message and opens LoginActivity. Other
     * tags are ignored.
     */
    @Override
    public void onMessage(Context context, String requestType) {
        switch (requestType) {
            case "postReading":
            case "updateProfile":
            case "postNotes":
                Toast.makeText(context,
                        context.getResources().getString(R.string.sessionExpiredMsg), Toast.LENGTH_LONG).show();
                // The upload may come from the reader service, which is no Activity.
                context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }

    /**
     * Adds one daily row, where a null Float becomes SQL NULL for an empty day. The id is
     * AUTOINCREMENT and no other column is unique, so CONFLICT_REPLACE never finds a row to
     * replace and each call adds one.
     */
    private void insertDailyAverage(int date, Float average, Float min, Float max) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.dailyAvgColumn, average);
            values.put(this.dailyMinColumn, min);
            values.put(this.dailyMaxColumn, max);
            values.put(this.dailyDateColumn, Integer.valueOf(date));
            db.insertWithOnConflict(this.dailyAvgTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The monthly counterpart of computeWeeklyAverage, over the same daily table. The result is
     * stored under toDate with the month number. Example: 30 daily rows of which 2 are empty
     * average the 28 that hold values.
     */
    public void computeMonthlyAverage(int fromDate, int toDate, int month) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT sum(" + this.dailyAvgColumn + ") as Sum, count(" + this.dailyAvgColumn + ") as Count, max(" + this.dailyMaxColumn + ") as maxReading, min(" + this.dailyMinColumn + ") as minReading FROM " + this.dailyAvgTable + " WHERE " + this.dailyDateColumn + " BETWEEN '" + fromDate + "' AND '" + toDate + "'", null);
            if (cursor.moveToFirst()) {
                float sum = cursor.getFloat(cursor.getColumnIndex("Sum"));
                float count = cursor.getFloat(cursor.getColumnIndex("Count"));
                insertMonthlyAverage(toDate, count != 0.0f ? sum / count : 0.0f, cursor.getFloat(cursor.getColumnIndex("minReading")),
                        cursor.getFloat(cursor.getColumnIndex("maxReading")), month);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one monthly row, which accumulates like the weekly rows, one per call.
     */
    private void insertMonthlyAverage(int date, float average, float min, float max, int month) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.monthlyAvgColumn, Float.valueOf(average));
            values.put(this.monthlyMinColumn, Float.valueOf(min));
            values.put(this.monthlyMaxColumn, Float.valueOf(max));
            values.put(this.monthlyDateColumn, Integer.valueOf(date));
            values.put(this.monthlyMonthColumn, Integer.valueOf(month));
            db.insertWithOnConflict(this.monthlyAvgTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the rows dated before date, exclusive, from the table chosen by name; an unknown
     * name removes nothing. The "GlucoseHistory" key selects GlucoseData. Example: date D keeps
     * rows dated D and later. The quoted date compares numerically through the column's affinity.
     */
    public void deleteOlderThan(String table, int date) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            switch (table) {
                case "monthlyGlucoseAvg":
                    db.delete(this.monthlyAvgTable, this.monthlyDateColumn + " < '" + date + "'", null);
                    break;
                case "weeklyGlucoseAvg":
                    db.delete(this.weeklyAvgTable, this.weeklyDateColumn + " < '" + date + "'", null);
                    break;
                case "dailyGlucoseAvg":
                    db.delete(this.dailyAvgTable, this.dailyDateColumn + " < '" + date + "'", null);
                    break;
                case "errorsLogs":
                    db.delete(this.errorLogTable, this.errorDateColumn + " < '" + date + "'", null);
                    break;
                case "GlucoseHistory":
                    // Only readings that were already uploaded are removed
                    db.delete(this.glucoseTable, this.dateColumn + " < '" + date + "' AND " + this.postStatusColumn + " = 1", null);
                    break;
                default:
                    break;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a postReading reply together with the id range sent with the request. A msg starting
     * with ADDED marks the unsent readings whose GlucoseId lies in that range. Any other
     * requestType does nothing. Indexes that are not numbers throw NumberFormatException, which is
     * logged.
     */
    public void onPostReadingResponse(Context context, JSONObject response, String requestType, String startIndex, String endIndex) {
        try {
            if (requestType.equals("postReading")) {
                if (response.has("msg")) {
                    if (response.optString("msg").startsWith("ADDED")) {
                        markReadingsPostedBetween(Integer.parseInt(startIndex), Integer.parseInt(endIndex));
                    }
                } else {
                    AppUtils.showAlert(context, context.getResources().getString(R.string.response),
                            " " + response.optString("msg"));
                }
                // The profile upload follows every postReading reply, whatever its msg, and sends
                // only while a profile change is pending.
                uploadProfile(context);
            }
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Sets PostStatus 1 on rows still at 0 whose GlucoseId lies in the inclusive range. Example:
     * first id 1 and last id 5000 mark the first batch of a 6200-row backlog whose batch ran from
     * id 1 to 5000.
     */
    private void markReadingsPostedBetween(int firstId, int lastId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.postStatusColumn, Integer.valueOf(1));
            db.update(this.glucoseTable, values, this.postStatusColumn + " = 0 AND " + this.glucoseIdColumn + " BETWEEN '" + firstId + "' AND '" + lastId + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges readings from the server into GlucoseData in order of reading_time. Entries whose
     * reading is empty, "null" or "NA" are skipped, and so is any time already stored. The rows
     * are written with PostStatus 1, so uploadReadings does not send them back.
     */
    public void importReadings(Context context, JSONArray array) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        // Times compare as strings, so the order is numeric only when the lengths
                        // match: "999" sorts after "1000", while two 13-digit millisecond strings
                        // sort by time.
                        return first.getString("reading_time").compareTo(second.getString("reading_time"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
            JSONArray sortedArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                sortedArray.put(list.get(i));
            }
            for (int i = 0; i < sortedArray.length(); i++) {
                JSONObject jsonObject = sortedArray.getJSONObject(i);
                String readingTime = jsonObject.getString("reading_time");
                String reading = jsonObject.getString("reading");
                String glucoseUnit = jsonObject.getString("glucose_unit");
                if (!reading.isEmpty() && !reading.equals("null") && !reading.equalsIgnoreCase("NA")) {
                    cursor = db.rawQuery("SELECT  * FROM " + this.glucoseTable + " WHERE " + this.timestampColumn + " = ?", new String[]{readingTime});
                    if (cursor != null) {
                        ContentValues values = new ContentValues();
                        values.put(this.glucoseValueColumn,
                                Float.valueOf(Float.parseFloat(reading) - LinkBluConPreferences.getCalibrationValue(context)));
                        values.put(this.xGlucoseValueColumn, reading);
                        values.put(this.timestampColumn, readingTime);
                        values.put(this.timeColumn, Integer.valueOf(AppUtils.toTimeInt(Long.parseLong(readingTime))));
                        values.put(this.dateColumn, Integer.valueOf(AppUtils.toDateInt(Long.parseLong(readingTime))));
                        values.put(this.measurementColumn, glucoseUnit);
                        values.put(this.postStatusColumn, Integer.valueOf(1));
                        // An existing row at this timestamp is left untouched, and the values
                        // built above are dropped.
                        if (!cursor.moveToFirst()) {
                            db.insertWithOnConflict(this.glucoseTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores one finger-prick value with the date int and clock text derived from timestamp.
     * getFingerPricks reads these rows back.
     */
    public void insertFingerPrick(Context context, float value, long timestamp) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.fingerPrickValueColumn, Float.valueOf(value));
            values.put(this.fingerPrickDateColumn, Integer.valueOf(AppUtils.toDateInt(timestamp)));
            values.put(this.fingerPrickTimeColumn, AppUtils.formatClockTime(timestamp));
            db.insertWithOnConflict(this.fingerPrickTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * A reader packet and the glucose read from it, for the raw-data export. As for finger
     * pricks, the date and clock text come from timestamp.
     */
    public void insertRawData(Context context, String rawData, float glucose, long timestamp) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.rawDateColumn, Integer.valueOf(AppUtils.toDateInt(timestamp)));
            values.put(this.rawTimeColumn, AppUtils.formatClockTime(timestamp));
            values.put(this.rawDataColumn, rawData);
            // The glucose is stored as text, matching the TEXT column that getRawData reads with
            // getString.
            values.put(this.rawGlucoseReadingColumn, String.valueOf(glucose));
            db.insertWithOnConflict(this.rawDataTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Stores one calibration with both the date int and the full millisecond timestamp.
     * getLatestCalibration orders by the timestamp, and isCalibrationRecent measures from it.
     */
    public void insertCalibration(Context context, String type, float value, long timestamp) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(this.calibrationTypeColumn, type);
            values.put(this.calibrationValueColumn, Float.valueOf(value));
            values.put(this.calibrationDateColumn, Integer.valueOf(AppUtils.toDateInt(timestamp)));
            values.put(this.calibrationTimeColumn, Long.valueOf(timestamp));
            db.insertWithOnConflict(this.calibrationTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every calibration in table order, mapped as in getLatestCalibration.
     * getLogbookEntries turns each into an entry.
     */
    public ArrayList<Reading> getCalibrations() {
        ArrayList<Reading> calibrations = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + this.calibrationTable, null);
            if (cursor.moveToFirst()) {
                do {
                    Reading calibration = new Reading();
                    calibration.setIndex(cursor.getInt(cursor.getColumnIndex(this.calibrationIdColumn)));
                    calibration.setLabel(cursor.getString(cursor.getColumnIndex(this.calibrationTypeColumn)));
                    calibration.setCount(cursor.getInt(cursor.getColumnIndex(this.calibrationDateColumn)));
                    calibration.setTimestamp(cursor.getLong(cursor.getColumnIndex(this.calibrationTimeColumn)));
                    calibration.setLevel(cursor.getFloat(cursor.getColumnIndex(this.calibrationValueColumn)));
                    calibrations.add(calibration);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calibrations;
    }

    /**
     * Returns (newer − older GlucoseValue) / (newer − older time in ms). Equal times or equal
     * values give 0, which also keeps the division away from zero. Example: 110 and 100 taken
     * 300000 ms apart give 10 / 300000 ≈ 0.0000333 per ms. Passing the older reading first would
     * flip the sign.
     */
    private float calculateSlope(Record newer, Record older) {
        try {
            if (newer.getTimestamp() != older.getTimestamp() && newer.getGlucose() != older.getGlucose()) {
                return (newer.getGlucose() - older.getGlucose()) / (newer.getTimestamp() - older.getTimestamp());
            }
            return 0.0f;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }
}
