/*
 * Speaks one piece of text aloud in US English through its own TextToSpeech engine, optionally
 * framed by beeps. The constructor stores the text and starts the engine. The engine later calls
 * onInit, which does all the speaking, so nothing is said until initialisation reports success.
 * The GlucoseDatabase is kept only to log failures raised while setting up or speaking.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ralrobex.linkblucon.database.GlucoseDatabase;

import java.util.Locale;

public class TextSpeaker implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private String text = "";
    private boolean reportDone;
    private GlucoseDatabase database;
    private Context context;

    public TextSpeaker(Context context, String text, boolean reportDone) {
        this.text = text;
        this.context = context;
        this.reportDone = reportDone;

        // Passing this as the listener makes the engine call onInit asynchronously once it is
        // ready, so text, context and reportDone are assigned before this line.
        tts = new TextToSpeech(context, this);
        database = new GlucoseDatabase(context);
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS)
        {
            try {

                int result = tts.setLanguage(Locale.US);

                // Without US English voice data the engine is released and nothing is spoken or
                // beeped.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.shutdown();
                    return;
                }

                if (reportDone)
                {
                    // With reportDone, a DTMF 2 tone marks the start of the utterance and a DTMF 5
                    // tone from onDone marks its end.
                    AppUtils.playBeep(context, ToneGenerator.TONE_DTMF_2);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // QUEUE_FLUSH drops anything already queued on this engine; "0001" is the
                        // utterance id handed back to the progress listener callbacks.
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0001");
                    }
                    else {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }

                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String s) {
                            AppUtils.playBeep(context, ToneGenerator.TONE_DTMF_5);
                            // Each announcement has its own engine, released once it has spoken.
                            tts.shutdown();
                        }

                        @Override
                        public void onError(String s) {
                            tts.shutdown();
                        }

                        @Override
                        public void onStart(String s) {
                        }
                    });
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0001");
                    }
                    else {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }

            } catch (Exception e) {
                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
                e.printStackTrace();
            }
        }
    }
}
