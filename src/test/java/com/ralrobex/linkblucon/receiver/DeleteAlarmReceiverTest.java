/*
 * Checks what the daily alarm's receiver does to the database. It writes a daily average, min and
 * max for each day with readings. On the right days it writes weekly and monthly averages of those
 * daily averages. It also deletes uploaded readings older than 30 days. Each test sets the Android
 * clock, stores readings relative to it, fires the receiver, idles and compares table rows as
 * text.
 */
package com.ralrobex.linkblucon.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
// Instrumented, the receiver reads the Android clock the tests set (SystemClock.setCurrentTimeMillis).
@Config(instrumentedPackages = "com.ralrobex.linkblucon.receiver")
public class DeleteAlarmReceiverTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Used only to insert the old readings directly, bypassing TestSupport.
     */
    private final GlucoseDatabase db = new GlucoseDatabase(ctx);

    @Test
    public void dailyAlarmComputesDailyAveragesAndDeletesOldUploadedReadings() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the real time, which TestSupport.daysAgo reads
        TestSupport.twoDaysOfReadings(ctx);
        for (int posted = 0; posted <= 1; posted++) {
            // The two old readings differ only in their minute and their posted flag, so only that
            // flag can decide which one is deleted.
            long old = TestSupport.daysAgo(40, 9, posted);
            db.insertReading(new Record(99, 99, old, AppUtils.toTimeInt(old), AppUtils.toDateInt(old), "mg/dL", "false",
                    "patch1", "ok", "hex1", posted, 0), ctx, false);
        }
        // The alarm LinkBluConApplication set at start, fired as the system would.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm exists, repeating daily. Sending its PendingIntent runs the receiver,
        // and idling lets that work finish before the tables are read.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        alarms.get(0).operation.send();
        TestSupport.idle();

        // Each date is taken at noon, so the day it names does not shift with the hour the test
        // runs.
        int dayBefore = AppUtils.toDateInt(TestSupport.daysAgo(2, 12, 0));
        int yesterday = AppUtils.toDateInt(TestSupport.daysAgo(1, 12, 0));
        assertEquals(dayBefore + " 91.25 50 150\n" + yesterday + " 170 60 300\n",
                TestSupport.rows(ctx, "SELECT daily_date, daily_avg, daily_min, daily_max FROM dailyGlucoseAvg"));
        // Uploaded readings older than 30 days go; the one still to upload stays.
        assertEquals("0\n", TestSupport.rows(ctx, "SELECT PostStatus FROM GlucoseData WHERE XGlucoseValue = 99"));
    }

    private static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear drops the current time's fields, so the result lies exactly on the hour in local
        // time. Calendar months count from 0, hence month - 1.
        c.clear();
        c.set(2026, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void weeklyOnMondayAndMonthlyOnTheFirstAverageTheDailyAverages() throws Exception {
        // The clock is the Tuesday; readings fall on the Saturday (100, 140), the Sunday (180) and
        // the Monday (90) before it.
        SystemClock.setCurrentTimeMillis(at(3, 3, 12)); // Tuesday 3 March 2026
        TestSupport.storeReading(ctx, at(2, 28, 8), 100);
        TestSupport.storeReading(ctx, at(2, 28, 20), 140);
        TestSupport.storeReading(ctx, at(3, 1, 8), 180);
        TestSupport.storeReading(ctx, at(3, 2, 8), 90);
        ctx.sendBroadcast(new Intent(ctx, DeleteAlarmReceiver.class));
        TestSupport.idle();

        // The weekly row averages the finished week's daily averages, (120 + 180) / 2 = 150, while
        // the Monday's 90 waits for its own week to end. The monthly row holds only the Saturday,
        // the one day of month 2 with readings.
        assertEquals("20260228 120 100 140\n20260301 180 180 180\n20260302 90 90 90\n",
                TestSupport.rows(ctx, "SELECT daily_date, daily_avg, daily_min, daily_max FROM dailyGlucoseAvg"));
        // On Monday 2 March: the week 23 February - 1 March; on 1 March: February.
        assertEquals("20260301 9 150 100 180\n",
                TestSupport.rows(ctx, "SELECT weekly_date, weekly_week, weekly_avg, weekly_min, weekly_max FROM weeklyGlucoseAvg"));
        assertEquals("20260228 2 120 100 140\n",
                TestSupport.rows(ctx, "SELECT monthly_date, monthly_month, monthly_avg, monthly_min, monthly_max FROM monthlyGlucoseAvg"));
    }
}
