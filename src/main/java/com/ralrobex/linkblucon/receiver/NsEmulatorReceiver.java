/*
 * Forwards glucose data received as a JSON string to handleHistoryJson on the running
 * BluConService instance, logging both the arrival and the payload as verbose events.
 */
package com.ralrobex.linkblucon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.service.BluConService;

public class NsEmulatorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final GlucoseDatabase database = new GlucoseDatabase(context);
        database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "NSEmulatorReceiver: onReceive", false, null);

        // The handoff runs on a new thread so that onReceive returns at once; context, intent and
        // database are final so that the thread can capture them.
        Thread t = new Thread() {
            public void run() {

                // The payload is read from the "data" string extra and logged in full before it is
                // handed on.
                String json = intent.getExtras().getString("data");

                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "receive glucose data from LibreOOPAlgorithm: " + json, false, null);

                BluConService.instance.handleHistoryJson(context, json);
            }
        };
        t.start();
    }
}
