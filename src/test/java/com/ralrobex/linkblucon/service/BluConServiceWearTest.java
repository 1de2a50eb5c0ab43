/*
 * Checks that a reading saved by BluConService is pushed to a paired watch through the Wearable
 * data and message clients. A node "watch1" is attached and the service is created, started and
 * initialized with a known current glucose. A reading is sent as an NS_EMULATOR broadcast carrying
 * JSON. The test waits for the "/wearable" data item and then checks the start-activity message
 * and the pushed values. A second broadcast shows that later readings are pushed as well.
 */
package com.ralrobex.linkblucon.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class BluConServiceWearTest {

    private static DataItem item(Context ctx, String path) {
        // Reads the data item stored under the given path through a "wear:" URI; it is null until
        // the service has put one there.
        return Wearable.getDataClient(ctx).getDataItem(Uri.parse("wear:" + path)).getResult();
    }

    /** A reading saved by the service (here from the on-phone algorithm app's broadcast) goes to the watch. */
    @Test
    public void savedReadingIsPushedToTheWatch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Without an attached node the service would have no watch to send its messages to.
        Wearable.attachNode(ctx, "watch1");
        LinkBluConPreferences.setGlucoseUnit(ctx, "mg/dL");
        // The previous glucose of 120 is what the pushed difference is measured from: 123 - 120 =
        // 3.
        LinkBluConPreferences.setCurrentGlucose(ctx, 120f);
        BluConService service = Robolectric.buildService(BluConService.class).create().startCommand(0, 1).get();
        service.initialize();
        // The serial a connected reader reports first (its 8bd9 packet); readings are stored with it.
        BluConService.sensorSerial = "8bd90102030405060708";
        long time = System.currentTimeMillis() - 60000;
        String json = "[{\"oOPResultsArray\":[{\"currentBg\":123,\"timestamp\":" + time
                + ",\"currentTime\":1000,\"historicBg\":[]}]}]";
        // The broadcast carries a JSON array whose results hold the current value 123 and the
        // reading's timestamp.
        ctx.sendBroadcast(new Intent("com.eveningoutpost.dexdrip.NS_EMULATOR").putExtra("data", json));
        // The push runs asynchronously, so the test polls until the data item appears.
        TestSupport.waitFor(() -> item(ctx, "/wearable") != null);

        List<MessageEvent> sent = Wearable.getSentMessages(ctx, "watch1");
        assertEquals(1, sent.size());
        assertEquals("/start-activity", sent.get(0).getPath());
        // Each saved reading sends one "/start-activity" message with an empty payload; the second
        // reading makes the count 2.
        assertEquals(0, sent.get(0).getData().length);
        DataMap map = DataMapItem.fromDataItem(item(ctx, "/wearable")).getDataMap();
        assertEquals("123", map.getString("glucoseReading"));
        assertEquals("mg/dL", map.getString("glucoseReadingUnit"));
        assertEquals(time, map.getLong("glucoseReadingTime"));
        assertEquals(3, map.getInt("glucoseReadingDiff"));
        assertEquals(1, map.getDataMapArrayList("historyData").size());
        assertEquals("123.0", map.getDataMapArrayList("historyData").get(0).getString("reading"));

        // The next reading reconnects the client and is pushed too.
        ctx.sendBroadcast(new Intent("com.eveningoutpost.dexdrip.NS_EMULATOR").putExtra("data",
                json.replace("123", "131").replace("1000", "1005").replace(String.valueOf(time), String.valueOf(time + 300000))));
        TestSupport.waitFor(() -> Wearable.getSentMessages(ctx, "watch1").size() == 2);
        // Polling again, because the message and the updated data item can arrive at different
        // times.
        TestSupport.waitFor(() -> "131".equals(DataMapItem.fromDataItem(item(ctx, "/wearable")).getDataMap().getString("glucoseReading")));
        // The serial is static, so it is reset here to keep it from leaking into other tests.
        BluConService.sensorSerial = null;
    }
}
