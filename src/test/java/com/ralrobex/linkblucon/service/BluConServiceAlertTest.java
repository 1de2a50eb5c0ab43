/*
 * Tests how BluConService reacts to readings from a simulated reader. It checks the out-of-range
 * alert notification, the voice service and its speech engine, the snooze screen, and the
 * persistent notification with its stop button. setUp marks the app hidden, sets a range of 80 to
 * 180 mg/dL and makes US English available to the shadow speech engine. connect starts the service
 * with an in-range first reading of 120, and next pushes one more reading and idles until the
 * service has handled it. The range test shows that readings are compared in mg/dL after
 * calibration, even when the user set the range in mmol/L.
 */
package com.ralrobex.linkblucon.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.SnoozeActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BluConServiceAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    private ServiceController<BluConService> service;

    @Before
    public void setUp() {
        LinkBluConApplication.appVisible = false; // no screen of the app is showing
        LinkBluConPreferences.setGlucoseMin(app, 80);
        LinkBluConPreferences.setGlucoseMax(app, 180);
        // The speech engine that the voice service creates can only use a language that the shadow
        // reports as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @After
    public void tearDown() {
        // The service is null when a test destroys it itself, which keeps tearDown from destroying
        // it twice.
        if (service != null) service.destroy();
    }

    private void next(int mgdl) {
        reader.reading(mgdl, 0).wakeUp();
        TestSupport.idle();
    }

    private void connect() {
        reader.reading(120, 0);
        service = TestSupport.startReaderService();
        TestSupport.connect(service.get(), reader);
    }

    /** The snooze screen the service opened last, as the system starts it; returns its message. */
    private String snoozeScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Clearing the queue after taking the next intent means a later call sees only screens
        // started after this one.
        shadowOf(app).clearNextStartedActivities();
        SnoozeActivity screen = Robolectric.buildActivity(SnoozeActivity.class, started).setup().get();
        return text(screen.getWindow().getDecorView(), R.id.txtReadingString);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The service's persistent notification as the phone lays it out. */
    private View persistent() {
        // 8436 is the id of the service's foreground notification (checked below); its custom view
        // is inflated to read its texts.
        return shadowOf(notifications).getNotification(8436).contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void aReadingOutOfRangeAlertsSpeaksAndOpensSnooze() throws Exception {
        LinkBluConPreferences.setVoiceAlert(app, true);
        connect();
        // The first reading of 120 is in range, so connecting posts no alert.
        assertNull(shadowOf(notifications).getNotification(1234));
        next(250);
        Notification alert = shadowOf(notifications).getNotification(1234);
        // The notification shows the value as a whole number of mg/dL, while the spoken text below
        // reads "250.0MG/DL".
        assertEquals("Your glucose is 250 mg/dL", shadowOf(alert).getContentText().toString());
        View layout = alert.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.btnLayout).getVisibility());

        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(StickyService.class.getName()));
        // The service was only recorded as started; building it from that intent and starting it
        // as command 1 runs its onStartCommand.
        ServiceController<StickyService> voice = Robolectric.buildService(StickyService.class, started).create().startCommand(0, 1);
        // Without repeat the worker makes one speaker and ends; then the phone's speech engine comes up.
        ((Thread) ReflectionHelpers.getField(voice.get(), "worker")).join(5000);
        // The worker has finished by now, so the last speech engine created is the one the worker
        // made.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech starts only after the engine reports a successful init, so the test reports it by
        // hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Your glucose is 250.0MG/DL", shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getUtteranceProgressListener().onDone("0001");
        assertTrue(shadowOf(tts).isShutdown()); // the engine is released once it has spoken
        // The snooze screen opened by the alert repeats the notification's text.
        assertEquals("Your glucose is 250 mg/dL", snoozeScreen());

        // The next alert starts the voice service, still running, again: it speaks the new reading.
        next(260);
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(StickyService.class.getName()));
        // The running voice service gets a second start command on the same instance, without a
        // new create, and still speaks the new value.
        voice.withIntent(started).startCommand(0, 2);
        ((Thread) ReflectionHelpers.getField(voice.get(), "worker")).join(5000);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Your glucose is 260.0MG/DL", shadowOf(tts).getLastSpokenText());

        next(150);
        // 150 is back in range, so the alert notification is removed.
        assertNull(shadowOf(notifications).getNotification(1234));
    }

    @Test
    public void theServiceNotificationShowsTheReadingAndItsStopButtonStopsTheService() {
        connect();
        assertEquals(8436, shadowOf(service.get()).getLastForegroundNotificationId());
        View shown = persistent();
        assertEquals("Connected", text(shown, R.id.txtConn));
        // The expected line is built from the stored reading's own timestamp, formatted the same
        // way as the notification formats it.
        long time = new GlucoseDatabase(app).getLatestReading().getTimestamp();
        assertEquals("Glucose 120 mg/dL at " + AppUtils.formatTime(time), text(shown, R.id.txtReading));
        // The stop button is hidden while connected and appears once the reader has disconnected.
        assertEquals(View.GONE, shown.findViewById(R.id.btnStopService).getVisibility());

        reader.leave();
        TestSupport.idle();
        shown = persistent();
        assertEquals("Disconnected", text(shown, R.id.txtConn));
        shown.findViewById(R.id.btnStopService).performClick();
        // The button's click only sends a start intent; delivering it as command 2 makes the
        // service stop itself and remove its notification.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(8436));
    }

    /** Stopped from its notification before the connect page set it up (initialize), the service ends cleanly. */
    @Test
    public void theStopButtonStopsTheServiceBeforeItIsSetUp() {
        // Created and started but never initialized, as when the user stops it before the connect
        // page sets it up.
        service = Robolectric.buildService(BluConService.class).create().startCommand(0, 1);
        persistent().findViewById(R.id.btnStopService).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Cleared after destroying it here so that tearDown does not destroy it again.
        service = null;
    }

    /** Readings are checked in mg/dL, after the calibration, against a range the user set in mmol/L. */
    @Test
    public void theRangeIsCheckedInMgdlAfterCalibration() {
        LinkBluConPreferences.setGlucoseUnit(app, "mmol/L");
        LinkBluConPreferences.setGlucoseMin(app, 4.4f);
        LinkBluConPreferences.setGlucoseMax(app, 10.0f);
        LinkBluConPreferences.setVoiceAlert(app, true);
        connect();
        StringBuilder alerts = new StringBuilder();
        // With 4.4 to 10.0 mmol/L, 78 alerts, the bounds 80 and 180 do not, and 181 does.
        for (int mgdl : new int[]{78, 80, 180, 181}) {
            next(mgdl);
            // Each reading adds '!' when an alert notification is showing and '.' when none is.
            alerts.append(shadowOf(notifications).getNotification(1234) == null ? '.' : '!');
        }
        LinkBluConPreferences.setCalibrationValue(app, -25);
        // With a calibration of -25, 200 becomes 175 mg/dL, within 180, so no alert.
        next(200);
        alerts.append(shadowOf(notifications).getNotification(1234) == null ? '.' : '!');
        assertEquals("!..!.", alerts.toString());
        // The snooze screen shows the reading in mmol/L, with the out-of-range notification on or off.
        next(275);
        // 275 minus the 25 calibration is 250 mg/dL, which the screen shows as 13.9 mmol/L.
        assertEquals("Your glucose is 13.9 mmol/L", snoozeScreen());
        LinkBluConPreferences.setOutRangeNotification(app, false);
        next(275);
        // With the out-of-range notification off no alert is posted, yet the snooze screen still
        // opens with the same message.
        assertNull(shadowOf(notifications).getNotification(1234));
        assertEquals("Your glucose is 13.9 mmol/L", snoozeScreen());
    }
}
