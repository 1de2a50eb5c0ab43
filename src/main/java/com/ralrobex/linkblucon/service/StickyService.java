/*
 * Speaks the current glucose value on a background thread, and repeats it after a delay while the
 * voice and repeat preferences stay on. onStartCommand starts the worker unless it is already
 * running, first replacing a terminated thread with a new one; the thread calls postGlucoseStatus
 * until it returns false. onDestroy interrupts the worker, which cuts short a pending sleep and,
 * through the catch, ends the loop. START_NOT_STICKY means the system does not recreate the
 * service after killing it.
 */
package com.ralrobex.linkblucon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.TextSpeaker;

public class StickyService extends Service {
    /**
     * Every replacement Thread shares this one Runnable; the loop body is empty, so all the work
     * and the decision to stop happen in postGlucoseStatus.
     */
    private final Runnable speak = new Runnable() {
        @Override
        public void run() {
            while (postGlucoseStatus()) ;
        }
    };

    /**
     * At most one speaking loop runs per service instance; a start after it ended runs a new one.
     */
    private Thread worker = new Thread(speak);

    private void stopWorker() {
        // An interrupt only signals the thread: a sleeping worker wakes with InterruptedException,
        // and otherwise the flag stays set until its next sleep, which then throws at once.
        if (worker != null) worker.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWorker();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (worker != null) {
            // A running loop is left alone, so repeated starts never add a second thread; a NEW
            // thread is started as it is.
            if (!worker.isAlive()) {
                // A thread that has ended cannot start again.
                if (worker.getState() == Thread.State.TERMINATED) worker = new Thread(speak);
                worker.start();
            }
        }
        return Service.START_NOT_STICKY;
    }



    /**
     * Speaks once; returns true when the loop in worker is to speak again (repeat voice on).
     */
    private boolean postGlucoseStatus() {
        // Voice turned off, in the speech dialog or from the toolbar, ends the repeat here.
        if (!LinkBluConPreferences.isVoiceAlert(getApplicationContext())) {
            return false;
        }

        // The value is read again on every pass, so each repeat speaks the latest stored reading.
        float glucose =
                LinkBluConPreferences.getCurrentGlucose(getApplicationContext());
        try {
            String msg = "";
            float displayValue = GlucoseUnits.toDisplayValue(glucose,getApplicationContext());
            // When the unit preference equals GlucoseUnits.MMOL_L, ignoring case, 22.2 or above
            // speaks HI and 2.22 or below speaks LO; for any other unit the limits are 400 and 40.
            // For example, 5.5 in MMOL_L speaks the prefix, then 5.5, then the unit in upper case.
            if (
                    (LinkBluConPreferences.getGlucoseUnit(getApplicationContext()))
                            .equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                if (displayValue >= 22.2) {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += getString(R.string.HI);
                } else if (displayValue <= 2.22) {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += getString(R.string.LO);
                } else {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += displayValue;
                    msg += LinkBluConPreferences.getGlucoseUnit(getApplicationContext()).toUpperCase();
                }
            } else {
                if (displayValue >= 400) {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += getString(R.string.HI);
                } else if (displayValue <= 40) {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += getString(R.string.LO);
                } else {
                    msg += getString(R.string.yourGlucoseMsg);
                    msg += displayValue;
                    msg += LinkBluConPreferences.getGlucoseUnit(getApplicationContext()).toUpperCase();
                }
            }
            TextSpeaker speaker = new TextSpeaker(getApplicationContext(), msg, true);

            if (LinkBluConPreferences.isRepeatVoice(getApplicationContext())) {
                // Thread.sleep takes milliseconds, so the preference value is used as
                // milliseconds; with none stored, 150 s as in the speech dialog. The loop then
                // speaks again.
                if (worker.isAlive()) {
                    // For example, a stored 30000 waits 30 seconds before the next pass, while 0
                    // or a negative value falls back to 150000.
                    long delay = LinkBluConPreferences.getSecondValue(getApplicationContext());
                    Thread.sleep(delay > 0 ? delay : 150000L);
                }
                return true;
            } else {
                // This method runs on the worker itself, so the interrupt only sets its own flag;
                // the method then returns false and the loop ends.
                stopWorker();
            }
        }catch (InterruptedException ex){
            // An interrupt during the sleep arrives here; the event is logged with the current
            // date and clock time, and the method falls through to return false, which ends the
            // loop.
            new GlucoseDatabase(getApplicationContext()).logEvent(getApplicationContext(),
                    AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, ex);
            ex.printStackTrace();

        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
