/*
 * Tests how MobileListenerService takes a glucose history sent from the watch as a "/historydata"
 * data item. reading builds one watch reading and history wraps readings with the difference and
 * current value into a put request. The first test checks the stored records, the saved
 * difference, the out-of-range alert and the reload of the Home page. The second checks that a
 * repeated reading is stored once and that a value on the range's bound raises no alert. A local
 * BackendServer is used for each test and stopped afterwards.
 */
package com.ralrobex.linkblucon.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MobileListenerServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * value goes into "reading" and calibrated into "xGlucoseValue"; the unit is always mg/dL and
     * the status "Ready".
     */
    private static DataMap reading(long time, String patch, float value, float calibrated) {
        DataMap map = new DataMap();
        map.putLong("readingTime", time);
        map.putString("patchName", patch);
        map.putFloat("reading", value);
        map.putString("readingUnit", "mg/dL");
        map.putFloat("xGlucoseValue", calibrated);
        map.putString("patchStatus", "Ready");
        return map;
    }

    /**
     * The request carries the difference, the current value and the readings; the listener stores
     * and checks them.
     */
    private static PutDataMapRequest history(int diff, float current, DataMap... readings) {
        PutDataMapRequest request = PutDataMapRequest.create("/historydata");
        request.getDataMap().putInt("glucoseReadingDiff", diff);
        request.getDataMap().putFloat("glucoseReading", current);
        ArrayList<DataMap> list = new ArrayList<>();
        for (DataMap reading : readings) list.add(reading);
        request.getDataMap().putDataMapArrayList("glucoseHistory", list);
        return request;
    }

    /** The watch's history lands in GlucoseData, raises the out-of-range alert and reloads Home. */
    @Test
    public void historyFromTheWatchIsStoredAlertedAndShown() throws Exception {
        LinkBluConPreferences.setGlucoseUnit(ctx, "mg/dL");
        LinkBluConPreferences.setGlucoseRange(ctx, "80 - 160", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Showing page 3 leaves the Home fragment, tagged "0", absent, so its presence at the end
        // shows the listener reloaded Home.
        main.showPage(3);
        TestSupport.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("0"));
        MobileListenerService service = Robolectric.buildService(MobileListenerService.class).create().get();
        long now = System.currentTimeMillis();

        // Two readings of the same patch, 208/210 five minutes ago and 199/201 now, with a
        // difference of -7 and a current value of 201.
        Wearable.deliverDataItem(service, "watch1", history(-7, 201f,
                reading(now - 300000, "0AH123", 208f, 210f), reading(now, "0AH123", 199f, 201f)).asPutDataRequest());
        TestSupport.idle();

        GlucoseDatabase database = new GlucoseDatabase(ctx);
        assertEquals(2, database.getReadingCount());
        // The patch was sent as "0AH123" but the record is found under "1AH123", the name the
        // listener stores.
        Record last = database.getLatestReadingForPatch("1AH123");
        assertEquals(now, last.getTimestamp());
        // The raw watch value 199 is stored as glucose and the calibrated 201 as rate.
        assertEquals(199f, last.getGlucose(), 0f);
        assertEquals(201f, last.getRate(), 0f);
        assertEquals("1AH123", last.getSource());
        assertEquals(1, last.getQuality());
        assertEquals(-7, LinkBluConPreferences.getDifference(ctx));
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current value 201 is above 160, so the alert names 201 mg/dL.
        assertEquals(ctx.getString(R.string.yourGlucoseMsg) + "201 mg/dL",
                shadowOf(shadowOf(notifications).getNotification(1234)).getContentText().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("0"));
    }

    /** A reading already stored is not stored twice, and a value on the range's bound raises no alert. */
    @Test
    public void repeatedHistoryIsNotDuplicatedAndBoundIsInRange() {
        LinkBluConPreferences.setGlucoseUnit(ctx, "mg/dL");
        LinkBluConPreferences.setGlucoseRange(ctx, "80 - 160", false);
        MobileListenerService service = Robolectric.buildService(MobileListenerService.class).create().get();
        long now = System.currentTimeMillis();
        DataMap stored = reading(now, "2BX456", 160f, 160f);

        // The same reading is delivered twice with no idle in between; only one record is stored.
        Wearable.deliverDataItem(service, "watch1", history(0, 160f, stored).asPutDataRequest());
        Wearable.deliverDataItem(service, "watch1", history(0, 160f, stored).asPutDataRequest());

        assertEquals(1, new GlucoseDatabase(ctx).getReadingCount());
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // 160 equals the upper bound, which counts as in range, so no alert.
        assertNull(shadowOf(notifications).getNotification(1234));
    }
}
