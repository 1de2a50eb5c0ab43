/*
 * On each broadcast, checks how long ago the latest stored reading was taken. If it is too old, it
 * sets the reading-alert preference and shows an inbox-style notification built from three alert
 * strings.
 */
package com.ralrobex.linkblucon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.NotificationHelper;

public class ReadingAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String[] messages;

        GlucoseDatabase database = new GlucoseDatabase(context);

        long delta = System.currentTimeMillis() - database.getLatestReading().getTimestamp();

        // The threshold is 1,200,000 ms, twenty minutes: a reading 25 minutes old gives a delta of
        // 1,500,000 and raises the alert, while one 15 minutes old does not.
        if (1200000L < delta) {

            messages = new String[] {context.getString(R.string.readingAlert1), context.getString(R.string.readingAlert2), context.getString(R.string.readingAlert3)};

            LinkBluConPreferences.setReadingAlertReceiver(context, true);

            NotificationHelper notificationHelper = new NotificationHelper(context);

            notificationHelper.showInboxNotification(messages);
        }
    }
}
