/*
 * Shows the disconnected notification when its broadcast arrives, but only while
 * LinkBluConPreferences.isDisconnectNotif is true; otherwise the broadcast is ignored. A new
 * NotificationHelper is built for each broadcast.
 */
package com.ralrobex.linkblucon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.NotificationHelper;

public class DisconnectNotifReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (LinkBluConPreferences.isDisconnectNotif(context)) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showDisconnectedNotification();
        }
    }
}
