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
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class OutOfRangeAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    private ServiceController<BluConService> service;

    @Before
    public void setUp() {
        LinkBluConApplication.appVisible = false;
        LinkBluConPreferences.setGlucoseMin(app, 80);
        LinkBluConPreferences.setGlucoseMax(app, 180);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private void next(int mgdl) {
        reader.reading(mgdl, 0).wakeUp();
        TestSupport.idle();
    }

    @Test
    public void aReadingOutOfRangeAlertsSpeaksAndOpensSnooze() throws Exception {
        LinkBluConPreferences.setVoiceAlert(app, true);
        reader.reading(120, 0);
        service = TestSupport.startReaderService();
        TestSupport.connect(service.get(), reader);
        assertNull(shadowOf(notifications).getNotification(1234));
        next(250);
        Notification alert = shadowOf(notifications).getNotification(1234);
        assertEquals("Your glucose is 250 mg/dL", shadowOf(alert).getContentText().toString());
        View layout = alert.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.btnLayout).getVisibility());

        Intent started;
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(StickyService.class.getName()));
        Robolectric.buildService(StickyService.class, started).create().startCommand(0, 1);
        TestSupport.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Your glucose is 250.0MG/DL", shadowOf(tts).getLastSpokenText());

        Intent snooze = shadowOf(app).getNextStartedActivity();
        SnoozeActivity screen = Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get();
        assertEquals("Your glucose is 250 mg/dL", ((TextView) screen.findViewById(R.id.txtReadingString)).getText().toString());

        next(150);
        assertNull(shadowOf(notifications).getNotification(1234));
    }
}
