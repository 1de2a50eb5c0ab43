/*
 * Checks getTrendPerFiveMinutes against readings inserted at chosen ages, covering the accepted
 * case, the age and spacing limits and a recent calibration.
 */
package com.ralrobex.linkblucon.database;

import android.content.Context;

import com.ralrobex.linkblucon.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The trend per five minutes that BluConService adds to each reading from the reader. */
@RunWith(AppTestRunner.class)
public class GlucoseTrendTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final GlucoseDatabase db = new GlucoseDatabase(ctx);

    /** The trend after the given readings: value, seconds ago, value, seconds ago... */
    private float trend(int... valueAndSecondsAgo) {
        // Clears the database first, so each call sees only its own readings, inserted in the
        // order given.
        db.clearAllData();
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueAndSecondsAgo.length; i += 2) {
            // The 1000L makes the seconds-to-milliseconds product a long.
            long t = now - valueAndSecondsAgo[i + 1] * 1000L;
            db.insertReading(new Record(valueAndSecondsAgo[i], valueAndSecondsAgo[i], t, 0, 0, "mg/dL", "false", "P", "", "", 0, 0), ctx, false);
        }
        return db.getTrendPerFiveMinutes();
    }

    @Test
    public void theTrendIsTheChangeOfTheLastTwoReadingsFiveMinutesApart() {
        // 120 at 600 s ago and 130 at 300 s ago are five minutes apart, so the change of +10 is
        // the trend; 120 to 112 gives -8.
        assertEquals(10f, trend(120, 600, 130, 300), 0.01f);
        assertEquals(-8f, trend(120, 610, 112, 310), 0.01f);
        // Newest reading under a minute old, or more than five minutes old: no trend.
        assertEquals(0f, trend(120, 330, 130, 30), 0f);
        assertEquals(0f, trend(120, 700, 130, 370), 0f);
        // The two readings six minutes apart: no trend.
        assertEquals(0f, trend(120, 660, 130, 300), 0f);
        // A calibration in the last ten minutes: no trend.
        db.clearAllData();
        // The calibration, two minutes old, falls inside the ten-minute window, while the two
        // readings alone would give the +10 trend of the first case.
        db.insertCalibration(ctx, "singleCalibration", 125, System.currentTimeMillis() - 120000);
        db.insertReading(new Record(120, 120, System.currentTimeMillis() - 600000, 0, 0, "mg/dL", "false", "P", "", "", 0, 0), ctx, false);
        db.insertReading(new Record(130, 130, System.currentTimeMillis() - 300000, 0, 0, "mg/dL", "false", "P", "", "", 0, 0), ctx, false);
        assertEquals(0f, db.getTrendPerFiveMinutes(), 0f);
    }
}
