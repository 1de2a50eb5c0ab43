/*
 * Static helpers with no state of their own, used by the app's screens, services and exports.
 * Dates and times become ints (yyyyMMdd, HHmm) for storage and comparison, and strings for
 * display. Sensor minutes become status texts that getSensorStatusText splits into lines. Notes
 * get labels, icons and one-line descriptions by their type code, reading whichever SensorState
 * field each type uses and converting carbohydrates through the user's unit preference. Export
 * helpers write a raw-data log, zip files and a chart PDF, and logError sends their failures to
 * the database's event log. Some methods read preferences or MainActivity's static battery code,
 * so their results follow the app's current state.
 */
package com.ralrobex.linkblucon.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.service.BluConService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the whole app: dates and times, dialogs and alerts, network and
 * service checks, note texts and icons, PDF and zip exports.
 */
public class AppUtils {
    // A sensor lasts 20880 minutes (14.5 days), the first 60 of them warming up.
    private static final long SENSOR_MINUTES = 20880;
    private static final long WARMUP_MINUTES = 60;
    /**
     * Tone length in milliseconds; playBeep releases the generator 50 ms after this, so the
     * release never cuts the tone short.
     */
    private static final int BEEP_MS = 150;
    /**
     * File name of the log that appendRawDataLog appends to, inside FilePaths.rawDataDirectory.
     */
    private static final String RAW_DATA_LOG = "Linkblucon_Raw_Data.txt";

    // ---- dates and times ----

    /**
     * Local date as an int yyyyMMdd, e.g. 20240131, the form DeleteAlarmReceiver parses.
     */
    public static int toDateInt(long millis) {
        // Calendar.getInstance uses the device's default time zone, so the same millis can give
        // another date in another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar months run from 0, hence the + 1: 31 January 2024 gives 2024*10000 + 1*100 + 31
        // = 20240131.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int formatDate(long millis) {
        return toDateInt(millis);
    }

    /**
     * Local time of day as an int HHmm, e.g. 1530 for 15:30.
     */
    public static int toTimeInt(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // 14:05 gives 14*100 + 5 = 1405; leading zeros are lost, so 09:05 is 905.
        return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    }

