/*
 * Sets up process-wide state when the app starts: static fields that other classes read and write,
 * crash reporting, a daily wake-up alarm that fires DeleteAlarmReceiver, a hashed device id and a
 * receiver for the emulator broadcast action. The alarm time stored in preferences acts as a
 * guard, so later starts of the process do not schedule the alarm again. onTerminate resets that
 * value to 0 and cancels the same PendingIntent.
 */
package com.ralrobex.linkblucon;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import io.fabric.sdk.android.Fabric;

import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.receiver.DeleteAlarmReceiver;
import com.ralrobex.linkblucon.receiver.NsEmulatorReceiver;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.util.Calendar;
import java.util.Locale;

public class LinkBluConApplication extends Application {

    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    public static Context appContext;
    public static Boolean isEnabled = true;
    public static Boolean isMuted = false;
    /**
     * Activities set this to true in onResume and false in onPause, so it tells whether one of
     * their screens is in the foreground.
     */
    public static Boolean appVisible = false;
    public static boolean isSavingReading;

    @Override
    public void onCreate() {
        super.onCreate();
        // One try block covers all setup, so a failure in any step skips every later step and only
        // prints the stack trace.
        try {
            appContext = LinkBluConApplication.this;
            // Rebuilds the default locale from the language alone and drops country and variant,
            // e.g. a de-AT default becomes de.
            Locale defaultLocale = new Locale(Locale.getDefault().getLanguage());
            Locale.setDefault(defaultLocale);
            Fabric.with(appContext, new Crashlytics(), new Answers());
            Answers.getInstance().logContentView(new ContentViewEvent());
            AlarmManager alarmMgr = null;
            PendingIntent alarmIntent = null;

            Intent intent = new Intent(getApplicationContext(), DeleteAlarmReceiver.class);
            // schedule the daily alarm only if none is stored yet
            if (LinkBluConPreferences.getAlarmOn(getApplicationContext()) == 0) {
                // Set the alarm to start at approximately 1:00 a.m.
                Calendar calendar = Calendar.getInstance();
                // At 14:30 the calendar reads 1:00 today, which has passed, so the check below
                // moves it to tomorrow; at 00:20 it stays at 1:00 today.
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // Past 1 a.m. today, the first run is at 1 a.m. tomorrow.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                    calendar.add(Calendar.DAY_OF_MONTH, 1);

                // Repeat once a day.
                alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0, which
                // onTerminate rebuilds from the same intent to cancel it.
                alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Storing the first trigger time makes getAlarmOn non-zero, so later runs of
                // onCreate skip scheduling.
                LinkBluConPreferences.setAlarmOn(getApplicationContext(), calendar.getTimeInMillis());
                // RTC_WAKEUP wakes the device for the alarm, and inexact repeating lets the system
                // shift each daily run.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            }

            //save device id
            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Only an MD5 hash of ANDROID_ID is stored, not the id itself.
            LinkBluConPreferences.setDeviceId(getApplicationContext(), AppUtils.md5(android_id));
            NsEmulatorReceiver nsEmulatorReceiver = new NsEmulatorReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.eveningoutpost.dexdrip.NS_EMULATOR");
            // Registered on the application context with no matching unregister, so it keeps
            // receiving for the life of the process.
            appContext.registerReceiver(nsEmulatorReceiver, filter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // Resetting the stored time to 0 lets the next onCreate schedule the alarm again.
            LinkBluConPreferences.setAlarmOn(getApplicationContext(), 0);
            Intent intent = new Intent(getApplicationContext(), DeleteAlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
