/*
 * Turns voice alerts off with no time limit when its broadcast arrives. It clears any running
 * snooze, stops StickyService, refreshes the speech icon through BluConService, closes an open
 * SnoozeActivity and removes notification 1234. Any exception stops the remaining steps and is
 * logged as an error.
 */
package com.ralrobex.linkblucon.receiver;

import android.support.v4.content.LocalBroadcastManager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrobex.linkblucon.activity.SnoozeActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

public class stopVoiceAlertBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            LinkBluConPreferences.setVoiceAlert(context, false);
            // Cancelling the snooze keeps its countdown or alarm from later calling endSnooze,
            // which would switch voice alerts back on after the line above.
            SnoozeBroadcast.cancelSnooze(context);
            context.stopService(new Intent(context, com.ralrobex.linkblucon.service.StickyService.class));
            // The speech-icon update is sent through BluConService.instance, so that instance has
            // to exist for the steps after this one to run.
            BluConService.instance.broadcastAction("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON");

            if (SnoozeActivity.snoozeActive) {
                Intent dismissIntent = new Intent("com.ralrobex.linkblucon.DismissSnoozeActivity");
                LocalBroadcastManager.getInstance(context).sendBroadcast(dismissIntent);
            }

            notificationManager.cancel(1234);

        } catch (Exception e) {

            GlucoseDatabase database = new GlucoseDatabase(context);
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, e);
            e.printStackTrace();
        }
    }
}