    /**
     * The date yyyyMMdd that lies the given number of days before date.
     */
    public static int shiftDate(int date, int days) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the time of day and every other field, so only the year, month and day set
        // below count and no current time leaks in.
        calendar.clear();
        // Splits yyyyMMdd back into parts, with the month minus 1 for Calendar: 20240301 gives
        // 2024, 2, 1.
        calendar.set(date / 10000, date / 100 % 100 - 1, date % 100);
        // Subtracting through Calendar rolls over month and year ends: 20240301 shifted by 1 day
        // gives 20240229. A negative days moves the date forward.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return toDateInt(calendar.getTimeInMillis());
    }

    /**
     * Clock time with seconds, "HH:mm:ss", for log rows.
     */
    public static String formatClockTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Clock time "HH:mm" for labels and list rows. timeToDigits turns it into "HHmm".
     */
    public static String formatTime(long millis) {
        // Locale.US keeps the digits ASCII whatever the device language, which timeToDigits and
        // sort keys rely on.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    public static String formatTimeAmPm(long millis) {
        // Unlike formatTime this uses the default locale, so the am/pm marker and digits follow
        // the device's language.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Only the time for today, the day and month too for other days.
     */
    public static String formatSmartDate(long millis) {
        // Both sides go through toDateInt, so "today" means the same local calendar day, not the
        // last 24 hours.
        if (toDateInt(millis) == toDateInt(System.currentTimeMillis())) {
            return formatTime(millis);
        }
        // Other days get a text such as "05 Mar 14:30", with the month abbreviated in the default
        // locale; getMonthNumber reads such an abbreviation back.
        return new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Days and hours, or hours and minutes when under a day, e.g. "13 Days 5 Hrs".
     */
    public static String formatDuration(long millis) {
        long minutes = millis / 60000;
        long days = minutes / 1440;
        long hours = minutes % 1440 / 60;
        // 20000 minutes gives 13 days with 1280 minutes left, which is 21 hours, so "13 Days 21
        // Hrs". 90 minutes gives "1 Hrs 30 Mins". Minutes are dropped once there is a whole day.
        if (days > 0) {
            return days + " Days " + hours + " Hrs";
        }
        return hours + " Hrs " + minutes % 60 + " Mins";
    }

    /**
     * The digits of a time text such as formatTime gives ("09:05" becomes "0905"), for sort keys.
     */
    public static String timeToDigits(String time) {
        // Every non-digit is removed, so a formatTimeAmPm text loses its marker: "02:30 PM"
        // becomes "0230", the same as 02:30 AM.
        return time.replaceAll("[^0-9]", "");
    }

    /**
     * Two-digit month ("01".."12") of a month abbreviation made with "MMM" in the default locale.
     */
    public static String getMonthNumber(String month) {
        // The abbreviations must come from the same locale that formatted the month, or nothing
        // matches.
        String[] months = DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths();
        for (int i = 0; i < 12; i++) {
            if (months[i].equalsIgnoreCase(month)) {
                return String.format(Locale.US, "%02d", i + 1);
            }
        }
        // When no abbreviation matches, null included, the result is "00", which is no month.
        return "00";
    }

    // ---- dialogs and messages ----

    /**
     * A dialog holding the layout, titled; without a title the title bar is left out. The caller
     * shows it.
     */
    public static Dialog createDialog(Context context, int layoutRes, String title) {
        // From API 22 the Material light dialog theme is used; older versions take the context's
        // default dialog theme.
        Dialog dialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? new Dialog(context, android.R.style.Theme_Material_Light_Dialog) : new Dialog(context);
        // requestWindowFeature has to run before setContentView, or Android rejects it, so the
        // title choice is made first.
        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        dialog.setContentView(layoutRes);
        // Taps outside leave the dialog open. Cancelable is left unchanged, so the back key can
        // still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog createDialog(Context context, int layoutRes) {
        return createDialog(context, layoutRes, null);
    }

    public static Dialog createTitledDialog(Context context, int layoutRes, String title) {
        return createDialog(context, layoutRes, title);
    }

    /**
     * An alert with an OK button. A dialog needs a running activity; from a service or the
     * application context the message is shown as a toast instead.
     */
    public static void showAlert(Context context, String title, String message) {
        Context base = context;
        // Activity is itself a ContextWrapper, so the Activity test comes first. The loop peels
        // off wrappers until it reaches an activity or a context that wraps nothing.
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        // Without an activity, or when the activity is already finishing, there is no window to
        // hold the dialog. The message then falls back to a toast, and the title is dropped.
        if (!(base instanceof Activity) || ((Activity) base).isFinishing()) {
            showToast(context, message);
            return;
        }
        // The builder gets the original context, so a themed wrapper keeps its theme.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window holding the view's token loses the keyboard.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Plays a short ToneGenerator tone of the given type.
     */
    public static void playBeep(Context context, int toneType) {
        try {
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            tone.startTone(toneType, BEEP_MS);
            // The release is posted on the main looper 200 ms ahead, after the 150 ms tone has
            // ended, so this works from any thread and frees the generator.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, BEEP_MS + 50);
        } catch (RuntimeException e) {
            // The ToneGenerator constructor throws a RuntimeException when the audio system cannot
            // create it; the beep is then skipped and only the trace is printed.
            e.printStackTrace();
        }
    }

    // ---- checks ----

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Matches on the fully qualified class name, as ServiceUtils.isServiceRunning does.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports; the first
        // class-name match ends the search.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        // Empty or null text is rejected before the pattern is run on it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---- encoding ----

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            // On any exception the caller gets the empty string rather than a hash.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0..255, so -1 gives "ff" rather than a
                // sign-extended value, and a hash is always 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toHexString(byte[] buffer) {
        return HexUtils.toHexString(buffer);
    }

    /**
     * "0AFF" becomes {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        // One byte per two characters; an odd last character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The first digit is the high nibble: "0A" gives (0 << 4) + 10 = 10.
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    // ---- sensor, reader and units ----

    /**
     * Patch status text from the minutes left of the 20880-minute sensor life. HomeFragment looks
     * for "ENDS", "NOT YET STARTED" and "STARTING" in it.
     */
    public static String describeSensorTime(long minutesLeft) {
        // minutesLeft at or above the full life means the countdown has not begun.
        if (minutesLeft >= SENSOR_MINUTES) {
            return "NOT YET STARTED";
        }
        // Elapsed minutes are the life minus minutesLeft: 20850 left means 30 elapsed, which is
        // under the 60-minute warm-up, so the result is STARTING.
        if (SENSOR_MINUTES - minutesLeft < WARMUP_MINUTES) {
            return "STARTING";
        }
        if (minutesLeft > 0) {
            // Minutes become millis for formatDuration: 1000 left gives "Ends In : 16 Hrs 40
            // Mins".
            return "Ends In : " + formatDuration(minutesLeft * 60000);
        }
        // Zero or negative minutes; the "|" makes getSensorStatusText show it on two lines.
        return "Sensor|ENDED";
    }

    /**
     * A status text for the status bar; "|" splits it into two lines, so "Sensor|Unknown" shows
     * "Sensor" above "Unknown".
     */
    public static String getSensorStatusText(String status, Context context) {
        // Every "|" becomes a newline, so each one adds a line.
        return status.replace("|", "\n");
    }

    public static String describeConnectionState(BluConService.ConnectionState state) {
        // Any other state, null included, reads as "Disconnected".
        if (state == BluConService.ConnectionState.STATE_CONNECTED) {
            return "Connected";
        } else if (state == BluConService.ConnectionState.STATE_CONNECTING) {
            return "Connecting";
        }
        return "Disconnected";
    }

    /**
     * The reader's battery code as MainActivity.updateBatteryIcon reads it: 170 full, 2 low,
     * 219 empty, 136 unknown.
     */
    public static String getBatteryCode() {
        // Reads MainActivity's static field, so the result is whatever code this process set last.
        return String.valueOf(MainActivity.batteryLevel);
    }

    public static String getBatteryStatus() {
        // Uses the same codes as getBatteryCode; every other value, 136 included, gives "Unknown".
        switch (MainActivity.batteryLevel) {
            case 170:
                return "Full";
            case 2:
                return "Low";
            case 219:
                return "Empty";
            default:
                return "Unknown";
        }
    }

    /**
     * Trend arrow from the change since the previous reading (pref difference, mg/dL per about
     * five minutes).
     */
    public static int getArrowIconRes(Context context) {
        // Flat covers -4 to 4. +7 falls in 5 to 9 and gives trend_up_right, and -5 gives
        // trend_down_right.
        int difference = LinkBluConPreferences.getDifference(context);
        if (difference >= 10) {
            return R.mipmap.trend_up;
        } else if (difference >= 5) {
            return R.mipmap.trend_up_right;
        } else if (difference > -5) {
            return R.mipmap.trend_flat;
        } else if (difference > -10) {
            return R.mipmap.trend_down_right;
        }
        return R.mipmap.trend_down;
    }

    /**
     * Carbohydrates are stored in grams. In servings, pref servings gives the grams of one serving
     * (1 or less counts as 1, as the settings screen shows it).
     */
    public static float toDisplayUnits(Context context, float grams) {
        // With 15 g per serving, 45 g shows as 3; in grams mode the divisor is 1 and the value
        // passes through.
        return grams / gramsPerServing(context);
    }

    public static float toStoredUnits(Context context, float amount) {
        // The reverse of toDisplayUnits: 3 servings of 15 g are stored as 45 g.
        return amount * gramsPerServing(context);
    }

    private static float gramsPerServing(Context context) {
        // Any unit other than "servings", in any letter case, means grams.
        if (!LinkBluConPreferences.getCarbohydrateUnit(context).equalsIgnoreCase("servings")) {
            return 1f;
        }
        float grams = LinkBluConPreferences.getServings(context);
        // Clamping to 1 keeps a zero or negative preference from dividing by zero or flipping
        // signs.
        return grams <= 1f ? 1f : grams;
    }

    public static String getUnitLabel(String carbUnit, Context context) {
        // Only "servings", in any case, gets the servings label; every other unit text gets the
        // grams label.
        return context.getString(carbUnit.equalsIgnoreCase("servings") ? R.string.carbUnitServings : R.string.carbUnitGrams);
    }

    // ---- notes ----

    /**
     * Note types: 0 food, 1 rapid insulin, 2 long insulin, 3 exercise, 4 comment, 5 blood glucose,
     * 6 medicine, 7 food from the food database.
     */
    public static String getNoteTypeLabel(int type, Context context) {
        // Types 0 and 7 share the food label; an unknown type gives an empty string.
        switch (type) {
            case 0:
            case 7:
                return context.getString(R.string.noteTypeFood);
            case 1:
                return context.getString(R.string.noteTypeRapidInsulin);
            case 2:
                return context.getString(R.string.noteTypeLongInsulin);
            case 3:
                return context.getString(R.string.noteTypeExercise);
            case 4:
                return context.getString(R.string.noteTypeComment);
            case 5:
                return context.getString(R.string.noteTypeBloodGlucose);
            case 6:
                return context.getString(R.string.noteTypeMedicine);
            default:
                return "";
        }
    }

    public static int getNoteIconRes(int type) {
        // Unknown types give 0, which names no resource.
        switch (type) {
            case 0:
            case 7:
                return R.mipmap.note_food;
            case 1:
                return R.mipmap.note_rapid_insulin;
            case 2:
                return R.mipmap.note_long_insulin;
            case 3:
                return R.mipmap.note_exercise;
            case 4:
                return R.mipmap.note_comment;
            case 5:
                return R.mipmap.note_blood_glucose;
            case 6:
                return R.mipmap.note_medicine;
            default:
                return 0;
        }
    }

    /**
     * One line describing a note by its type (SensorState.noteType).
     */
    public static String describeEntry(Context context, SensorState note) {
        // Each note type keeps its values in different SensorState fields. Food keeps its item in
        // trendCode and its grams in glucose. Insulin units are in state or age, the exercise item
        // in flags and its duration in address. Comment text is in maxIndex, blood glucose in
        // trendRate, medicine in firmware and database food in patchUid.
        switch (note.getNoteType()) {
            case 0: {
                // The food index leaves out the spinner's first entry, the prompt.
                String food = arrayItem(context.getResources().getStringArray(R.array.note_food_item), note.getTrendCode() + 1);
                String unit = LinkBluConPreferences.getCarbohydrateUnit(context);
                // Grams are shown in the user's unit: 45 g at 15 g per serving reads as the food,
                // then "3" and the servings label, since trimNumber drops the ".0".
                return food + ", " + trimNumber(toDisplayUnits(context, note.getGlucose())) + " " + getUnitLabel(unit, context);
            }
            case 1:
                // The units text is trimmed so that spaces in the string resource do not double
                // up.
                return note.getState() + " " + context.getString(R.string.units).trim();
            case 2:
                return note.getAge() + " " + context.getString(R.string.units).trim();
            case 3: {
                String exercise = arrayItem(context.getResources().getStringArray(R.array.note_exercise_item), note.getFlags() + 1);
                // The duration is stored as "hours:minutes", e.g. "1:30".
                String[] duration = note.getAddress().split(":");
                // Anything other than exactly one colon, an empty duration included, leaves just
                // the exercise name; "1:30" adds ", 1 h 30 min".
                return duration.length == 2 ? exercise + ", " + duration[0] + " h " + duration[1] + " min" : exercise;
            }
            case 4:
                return note.getMaxIndex();
            case 5:
                // trendRate holds mg/dL and is converted to the user's unit; the label is the unit
                // preference text itself.
                return GlucoseUnits.formatForDisplay(note.getTrendRate(), context) + " " + LinkBluConPreferences.getGlucoseUnit(context);
            case 6:
                return note.getFirmware();
            case 7:
                // The calories show in the note's own calories field.
                return note.getPatchUid();
            default:
                return "";
        }
    }

    private static String arrayItem(String[] items, int index) {
        // An index that is negative or past the end gives an empty string instead of an exception.
        return index >= 0 && index < items.length ? items[index] : "";
    }

    private static String trimNumber(float value) {
        // Whole values lose the decimal, so 3.0 gives "3"; others keep one decimal, so 2.46 gives
        // "2.5".
        return value == (int) value ? String.valueOf((int) value) : String.format(Locale.US, "%.1f", value);
    }

    // ---- files ----

    /**
     * Appends one line to the raw-data log in FilePaths.rawDataDirectory, creating the folder.
     */
    public static void appendRawDataLog(Context context, String text) {
        // A failed mkdirs shows up later as an IOException from the writer, which is then logged.
        File directory = new File(FilePaths.rawDataDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        try {
            // The second argument opens the file for appending, so each call adds one line after
            // the earlier ones.
            FileWriter writer = new FileWriter(new File(directory, RAW_DATA_LOG), true);
            writer.append(text).append("\n");
            writer.close();
        } catch (IOException e) {
            // Failures go to the database event log, not to the caller.
            logError(context, e);
        }
    }

    /**
     * Packs the files (full paths) into one zip, each under its own name. An older archive at
     * zipPath that is among the files is not packed into itself.
     */
    public static void zipFiles(String[] files, String zipPath) {
        File zipFile = new File(zipPath);
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte[] buffer = new byte[4096];
            for (String path : files) {
                File file = new File(path);
                // Comparing absolute paths keeps the archive being written from being read into
                // itself.
                if (file.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
                    continue;
                }
                // A missing or unreadable file throws, which ends the packing at that file; the
                // exception is only printed.
                FileInputStream in = new FileInputStream(file);
                // Entries carry only the file name. Two files with the same name in different
                // folders make ZipOutputStream throw on the duplicate entry, which ends the
                // packing.
                out.putNextEntry(new ZipEntry(file.getName()));
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.closeEntry();
                in.close();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a one-page PDF report to path: title, date range, span in days, total events (when
     * there are any) and the chart. The report folder is created when missing.
     */
    public static void exportPdf(Context context, Bitmap chart, String path, String title, String range, int days, int total) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The chart becomes PNG bytes in memory for iText; PNG is lossless, so the quality of
            // 100 has no effect.
            chart.compress(Bitmap.CompressFormat.PNG, 100, png);

            Document document = new Document(PageSize.A4);
            FileOutputStream out = new FileOutputStream(file);
            // The writer is attached before open, so everything added afterwards is written to
            // out.
            PdfWriter.getInstance(document, out);
            document.open();
            Paragraph heading = new Paragraph(title, new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD));
            heading.setAlignment(Element.ALIGN_CENTER);
            document.add(heading);
            document.add(new Paragraph(range));
            // A span of 0 or less leaves this line out, just as a total of 0 or less leaves out
            // the total line.
            if (days > 0) {
                document.add(new Paragraph("Last " + days + " days"));
            }
            if (total > 0) {
                // The label and the number are joined with no separator added here.
                document.add(new Paragraph(context.getString(R.string.totalEvents) + total));
            }
            // A blank paragraph puts space between the text and the chart.
            document.add(new Paragraph(" "));
            Image image = Image.getInstance(png.toByteArray());
            // scaleToFit keeps the aspect ratio within the width between the margins and half the
            // page height.
            image.scaleToFit(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(), document.getPageSize().getHeight() / 2);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
            // The document is closed first so that iText writes the rest of the PDF before the
            // stream closes.
            document.close();
            out.close();
        } catch (Exception e) {
            // Any failure, bitmap or I/O included, goes to the event log; the caller is not told.
            logError(context, e);
        }
    }

    public static void saveBitmapAsPdf(Context context, Bitmap chart, String path, String title, String range, int days, int total) {
        exportPdf(context, chart, path, title, range, days, total);
    }

    public static void createPdfReport(Context context, Bitmap chart, String path, String title, String range, int days, int total) {
        exportPdf(context, chart, path, title, range, days, total);
    }

    private static void logError(Context context, Exception e) {
        e.printStackTrace();
        // The event is stamped with today's date int and clock time, filed under the name
        // "logError" and carries the exception.
        new GlucoseDatabase(context).logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
    }
}
