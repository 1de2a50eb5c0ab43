/*
 * Signs a user in through stored preferences, lets a Reader deliver one reading of 120 to
 * BluConService, and checks what the local BackendServer received for that user.
 */
package com.ralrobex.linkblucon.database;

import android.content.Context;

import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class ReadingUploadTest {

    private BackendServer server;
    private ServiceController<BluConService> service;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // Started for every test and destroyed in tearDown before the server stops.
        service = TestSupport.startReaderService();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void aReadingOfASignedInUserIsPostedAndMarkedSent() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BackendServer.User ann = server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
        LinkBluConPreferences.setEmail(ctx, "ann@example.com");
        LinkBluConPreferences.setUserId(ctx, ann.id);
        LinkBluConPreferences.setLoginToken(ctx, ann.token);
        LinkBluConPreferences.setLogOut(ctx, false);
        // The first name stored here differs from the registered one, so the profile check below
        // shows that the stored preference is what gets sent.
        LinkBluConPreferences.setFirstName(ctx, "Annie");

        Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
        reader.reading(120, 0);
        TestSupport.connect(service.get(), reader);
        GlucoseDatabase db = new GlucoseDatabase(ctx);
        // Polls until the newest stored reading reports quality 1; the posted reading is checked
        // only after that.
        TestSupport.waitFor(() -> db.getLatestReading().getQuality() == 1);

        assertEquals(1, ann.readings.size());
        JSONObject posted = ann.readings.get(0);
        assertEquals(120, posted.getInt("reading"));
        // The posted time must be the stored reading's own timestamp, not a separate clock read.
        assertEquals(db.getLatestReading().getTimestamp(), posted.getLong("reading_time"));
        assertEquals("false", posted.getString("isCalibrated"));
        assertEquals(reader.patchName, posted.getString("sensor_serial_no"));
        // The hex field starts with a fixed four-character prefix followed by the reader's uid in
        // hex.
        assertTrue(posted.getString("patch_info_hex").startsWith("8bd9" + Reader.hex(reader.uid)));
        assertEquals("Annie", ann.profile.get("first_name"));
    }
}
