/*
 * Checks how MainActivity reports the state of a reader connected through BluConService. A
 * disconnect is reported to the server once and raises a notification through a
 * DisconnectNotifReceiver alarm, and the reader's battery code picks the toolbar icon. setUp
 * starts the server, resets the static battery level, gives the simulated Reader a reading and
 * connects it to a started reader service. tearDown closes the activity first, so every test must
 * assign main.
 */
package com.ralrobex.linkblucon.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.support.v7.widget.Toolbar;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.receiver.DisconnectNotifReceiver;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityReaderStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    private BackendServer server;
    private ServiceController<BluConService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // The field is static and would otherwise carry a value over from earlier tests in the
        // same JVM.
        MainActivity.batteryLevel = 0; // as in a fresh app process
        reader.reading(120, 0);
        service = TestSupport.startReaderService();
        TestSupport.connect(service.get(), reader);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        service.destroy();
        server.stop();
    }

    @Test
    public void aDisconnectedReaderIsReportedOnceAndNotifiedAfterSixMinutes() throws Exception {
        BackendServer.User ann = TestSupport.signIn(server, app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.finishAsyncTasks();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The reader goes away; idle and finishAsyncTasks let the resulting broadcast and the
        // report request run.
        reader.leave();
        TestSupport.idle();
        TestSupport.finishAsyncTasks();
        assertEquals(1, ann.disconnects.size());
        // Of all scheduled alarms, the one whose intent targets DisconnectNotifReceiver is the
        // disconnect alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(DisconnectNotifReceiver.class.getName())).findFirst().get();
        // The trigger time is counted from the latest stored reading, not from the disconnect: its
        // timestamp plus 6 × 60000 = 360000 ms.
        assertEquals(new GlucoseDatabase(app).getLatestReading().getTimestamp() + 6 * 60000, alarm.triggerAtTime);
        // The page restarts itself on the disconnect, and the user comes back to it: no second report.
        main.pause().stop().destroy();
        // The new page is built from the intent the old one started, as the app does on a
        // disconnect.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        TestSupport.finishAsyncTasks();
        assertEquals(1, ann.disconnects.size());

        // No notification exists until the alarm fires; sending its PendingIntent by hand stands
        // in for the alarm going off.
        assertNull(shadowOf(notifications).getNotification(123456));
        alarm.operation.send();
        TestSupport.idle();
        assertEquals("BluCon BLU0A1B2C is disconnected.",
                shadowOf(shadowOf(notifications).getNotification(123456)).getContentText().toString());
    }

    @Test
    public void theReadersBatteryCodeShowsAsTheToolbarIcon() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Toolbar toolbar = main.get().findViewById(R.id.tool_bar_main_page);
        StringBuilder icons = new StringBuilder();
        // Each code is sent in turn and the resulting icon is recorded: 170 gives filled, 2 low,
        // 219 empty, and 136 unknown.
        for (int code : new int[]{170, 2, 219, 136}) {
            reader.battery = code;
            // wakeUp makes the reader report again with the new battery code.
            reader.wakeUp();
            TestSupport.idle();
            // getCreatedFromResId gives the drawable's resource id, which is turned into its entry
            // name for comparison.
            int icon = shadowOf(toolbar.getMenu().findItem(R.id.mainPageItemBatteryIcon).getIcon()).getCreatedFromResId();
            icons.append(app.getResources().getResourceEntryName(icon)).append(' ');
        }
        assertEquals("battery_filled battery_low battery_empty battery_unknown ", icons.toString());
    }
}
