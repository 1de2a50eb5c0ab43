/*
 * Checks the numbers shown by the Estimated A1c, Time in target and Low glucose events tabs.
 * Readings are stored a given number of days back. Where daily and weekly summaries are needed,
 * the DeleteAlarmReceiver broadcast is run to write them. Each test opens a reports tab by index,
 * then reads its text fields or the first data set of its chart, switching spans with the 7, 30
 * and 90 day buttons.
 */
package com.ralrobex.linkblucon.fragment.lowevents;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.receiver.DeleteAlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the Estimated A1c, Time in target and Low glucose events tabs (readings of yesterday and before). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportRulesTest {

    private BackendServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        TestSupport.signIn(server, ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void readings(int daysBack, int[][] timeAndValue) {
        // Each pair is a clock time written as hours times 100 plus minutes, followed by a value:
        // 259 becomes 02:59 and 2359 becomes 23:59 on that day back.
        for (int[] r : timeAndValue) TestSupport.storeReading(ctx, TestSupport.daysAgo(daysBack, r[0] / 100, r[0] % 100), r[1]);
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static String bars(View tab) {
        StringBuilder text = new StringBuilder();
        // Writes the chart's first data set as x:y pairs, both cut to int; a bar at slot 4 of
        // height 13 reads as 4:13.
        for (Entry e : ((DataSet<?>) ((Chart<?>) tab.findViewById(R.id.graphLayout)).getData().getDataSets().get(0)).getValues()) {
            text.append((int) e.getX()).append(':').append((int) e.getY()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void estimatedA1cFromReadingsOrDailyAveragesInBothUnits() throws Exception {
        readings(2, new int[][]{{800, 100}});
        readings(1, new int[][]{{800, 200}, {1200, 200}, {1600, 200}});
        ctx.sendBroadcast(new Intent(ctx, DeleteAlarmReceiver.class)); // daily averages 100 and 200
        TestSupport.idle();
        // On the span the tab opens with, the estimate uses the four readings themselves: (100 + 3
        // x 200) / 4 = 175.
        View tab = TestSupport.openReportsTab(2, "rule-a1c");
        assertEquals("7.72", text(tab, R.id.txtReading)); // readings: 175 mg/dL, (175 + 46.7) / 28.7
        tab.findViewById(R.id.rbDays90).performClick();
        // Over 90 days the day with one reading weighs as much as the day with three: (150 + 46.7)
        // / 28.7 = 6.85.
        assertEquals("6.85", text(tab, R.id.txtReading)); // daily averages: 150 mg/dL
        LinkBluConPreferences.setGlucoseUnit(ctx, "mmol/L");
        tab.findViewById(R.id.rbDays7).performClick();
        // 5.5 and 3 x 11.1 mmol/L: mean 9.7, (9.7 + 2.59) / 1.59
        assertEquals("7.73", text(tab, R.id.txtReading));
        assertEquals("(mmol/L)", text(tab, R.id.txtReadingUnit));
    }

    @Test
    public void daysWithoutReadingsCountNeitherInTheWeekNorInTheA1c() throws Exception {
        // Date.getDay gives 1 for Monday, so the loop stops at the first Monday from 8 days back,
        // at most 14. The latest readings, 7 days after it, therefore still fall in the past.
        int monday = 8; // a Monday 8 to 14 days back
        while (new java.util.Date(TestSupport.daysAgo(monday, 12, 0)).getDay() != 1) monday++;
        // The Sunday's readings average 130, the Monday's 90 and the Tuesday's 150. The Monday's
        // week runs from the lowest reading, 90, to the highest, 200.
        readings(monday + 1, new int[][]{{800, 110}, {2000, 150}});
        readings(monday, new int[][]{{800, 90}});
        readings(monday - 1, new int[][]{{800, 200}, {1200, 100}, {1600, 150}});
        readings(monday - 7, new int[][]{{800, 70}, {2000, 130}}); // none on the days between
        for (int run = 0; run < 2; run++) { // a later run adds nothing
            // The second run checks that days and weeks already summarised are not written again.
            ctx.sendBroadcast(new Intent(ctx, DeleteAlarmReceiver.class));
            TestSupport.idle();
        }
        // The week before the Monday holds only the Sunday; the Monday's week averages 90 and 150.
        assertEquals("130 110 150\n120 90 200\n",
                TestSupport.rows(ctx, "SELECT weekly_avg, weekly_min, weekly_max FROM weeklyGlucoseAvg ORDER BY weekly_date"));
        View tab = TestSupport.openReportsTab(2, "rule-a1c-gap-days");
        // The 90-day estimate averages only the four days with readings, 470 / 4 = 117.5, so the
        // empty days between them do not count as zeros.
        tab.findViewById(R.id.rbDays90).performClick();
        assertEquals("5.72", text(tab, R.id.txtReading)); // daily averages 130, 90, 150, 100: (117.5 + 46.7) / 28.7
    }

    @Test
    public void timeInTargetBucketBounds() throws Exception {
        LinkBluConPreferences.setGlucoseMin(ctx, 70);
        LinkBluConPreferences.setGlucoseMax(ctx, 180);
        // Eight hourly readings, each on or just beside a bucket edge. One of eight is 12.5 % and
        // shows as 13; two of eight is 25.
        readings(1, new int[][]{{100, 258}, {200, 257}, {300, 181}, {400, 180}, {500, 70}, {600, 69}, {700, 58}, {800, 57}});
        View tab = TestSupport.openReportsTab(3, "rule-time-in-target");
        // >257: 258 | 180-257: 257, 181 | 70-180: 180, 70 | 58-70: 69, 58 | <58: 57
        assertEquals("4:13 3:25 2:25 1:25 0:13", bars(tab));
    }

    /** Opens the tab, picks 30 days (a reading 20 days back), then 7 days (none); returns the tab. */
    private static View thirtyDaysThenSeven(int tab, String name) throws Exception {
        // Picking 30 days first draws bars for the reading 20 days back. The 7-day pick then
        // checks that an empty span clears those bars instead of keeping them.
        View view = TestSupport.openReportsTab(tab, name);
        view.findViewById(R.id.rbDays30).performClick();
        view.findViewById(R.id.rbDays7).performClick();
        return view;
    }

    @Test
    public void aSpanWithoutReadingsShowsNoBars() throws Exception {
        readings(20, new int[][]{{800, 60}});
        assertNull(((Chart<?>) thirtyDaysThenSeven(3, "rule-time-in-target-empty").findViewById(R.id.graphLayout)).getData());
        View lows = thirtyDaysThenSeven(4, "rule-low-events-empty");
        assertNull(((Chart<?>) lows.findViewById(R.id.graphLayout)).getData());
        assertEquals("Total events: 0", text(lows, R.id.txtEventRange));
    }

    @Test
    public void lowEventsByThreeHourSlotBelowTheMinimumInMmol() throws Exception {
        LinkBluConPreferences.setGlucoseUnit(ctx, "mmol/L"); // the minimum shows as 3.9 mmol/L
        // Slots are three hours long, numbered from 1. The readings at 00:00 and 02:59 go to slot
        // 1, 03:00 to slot 2, 12:00 to slot 5 and 23:59 to slot 8. The 80 at 09:00 is not low,
        // which leaves five events.
        readings(1, new int[][]{{0, 60}, {259, 60}, {300, 60}, {900, 80}, {1200, 60}, {2359, 60}});
        View tab = TestSupport.openReportsTab(4, "rule-low-events");
        assertEquals("1:2 2:1 3:0 4:0 5:1 6:0 7:0 8:1 9:0", bars(tab));
        assertEquals("Total events: 5", text(tab, R.id.txtEventRange));
    }
}
