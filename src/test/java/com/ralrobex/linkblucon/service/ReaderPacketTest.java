/*
 * Feeds raw reader packets to BluConService and records what it broadcasts for each. setUp starts
 * the service and registers a local receiver on the service's intent filter. The receiver turns
 * every broadcast into a short string of its action and its data and code extras. The first test
 * checks the serial stored on connect, the event list for a set of packets, the detected sensor
 * type and which history packets store readings. The second shows that the recent trend from
 * stored readings is added to the reader's value.
 */
package com.ralrobex.linkblucon.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The packets of the reader that BluConService handles, and what it makes of each. */
@RunWith(AppTestRunner.class)
public class ReaderPacketTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<BluConService> service;
    private Reader reader;

    @Before
    public void setUp() {
        service = TestSupport.startReaderService();
        reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the package prefixes keeps the recorded events short enough to compare
                // as one string.
                String event = intent.getAction().replace("com.ralrobex.linkblucon.ACTION_", "");
                if (intent.hasExtra(BluConService.EXTRA_DATA)) event += " " + intent.getExtras().get(BluConService.EXTRA_DATA);
                if (intent.hasExtra(BluConService.EXTRA_CODE)) event += " " + intent.getIntExtra(BluConService.EXTRA_CODE, 0);
                events.add(event.replace("com.ralrobex.linkblucon.", ""));
            }
        }, ServiceUtils.getServiceIntentFilter());
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void eachKindOfPacketHasItsOwnOutcome() {
        TestSupport.connect(service.get(), reader);
        // The serial is "8bd9", the reader's uid in hex, "00", and the patch name's bytes in hex.
        assertEquals("8bd9" + Reader.hex(reader.uid) + "00" + Reader.hex(reader.patchName.getBytes()), BluConService.sensorSerial);
        assertEquals("Libre", LinkBluConPreferences.getSensorType(ctx));
        // Events from connecting are dropped, so the list holds only what the packets below cause.
        events.clear();
        reader.send("8bde020000000000000000");
        reader.send("8bde020100000000000000");
        reader.send("8b0e01700010");
        reader.send("8b0e01abcdef");
        reader.send("8bb1");
        reader.send("8bb0");
        reader.send("8b1e0f");
        // Idling lets the service handle all seven packets, which give the five events listed.
        TestSupport.idle();
        assertEquals("[BLE_ERROR ERROR_SENSOR_NOT_SUPPORTED, SENSOR_TYPE_RECOGNISE DISPLAY_SENSOR_TYPE, READING_AVAILABLE, "
                + "BLE_ERROR ERROR_PROTOCOL 3, BLE_ERROR ERROR_PROTOCOL 15]", events.toString());
        assertEquals("Libre Pro H", LinkBluConPreferences.getSensorType(ctx));
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 12345 is posted in the course of these packets.
        assertNotNull(shadowOf(notifications).getNotification(12345));

        // A 14-day sensor's readings come only from its decoded history.
        reader.send("8b0e01e50003");
        reader.send("8bb00078001c20");
        TestSupport.idle();
        // After this sensor-info packet, the history packet stores no reading.
        assertEquals(0, new GlucoseDatabase(ctx).getReadingCount());
        reader.send("8b0e01df0000");
        reader.send("8bb00078001c20");
        TestSupport.idle();
        // After the other sensor-info packet, the same history packet stores a reading with rate
        // 120.
        assertEquals(120f, new GlucoseDatabase(ctx).getLatestReading().getRate(), 0f);
    }

    @Test
    public void theTrendOfTheLastFiveMinutesIsAddedToTheReadersValue() {
        GlucoseDatabase db = new GlucoseDatabase(ctx);
        long now = System.currentTimeMillis();
        // Stored readings of 120 ten minutes ago and 130 five minutes ago form a rise of 10 per
        // five minutes.
        db.insertReading(new Record(120, 120, now - 600000, 0, 0, "mg/dL", "false", reader.patchName, "", "", 0, 0), ctx, false);
        db.insertReading(new Record(130, 130, now - 300000, 0, 0, "mg/dL", "false", reader.patchName, "", "", 0, 0), ctx, false);
        reader.reading(140, 0);
        TestSupport.connect(service.get(), reader);
        // The reader reports 140; adding the 10 mg/dL trend gives the 150 stored as both glucose
        // and rate.
        assertEquals(150f, db.getLatestReading().getGlucose(), 0.01f);
        assertEquals(150f, db.getLatestReading().getRate(), 0.01f);
    }
}
