/*
 * Checks that the reading alarm raises the "no new reading" inbox notification only when the last
 * reading is old enough. readingThenAlarm stores a reading of a given age through the service. It
 * then finds the alarm aimed at ReadingAlertReceiver, checks its time, fires it and lets the
 * looper run. The test turns the reading notification on and starts and initializes the reader
 * service. It then expects notification 888 after a 21-minute-old reading and none after a
 * 19-minute-old one.
 */
package com.ralrobex.linkblucon.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ReadingAlertReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The service stores a reading taken minutesAgo (as the sensor-history path does); its reading alarm fires. */
    private void readingThenAlarm(BluConService service, int minutesAgo) throws Exception {
        long now = System.currentTimeMillis();
        service.saveGlucoseReading(120f, 120f, now - minutesAgo * 60000L, "ACTIVE", 0);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The service can schedule other alarms, so the search keeps only the one whose saved
        // intent targets ReadingAlertReceiver; findFirst().get() throws if there is none.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a ->
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReadingAlertReceiver.class.getName()))
                .findFirst().get();
        // The alarm is due 20 minutes after the save, not after the reading's own time, whatever
        // minutesAgo is; 5000 ms of slack covers the time spent between the two clock reads.
        assertEquals(now + 20 * 60000L, alarm.triggerAtTime, 5000);
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast; idling runs the receiver before the
        // caller checks notifications.
        TestSupport.idle();
    }

    @Test
    public void noReadingForTwentyMinutesShowsTheInboxNotification() throws Exception {
        LinkBluConPreferences.setReadingNotification(app, true);
        ServiceController<BluConService> service = TestSupport.startReaderService();
        service.get().initialize();
        // 21 minutes ago is past the 20-minute window, so when the alarm fires the inbox
        // notification with its three escalating lines is posted.
        readingThenAlarm(service.get(), 21);
        Notification inbox = shadowOf(notifications).getNotification(888);
        assertEquals("[No new glucose reading., Still no new glucose reading., No glucose reading for a long time.]",
                Arrays.toString(inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertTrue(LinkBluConPreferences.isReadingAlertReceiver(app));

        // Cancelling first means the null check below sees only what the second alarm posts, not
        // the notification left from the first round.
        notifications.cancel(888);
        readingThenAlarm(service.get(), 19);
        // A reading 19 minutes old is still inside the window, so this alarm posts nothing.
        assertNull(shadowOf(notifications).getNotification(888));
        service.destroy();
    }
}
