/*
 * Drives the voice-alert snooze end to end, through Settings, the snooze screen, the alert
 * notification and the SnoozeBroadcast alarm and countdown. setUp points the app at a local
 * BackendServer and sets a range of 80 to 180 with voice alerts on. It then starts the reader
 * service connected to a reader whose first reading, 120, is in range; tearDown destroys the
 * service before stopping the server. alert pushes an out-of-range reading and returns the voice
 * service's start intent, and stickyStopped reports whether that service was stopped. snoozeRow
 * opens and closes the Settings snooze dialog and returns its status line.
 */
package com.ralrobex.linkblucon.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.activity.SnoozeActivity;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;
import com.ralrobex.linkblucon.service.StickyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SnoozeBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    private BackendServer server;
    private ServiceController<BluConService> service;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        LinkBluConPreferences.setGlucoseMin(app, 80);
        LinkBluConPreferences.setGlucoseMax(app, 180);
        LinkBluConPreferences.setVoiceAlert(app, true);
        // 120 lies inside 80 to 180, so connecting with this first reading raises no alert before
        // a test pushes its own value.
        reader.reading(120, 0);
        service = TestSupport.startReaderService();
        TestSupport.connect(service.get(), reader);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /** The reader gives a reading out of range while the app is hidden; returns the voice service's start intent. */
    private Intent alert(int mgdl) {
        reader.reading(mgdl, 0).wakeUp();
        TestSupport.idle();
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop skips services started
        // before the voice service; if no StickyService was started it returns null and
        // getComponent throws.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(StickyService.class.getName()));
        return started;
    }

    private boolean stickyStopped() {
        // Drains the stopped-service queue until it is empty or a StickyService is found; in the
        // latter case later entries stay queued for the next call.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            if (stopped.getComponent().getClassName().equals(StickyService.class.getName())) return true;
        }
        return false;
    }

    /** Opens Settings' snooze row, as the user does; returns the dialog's snooze line and closes it. */
    private static String snoozeRow(MainActivity main, int pick) {
        // The row exists only on the Settings page, so callers must have opened Settings first.
        main.findViewById(R.id.settings_layout_snooze).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passing 0 reads the dialog's line without changing the chosen snooze length.
        if (pick != 0) dialog.findViewById(pick).performClick();
        String info = ((TextView) dialog.findViewById(R.id.snoozeInfo)).getText().toString();
        // Closing the dialog means the next call's getLatestDialog gets the dialog it opens
        // itself.
        dialog.findViewById(R.id.backSnoozeAlert).performClick();
        return info;
    }

    @Test
    public void snoozeFromTheSnoozeScreenAndStopFromTheNotification() throws Exception {
        // The user picks 30 minutes in Settings, then leaves the app.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Idling lets the Settings page attach, so snoozeRow can find its row.
        TestSupport.idle();
        snoozeRow(main.get(), R.id.snooze_30_min);
        // Pausing and stopping MainActivity hides the app, which is the state alert expects.
        main.pause().stop();

        alert(250);
        // The alert started the snooze screen only as an intent; building the activity from that
        // intent shows what the user would see.
        SnoozeActivity screen = Robolectric.buildActivity(SnoozeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The spinner starts on the 30 minutes picked in Settings.
        assertEquals("30", ((Spinner) screen.findViewById(R.id.spinnerSnoozeTime)).getSelectedItem());
        screen.findViewById(R.id.btnSnooze).performClick();
        TestSupport.idle();
        // Snoozing turns the voice alert off, stops the voice service, finishes the screen and
        // removes alert notification 1234.
        assertFalse(LinkBluConPreferences.isVoiceAlert(app));
        assertTrue(stickyStopped());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(notifications).getNotification(1234));
        // After 10 of the 30 minutes, Settings reports 30 - 10 = 20 minutes left.
        TestSupport.idleFor(10 * 60000);
        main.start().resume();
        assertEquals("Voice alert is snoozed currently, it will resume in 20 minute", snoozeRow(main.get(), 0));
        // The remaining 20 minutes end the snooze, so the voice alert is back and the dialog line
        // is empty.
        TestSupport.idleFor(20 * 60000);
        assertTrue(LinkBluConPreferences.isVoiceAlert(app));
        assertEquals("", snoozeRow(main.get(), 0));

        // 60 is below the minimum of 80, so a low reading alerts as well.
        alert(60);
        // The notification's custom view is inflated so its dismiss button can be clicked as on
        // the phone.
        View layout = shadowOf(notifications).getNotification(1234).contentView.apply(app, new FrameLayout(app));
        layout.findViewById(R.id.dismiss).performClick();
        TestSupport.idle();
        assertFalse(LinkBluConPreferences.isVoiceAlert(app));
        assertTrue(stickyStopped());
        assertNull(shadowOf(notifications).getNotification(1234));
        main.pause().stop().destroy();
    }

    @Test
    public void aClosedSnoozeScreenLeavesNoDismissReceiverBehind() {
        alert(250);
        Robolectric.buildActivity(SnoozeActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
        // LocalBroadcastManager keeps its receivers in a private map keyed by action; no entry for
        // the dismiss action means the destroyed snooze screen unregistered its receiver.
        java.util.Map<String, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertNull(actions.get("com.ralrobex.linkblucon.DismissSnoozeActivity"));
    }

    /** The snooze also ends by an alarm, which the system delivers even when the app's process and its countdown are gone. */
    @Test
    public void anAlarmAtTheSnoozesEndBringsTheVoiceAlertBack() throws Exception {
        LinkBluConPreferences.setSnoozeTime(app, 15);
        long now = System.currentTimeMillis();
        // Starts a 15-minute snooze directly, without the snooze screen.
        app.sendBroadcast(new Intent(app, SnoozeBroadcast.class));
        TestSupport.idle();
        // SnoozeBroadcast schedules an alarm back to itself, which this picks out among any other
        // alarms.
        ShadowAlarmManager.ScheduledAlarm end = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(SnoozeBroadcast.class.getName()))
                .findFirst().get();
        assertEquals(now + 15 * 60000L, end.triggerAtTime, 5000);
        // The alarm is fired without advancing the clock, so it alone must end the snooze: voice
        // alert on and no minutes left.
        end.operation.send();
        TestSupport.idle();
        assertTrue(LinkBluConPreferences.isVoiceAlert(app));
        assertEquals(0, LinkBluConPreferences.getRemainingSnoozeTime(app));
    }

    /** The minutes left, as the countdown stores them each minute, from the snooze to its end. */
    @Test
    public void theSnoozeCountsDownEachMinuteAndTheVoiceAlertReturns() {
        LinkBluConPreferences.setSnoozeTime(app, 15);
        app.sendBroadcast(new Intent(app, SnoozeBroadcast.class));
        TestSupport.idle();
        // The value read right after the snooze starts is 15, the first number of the expected
        // row.
        StringBuilder left = new StringBuilder().append(LinkBluConPreferences.getRemainingSnoozeTime(app));
        for (int minute = 1; minute <= 15; minute++) {
            // The voice alert is checked before each minute passes, so it must stay off for all 15
            // minutes and come back only after the last one.
            assertFalse(LinkBluConPreferences.isVoiceAlert(app));
            TestSupport.idleFor(60000);
            left.append(' ').append(LinkBluConPreferences.getRemainingSnoozeTime(app));
        }
        assertEquals("15 14 13 12 11 10 9 8 7 6 5 4 3 2 1 0", left.toString());
        assertTrue(LinkBluConPreferences.isVoiceAlert(app));
    }
}
