/*
 * Runs a timed snooze of voice alerts. A plain broadcast turns voice alerts off, stops
 * StickyService, cancels any earlier snooze and starts a new one lasting the configured number of
 * minutes. The snooze is tracked twice: a CountDownTimer records the minutes left, and an
 * RTC_WAKEUP alarm sends this receiver ACTION_SNOOZE_END. Whichever comes first calls endSnooze to
 * switch voice alerts back on. The countdown does not cancel the alarm, so endSnooze may run twice
 * with the same settings. cancelSnooze is shared with stopVoiceAlertBroadcast.
 */
package com.ralrobex.linkblucon.receiver;

import android.support.v4.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.ralrobex.linkblucon.activity.SnoozeActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import java.util.concurrent.TimeUnit;

public class SnoozeBroadcast extends BroadcastReceiver {

    private static final String ACTION_SNOOZE_END = "com.ralrobex.linkblucon.ACTION_SNOOZE_END";

    /** The running snooze's countdown. */
    private static CountDownTimer timer;

    /**
     * The snooze's end as an alarm: the system delivers it even when the process, and with it the
     * countdown, is gone.
     */
    private static PendingIntent snoozeEnd(Context context) {
        Intent end = new Intent(context, SnoozeBroadcast.class).setAction(ACTION_SNOOZE_END);
        // The same action and request code 0 always give a matching PendingIntent, so the one
        // passed to AlarmManager.cancel in cancelSnooze removes the one set for the snooze.
        return PendingIntent.getBroadcast(context, 0, end, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Ends a running snooze, so that it no longer turns voice alerts back on. */
    public static void cancelSnooze(Context context) {
        // timer stays null until the first snooze starts in this process.
        if (timer != null) timer.cancel();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(snoozeEnd(context));
        LinkBluConPreferences.setRemainingSnoozeTime(context, 0);
    }

    /** The snooze is over, by its countdown or by its alarm: voice alerts are on again. */
    private static void endSnooze(Context context) {
        LinkBluConPreferences.setRemainingSnoozeTime(context, 0);
        LinkBluConPreferences.setVoiceAlert(context, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON"));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            // The alarm's own broadcast only ends the snooze; every other intent starts a new one.
            if (ACTION_SNOOZE_END.equals(intent.getAction())) {
                endSnooze(context);
                return;
            }
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            LinkBluConPreferences.setVoiceAlert(context, false);
            context.stopService(new Intent(context, com.ralrobex.linkblucon.service.StickyService.class));
            BluConService.instance.broadcastAction("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON");

            int snoozeTime = LinkBluConPreferences.getSnoozeTime(context);

            // A new snooze replaces the one running.
            cancelSnooze(context);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + snoozeTime * 60 * 1000L, snoozeEnd(context));
            // snoozeTime is in minutes: 30 gives 1,800,000 ms. Each minute's tick stores the
            // remaining whole minutes, so 1,739,000 ms left is stored as 28.
            timer = new CountDownTimer(snoozeTime * 60 * 1000, 60 * 1000) {
                public void onTick(long millisUntilFinished) {
                    LinkBluConPreferences.setRemainingSnoozeTime(context, (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                }

                public void onFinish() {
                    endSnooze(context);
                }
            }.start();

            // An open SnoozeActivity is told to close through a local broadcast.
            if (SnoozeActivity.snoozeActive) {
                Intent dismissIntent = new Intent("com.ralrobex.linkblucon.DismissSnoozeActivity");
                LocalBroadcastManager.getInstance(context).sendBroadcast(dismissIntent);
            }

            // Removes the notification with id 1234, the same id that stopVoiceAlertBroadcast
            // cancels.
            notificationManager.cancel(1234);

        } catch (Exception e) {
            GlucoseDatabase database = new GlucoseDatabase(context);
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }
}
