/*
 * Brings the glucose summaries up to date and prunes old rows each time its broadcast arrives.
 * onReceive walks day by day, up to but not including today, from the day after the newest daily
 * summary, or from the first reading when no summary exists. It computes each day's average, a
 * weekly average on every Monday and a monthly average on every first of the month. Dates travel
 * as yyyyMMdd integers such as 20240315, so plain integer comparison orders them. All helpers
 * share one Calendar and SimpleDateFormat, which every call resets.
 */
package com.ralrobex.linkblucon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeleteAlarmReceiver extends BroadcastReceiver {

    private GlucoseDatabase database = null;
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Each helper below parses its yyyyMMdd int and, on ParseException, logs the error and returns
     * its preset fallback: 0 here and in lastDayOfMonth, getMonth and weekOfYear, the input date
     * in the date-shifting helpers, and null in dayName.
     */
    private int dayOfMonth(int date) {

        int day = 0;

        try {
            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return day;
    }

    private int lastDayOfMonth(int date) {

        int lastDay = 0;

        try {

            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // Moves to the month's last day, so 20240210 gives 20240229; the whole date is
            // returned, not just the day number.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            lastDay = Integer.parseInt(dateFormat.format(calendar.getTimeInMillis()));

        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return lastDay;
    }

    private int getMonth(int date) {

        int month = 0;

        try {
            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // Calendar.MONTH counts from 0, so adding one gives 1 to 12.
            month = 1 + calendar.get(Calendar.MONTH);
        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return month;
    }

    private int startOfMonth(int date) {

        int startOfMonth = date;

        try {

            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // Stepping back a day first means a date on the 1st yields the start of the previous
            // month: 20240301 goes to 20240229, then to 20240201.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            startOfMonth = Integer.parseInt(dateFormat.format(calendar.getTime()));

        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return startOfMonth;
    }

    private int addSixDays(int date) {

        int sixAddedDays = date;

        try {

            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            sixAddedDays = Integer.parseInt(dateFormat.format(calendar.getTime()));

        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return sixAddedDays;
    }

    private int weekOfYear(int date) {

        int week = 0;

        try {

            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // The week number follows the default locale's Calendar rules for the first day of the
            // week and the first week of the year.
            week = calendar.get(Calendar.WEEK_OF_YEAR);

        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return week;
    }

    private int startOfPreviousWeek(int date) {

        int startofWeek = date;

        try {

            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // Called on a Monday this gives the Monday a week earlier: 20240108 gives 20240101,
            // which addSixDays turns into the Sunday 20240107.
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            startofWeek = Integer.parseInt(dateFormat.format(calendar.getTime()));

        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return startofWeek;
    }

    private String dayName(int date) {

        String days[] = new String[] { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };

        String day = null;

        try {
            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // array.
            int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            day = days[dayIndex];
        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return day;
    }

    public int nextDay(int date)
    {
        int nextDay = date;

        try {
            calendar.setTime(dateFormat.parse(String.valueOf(date)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            nextDay = Integer.parseInt(dateFormat.format(calendar.getTime()));
        } catch (ParseException e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }

        return nextDay;
    }

    private Context context;

    @Override
    public void onReceive(Context c, Intent intent) {

        // Stored before any helper runs, because their error paths log through context and
        // database.
        context = c;

        int startDate = 0;

        database = new GlucoseDatabase(c);

        int latestDate = database.getLastDailyDate();

        // A zero from getLastDailyDate means no daily summary exists yet, so work starts at the
        // first reading; if that is also zero, nothing is computed or deleted.
        if (latestDate != 0) {

            startDate = nextDay(latestDate);

        } else {

            startDate = database.getFirstReadingDate();
        }

        if (startDate != 0) {

            // Only days strictly before today are summarised; today's date int is recomputed on
            // every pass.
            while (startDate < AppUtils.toDateInt(System.currentTimeMillis())) {

                database.computeDailyAverage(startDate);

                String day = dayName(startDate);

                if (day != null) {

                    // A Monday closes the previous Monday-to-Sunday week, which is summarised with
                    // its week number.
                    if (day.equalsIgnoreCase("MONDAY")) {

                        int weekStart = startOfPreviousWeek(startDate);

                        int weekEnd = addSixDays(weekStart);

                        int week = weekOfYear(weekStart);

                        database.computeWeeklyAverage(weekStart, weekEnd, week);
                    }

                }

                // The first of a month closes the previous month: on 20240301 the range 20240201
                // to 20240229 is summarised as month 2.
                if (dayOfMonth(startDate) == 1) {

                    int startMonth = startOfMonth(startDate);

                    int endMonth = lastDayOfMonth(startMonth);

                    int month = getMonth(startMonth);

                    database.computeMonthlyAverage(startMonth, endMonth, month);
                }

                startDate = nextDay(startDate);
            }

            //delete old glucose history
            int date30 = AppUtils.shiftDate(startDate, 30);
            // After the loop, startDate equals today's date if any day was processed, otherwise
            // the unchanged starting date. Each table's cutoff comes from AppUtils.shiftDate with
            // its own day count: 30 for history, 180 daily, 365 weekly and 3650 monthly.
            database.deleteOlderThan("GlucoseHistory", date30);

            //delete old daily summary
            int date180 = AppUtils.shiftDate(startDate, 180);
            database.deleteOlderThan("dailyGlucoseAvg", date180);

            //delete old weekly summary
            int date365 = AppUtils.shiftDate(startDate, 365);
            database.deleteOlderThan("weeklyGlucoseAvg", date365);

            //delete old monthly summary
            int date3650 = AppUtils.shiftDate(startDate, 3650);
            database.deleteOlderThan("monthlyGlucoseAvg", date3650);
        }

    }
}
