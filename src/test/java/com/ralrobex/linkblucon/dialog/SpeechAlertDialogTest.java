/*
 * Exercises the repeated voice alert. Settings and the toolbar icon change the voice preferences.
 * The StickyService's worker thread speaks the last stored reading through a TextToSpeech
 * instance, waits the stored interval, then speaks again with a new instance. The tests take the
 * worker out by reflection to watch its state, and they release each speaker by firing its init
 * callback by hand. Each test ends by checking that the thread finishes once voice is turned off
 * or the service is destroyed.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralrobex.linkblucon.AppTestRunner;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.StickyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SpeechAlertDialogTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // Marks US English as available in the shadow engine for any speaker created afterwards.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Once the voice service's worker has made a new speaker (after the given one) and waits out the interval, the
     * phone's speech engine comes up for it; returns it.
     */
    private static TextToSpeech spoken(Thread worker, TextToSpeech after) throws Exception {
        // Both conditions are needed. A new instance alone could be seen before the worker reaches
        // its timed wait. The wait alone could still be the previous interval, with the old
        // speaker.
        TestSupport.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != after
                && worker.getState() == Thread.State.TIMED_WAITING);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initialises by itself, so the test fires the success callback;
        // only then is the speaker's text checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void voiceOffFromTheToolbarEndsTheRepeat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinkBluConPreferences.setVoiceAlert(main, true);
        LinkBluConPreferences.setRepeatVoice(main, true);
        // A one-second interval keeps the repeat short; the 250 stored just now is the reading
        // that gets spoken.
        LinkBluConPreferences.setSecondValue(main, 1000);
        TestSupport.storeReading(main, System.currentTimeMillis(), 250);
        ServiceController<StickyService> voice = Robolectric.buildService(StickyService.class).create().startCommand(0, 1);
        // The service keeps its speaking thread in a private field named worker; holding it lets
        // the test wait on its state and join it.
        Thread worker = ReflectionHelpers.getField(voice.get(), "worker");
        TextToSpeech first = spoken(worker, null);
        ((Toolbar) main.findViewById(R.id.tool_bar_main_page)).getMenu().performIdentifierAction(R.id.mainPageMenuItemSpeechIcon, 0);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance()); // nothing spoken after the interval
        voice.destroy();
    }

    @Test
    public void voiceRepeatAndIntervalDriveTheRepeatedSpeech() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        TestSupport.idle();
        // Idling after choosing Settings in the drawer lets that screen attach before its speech
        // row is clicked.
        main.findViewById(R.id.settings_layout_speech).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.switchAlert).performClick();
        dialog.findViewById(R.id.switchRepeat).performClick();
        // With alert and repeat switched on, 150000 ms is stored until an interval is picked;
        // picking 30 seconds then stores 30000.
        assertEquals(150000L, LinkBluConPreferences.getSecondValue(main));
        dialog.findViewById(R.id.speech_30_sec).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.second30Tick).getVisibility());
        assertEquals(30000L, LinkBluConPreferences.getSecondValue(main));
        assertTrue(LinkBluConPreferences.isVoiceAlert(main) && LinkBluConPreferences.isRepeatVoice(main));
        Toolbar toolbar = main.findViewById(R.id.tool_bar_main_page);
        // With both voice and repeat on, the toolbar speech item carries the repeat icon.
        assertEquals(R.mipmap.speech_repeat,
                shadowOf(toolbar.getMenu().findItem(R.id.mainPageMenuItemSpeechIcon).getIcon()).getCreatedFromResId());

        // The voice service speaks the last stored reading, then again after the interval (shortened
        // here from the 30 s the dialog stored, so the test does not wait 30 s).
        TestSupport.storeReading(main, System.currentTimeMillis(), 250);
        LinkBluConPreferences.setSecondValue(main, 1000);
        ServiceController<StickyService> voice = Robolectric.buildService(StickyService.class).create().startCommand(0, 1);
        Thread worker = ReflectionHelpers.getField(voice.get(), "worker");
        TextToSpeech first = spoken(worker, null);
        assertEquals("Your glucose is 250.0MG/DL", shadowOf(first).getLastSpokenText());
        // The second speaker appears only after the one-second wait, and it says the same text as
        // the first.
        TextToSpeech second = spoken(worker, first);
        assertEquals("Your glucose is 250.0MG/DL", shadowOf(second).getLastSpokenText());
        // Each repeat runs in a loop on the worker, not one call deeper on its stack.
        assertEquals(1, java.util.Arrays.stream(worker.getStackTrace()).filter(f -> f.getMethodName().equals("postGlucoseStatus")).count());
        // Stopped (by a snooze or stop), the repeat ends.
        voice.destroy();
        // The join is bounded, so a thread stuck in its loop fails the test instead of hanging it.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
