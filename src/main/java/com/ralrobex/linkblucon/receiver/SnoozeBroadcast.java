package com.ralrobex.linkblucon.receiver;

import android.support.v4.content.LocalBroadcastManager;

import android.app.NotificationManager;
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

    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            LinkBluConPreferences.setVoiceAlert(context, false);
            context.stopService(new Intent(context, com.ralrobex.linkblucon.service.StickyService.class));
            final BluConService service = BluConService.instance;
            service.broadcastAction("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON");

            int snoozeTime = LinkBluConPreferences.getSnoozeTime(context);

            new CountDownTimer(snoozeTime * 60 * 1000, 60 * 1000) {
                public void onTick(long millisUntilFinished) {
                    LinkBluConPreferences.setRemainingSnoozeTime(context, (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                }

                public void onFinish() {
                    LinkBluConPreferences.setRemainingSnoozeTime(context, 0);
                    LinkBluConPreferences.setVoiceAlert(context, true);
                    service.broadcastAction("com.ralrobex.linkblucon.ACTION_UPDATE_SPEECH_ICON");
                }
            }.start();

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
