package com.ralrobex.linkblucon.service;

import android.app.Application;
import android.content.Intent;

import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;

/** Readings that come as a sensor's history: the 14-day sensor (decoding server) and the external algorithm app. */
@RunWith(AppTestRunner.class)
public class SensorHistoryTest {

    private BackendServer server;
    private ServiceController<BluConService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        service = TestSupport.startReaderService();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** "value@minutes before the newest" of each stored reading, oldest first, and its status. */
    private String readings() {
        List<Record> all = new GlucoseDatabase(app).getAllReadings();
        all.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        long newest = all.get(all.size() - 1).getTimestamp();
        List<String> out = new ArrayList<>();
        for (Record r : all) out.add((int) r.getRate() + "@" + (newest - r.getTimestamp()) / 60000 + " " + r.getTrend());
        return out.toString();
    }

    @Test
    public void fourteenDaySensorHistoryIsDecodedAndOnlyMissingReadingsAreAdded() throws Exception {
        Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
        reader.type = Reader.FOURTEEN_DAY;
        reader.record(4970, 118).record(4985, 124).record(5000, 130);
        TestSupport.connect(service.get(), reader);
        GlucoseDatabase db = new GlucoseDatabase(app);
        TestSupport.waitFor(() -> db.getReadingCount() == 3);
        assertEquals("[118@30 Ends In : 11 Days 0 Hrs, 124@15 Ends In : 11 Days 0 Hrs, 130@0 Ends In : 11 Days 0 Hrs]",
                readings());

        // Twenty minutes on the reader sends its whole memory again; 5010 is the one reading missing.
        reader.record(5010, 135).record(5020, 140).wakeUp();
        TestSupport.waitFor(() -> db.getReadingCount() > 3);
        TestSupport.waitFor(() -> db.getLatestReading().getRate() == 140);
        assertEquals(5, db.getReadingCount());
        assertEquals(5020, db.getLatestReading().getFlags());
    }

    @Test
    public void readingsFromTheExternalAlgorithmAppAreSaved() throws Exception {
        service.get().initialize();
        long now = System.currentTimeMillis();
        String json = "[{\"oOPResultsArray\":[{\"currentBg\":140,\"timestamp\":" + now + ",\"currentTime\":5000,"
                + "\"historicBg\":[{\"bg\":130,\"time\":4985},{\"bg\":0,\"time\":4980},{\"bg\":120,\"time\":4970}]}]}]";
        app.sendBroadcast(new Intent("com.eveningoutpost.dexdrip.NS_EMULATOR").putExtra("data", json));
        GlucoseDatabase db = new GlucoseDatabase(app);
        // The receiver works on its own thread; its last step logs the current value.
        TestSupport.waitFor(() -> db.getErrorLogs(app).stream().anyMatch(log -> log.getAlias().contains("currentBg: 140")));
        assertEquals("[120@30 Ends In : 11 Days 0 Hrs, 130@15 Ends In : 11 Days 0 Hrs, 140@0 Ends In : 11 Days 0 Hrs]",
                readings());
    }
}
