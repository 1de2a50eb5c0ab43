/*
 * Builds and posts the app's notifications: a disconnection alert, out-of-range glucose alerts
 * with optional snooze and dismiss controls, the ongoing status notification for BluConService,
 * and a multi-line summary. Each method takes one path for Android O and later, which needs a
 * registered channel, and another for older releases that set priority and vibration on the
 * builder. The three show methods post through NotificationManager and catch any exception,
 * logging it through GlucoseDatabase, while buildPersistentNotification only returns the
 * Notification. Every Android O path uses the same channel id.
 */
package com.ralrobex.linkblucon.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.receiver.SnoozeBroadcast;
import com.ralrobex.linkblucon.receiver.stopVoiceAlertBroadcast;
import com.ralrobex.linkblucon.service.BluConService;

import android.support.v4.content.ContextCompat;

public class NotificationHelper {
    /**
     * Used for system services, resources, preferences and every PendingIntent built here.
     */
    private Context context;
    /**
     * Used only to record exceptions caught in the show methods.
     */
    private GlucoseDatabase eventLogger;

    public NotificationHelper(Context c)
    {
        context = c;
        eventLogger = new GlucoseDatabase(c);
    }

    /**
     * Request code 0 with no flags: an equal intent with the same code yields the same
     * PendingIntent again, and because the snooze intent targets another receiver, the two are
     * kept apart despite the shared code.
     */
    private PendingIntent createStopVoiceAlertIntent()
    {
        Intent i = new Intent(context,stopVoiceAlertBroadcast.class);
        return PendingIntent.getBroadcast(context,0,i,0);
    }

    /**
     * Opens MainActivity in a new task and clears any existing one; FLAG_UPDATE_CURRENT reuses a
     * matching PendingIntent, replacing its extras, of which this intent has none.
     */
    private PendingIntent createMainActivityIntent()
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createSnoozeIntent(){

        Intent i = new Intent(context,SnoozeBroadcast.class);
        return PendingIntent.getBroadcast(context,0,i,0);
    }

    /**
     * Sends the stop action to BluConService; FLAG_CANCEL_CURRENT cancels any earlier
     * PendingIntent for this intent, so only the most recently built one still works.
     */
    private PendingIntent createStopServiceIntent(){

        Intent stopService = new Intent(context, BluConService.class);
        stopService.setAction("com.ralrobex.linkblucon.INTENT_STOP_SERVICE");
        return PendingIntent.getService(context, 0, stopService, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Alerts that the BLE device named in preferences has disconnected; the user can swipe the
     * notification away.
     */
    public void showDisconnectedNotification() {

        try {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification;
                        // From Android O a notification must name a channel, and the channel's
                        // importance and vibration settings then govern the alert rather than the
                        // builder's values.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                            String CHANNEL_ID = "my_package_channel_1"; // The id of the channel.
                            CharSequence name = "my_package_channel"; // The user-visible name of the channel.
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                            notificationChannel.setDescription("my_package_first_channel");
                            notificationChannel.enableVibration(true);
                            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                            // Created only when missing; once a channel exists, the system keeps
                            // its importance and vibration settings, so changing the values above
                            // does not alter an installed channel.
                            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                                mNotificationManager.createNotificationChannel(notificationChannel);
                            }

                            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID);
                            notificationCompat.setContentTitle(context.getString(R.string.app_name));
                            notificationCompat.setSmallIcon(R.drawable.ralrobex_notif_icon);
                            notificationCompat.setOngoing(false);
                            notificationCompat.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                            // The device name is joined directly between the two string resources,
                            // so any spacing around it must come from those resources.
                            String msg = context.getString(R.string.bluconDevice) + LinkBluConPreferences.getBleDeviceName(context) +  context.getString(R.string.isDisconnected);

                            notificationCompat.setContentText(msg);
                            // Keeps a repeat post under the same id from sounding or vibrating
                            // again.
                            notificationCompat.setOnlyAlertOnce(true);
                            notificationCompat.setShowWhen(false);
                            notification = notificationCompat.build();


                        }
                        else {

                            // Before O there is no channel, so the builder itself sets high
                            // priority, a 1000 ms on and off vibration and a red accent colour.
                            NotificationCompat.Builder n = new NotificationCompat.Builder(context);
                            n.setContentTitle(context.getString(R.string.app_name)).setSmallIcon(R.drawable.ralrobex_notif_icon).
                                    setOngoing(false).setVibrate(new long[]{1000, 1000});

                            String msg = context.getString(R.string.bluconDevice) + LinkBluConPreferences.getBleDeviceName(context) +  context.getString(R.string.isDisconnected);
                            n.setContentText(msg);
                            n.setOnlyAlertOnce(true);
                            n.setShowWhen(false);
                            n.setColor(context.getResources().getColor(R.color.colorRed));
                            n.setPriority(NotificationCompat.PRIORITY_HIGH);

                            // Both branches build the same notification; only 5.1 and later also
                            // tag it with the "service" category.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                n.setCategory("service");
                                notification = n.build();
                            } else {
                                notification = n.build();
                            }

                        }

            // The fixed id 123456 makes each call replace the previous disconnection alert instead
            // of adding another.
            mNotificationManager.notify(123456, notification);
        }
        catch (Exception e)
        {
            // Records the error with the current date key and clock time, then prints the stack
            // trace; the caller never sees the exception.
            eventLogger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e);
            e.printStackTrace();
        }

    }

    /**
     * Posts an out-of-range alert under the caller's notifId, so a later call with the same id
     * replaces it; message fills both the standard text and the custom layout.
     */
    public void showOutOfRangeNotification(String message,int notifId) {

        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Custom layout shown when wear scan is not 1; its dismiss and snooze buttons fire the
            // same broadcasts as the wearable actions below.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.out_of_range_notification);
            contentView.setImageViewResource(R.id.appIcon, R.drawable.ralrobex_notif_icon);

            contentView.setTextViewText(R.id.outOfGlucoseMessage, message);

            // The button row is visible only when voice alerts are on and notifId is 1234; e.g. id
            // 1235 hides it even with voice alerts enabled.
            if(LinkBluConPreferences.isVoiceAlert(context)&& notifId == 1234)
                contentView.setViewVisibility(R.id.btnLayout, View.VISIBLE);
            else
                contentView.setViewVisibility(R.id.btnLayout, View.GONE);

            contentView.setOnClickPendingIntent(R.id.dismiss, createStopVoiceAlertIntent());
            contentView.setOnClickPendingIntent(R.id.snooze, createSnoozeIntent());

            Notification notification;

            // Prepared up front, but built and attached only when wear scan is not 1 and voice
            // alerts are on.
            NotificationCompat.Action.Builder snoozeAction = new NotificationCompat.Action.Builder(
                    R.drawable.snooze, context.getString(R.string.snoozeFor15minutes), createSnoozeIntent());
            NotificationCompat.Action.Builder closeAction = new NotificationCompat.Action.Builder(
                    R.drawable.dismiss, context.getString(R.string.dismissVoiceAlert), createStopVoiceAlertIntent());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String CHANNEL_ID = "my_package_channel_1"; // The id of the channel.
                CharSequence name = "my_package_channel"; // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID);
                notificationCompat.setContentTitle(context.getString(R.string.app_name));
                notificationCompat.setSmallIcon(R.drawable.ralrobex_notif_icon);
                notificationCompat.setContentText(message);
                notificationCompat.setOngoing(false);
                notificationCompat.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationCompat.setOnlyAlertOnce(true);
                // The O path shows the posting time, while the pre-O path below hides it.
                notificationCompat.setShowWhen(true);

                // With wear scan at 1 the alert stays on this device and gets neither the custom
                // view nor the wearable actions; any other value uses the custom layout and, with
                // voice alerts on, also offers snooze and dismiss on a paired wearable.
                if(LinkBluConPreferences.getWearScan(context) == 1)
                    notificationCompat.setLocalOnly(true);
                else
                {
                    notificationCompat.setCustomContentView(contentView);

                    if(LinkBluConPreferences.isVoiceAlert(context)) {
                        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                        wearableExtender.addAction(snoozeAction.build());
                        wearableExtender.addAction(closeAction.build());
                        notificationCompat.extend(wearableExtender);

                    }
                }

                notification = notificationCompat.build();
            }
            else  {

                // Makes the same wear scan and voice alert choices as the O path, with high
                // priority and a 1000 ms vibration set on the builder instead of a channel.
                NotificationCompat.Builder n = new NotificationCompat.Builder(context);
                n.setContentTitle(context.getString(R.string.app_name)).setSmallIcon(R.drawable.ralrobex_notif_icon).
                        setContentText(message).setOngoing(false).setVibrate(new long[]{1000, 1000}).setOnlyAlertOnce(true).setShowWhen(false);
                n.setPriority(NotificationCompat.PRIORITY_HIGH);

                if(LinkBluConPreferences.getWearScan(context) == 1)
                    n.setLocalOnly(true);
                else
                {
                    n.setCustomContentView(contentView);

                    if(LinkBluConPreferences.isVoiceAlert(context)) {
                        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                        wearableExtender.addAction(snoozeAction.build());
                        wearableExtender.addAction(closeAction.build());
                        n.extend(wearableExtender);

                    }

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    n.setCategory("service");
                    notification = n.build();
                } else {
                    notification = n.build();
                }
            }

            // notifId is the caller's choice here, unlike the fixed ids of the other show methods.
            mNotificationManager.notify(notifId, notification);
        }
        catch (Exception e)
        {
            // Errors are logged and printed, never rethrown.
            eventLogger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e);
            e.printStackTrace();
        }

    }

    /**
     * Builds, without posting, the ongoing status notification from a custom layout; unlike the
     * show methods it has no try/catch, so any exception reaches the caller.
     */
    public Notification buildPersistentNotification(String reading, String connectionState)
    {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.customnotification);
            remoteViews.setImageViewResource(R.id.appIcon, R.drawable.ralrobex_notif_icon);
            remoteViews.setTextViewText(R.id.txtAppname, context.getString(R.string.app_name));

            remoteViews.setTextViewText(R.id.txtConn, connectionState);
            // Connected
            if(connectionState.equalsIgnoreCase("Connected"))
            {
                remoteViews.setViewVisibility(R.id.txtReading, View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtReading, reading);
                remoteViews.setViewVisibility(R.id.btnStopService, View.GONE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.txtReading, View.GONE);
                remoteViews.setViewVisibility(R.id.btnStopService, View.VISIBLE);
            }

            // Battery
            if(BluConService.batteryLow) {
                remoteViews.setViewVisibility(R.id.txtBattery, View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtBattery, context.getString(R.string.batteryAboutToDie));
            }
            else
            {
                remoteViews.setViewVisibility(R.id.txtBattery,View.GONE);
            }

            // Attached even when the button is hidden; it takes effect only while the state is not
            // "Connected".
            remoteViews.setOnClickPendingIntent(R.id.btnStopService, createStopServiceIntent());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is registered here even though this method does not post, because the
            // returned notification needs it to exist.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "my_package_channel_1"; // The id of the channel.
            CharSequence name = "my_package_channel"; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationChannel.setDescription("my_package_first_channel");
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID);
            notificationCompat.setContentTitle(context.getString(R.string.app_name));
            notificationCompat.setSmallIcon(R.drawable.ralrobex_notif_icon);
            // Tapping the body opens MainActivity.
            notificationCompat.setContentIntent(createMainActivityIntent());
            notificationCompat.setContent(remoteViews);
            // Ongoing, so the user cannot swipe it away; with setOnlyAlertOnce, rebuilding it with
            // a new reading does not alert again.
            notificationCompat.setOngoing(true);
            notificationCompat.setOnlyAlertOnce(true);
            notificationCompat.setShowWhen(false);

            return notificationCompat.build();
        }
        else {


            // Pre-O uses the framework Notification.Builder rather than NotificationCompat; colour
            // and the service category are added only on 5.1 and later.
            Notification.Builder builder = new Notification.Builder(context);

            builder.setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ralrobex_notif_icon)
                    .setContentIntent(createMainActivityIntent())
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                builder.setCategory(Notification.CATEGORY_SERVICE)
                        .setColor(ContextCompat.getColor(context, R.color.notifBackgroundColor));
            }

            return builder.build();
        }
    }

    /**
     * Posts one notification with each string as its own line in an inbox-style expanded view; an
     * empty array gives no lines, and a null array throws inside the try, so it is only logged.
     */
    public void showInboxNotification(String[] msg)
    {

        try {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.InboxStyle inboxStyle = new  NotificationCompat.InboxStyle();

            // Lines are added in array order.
            for (String aMsg : msg) {
                inboxStyle.addLine(aMsg);
            }

            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String CHANNEL_ID = "my_package_channel_1"; // The id of the channel.
                CharSequence name = "my_package_channel"; // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID);
                notificationCompat.setContentTitle(context.getString(R.string.app_name));
                notificationCompat.setSmallIcon(R.drawable.ralrobex_notif_icon);
                notificationCompat.setStyle(inboxStyle);
                notificationCompat.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationCompat.setOnlyAlertOnce(true);
                // The O path shows the posting time, while the pre-O path below hides it.
                notificationCompat.setShowWhen(true);
                notificationCompat.setDefaults(5);
                notification = notificationCompat.build();


            }
            else {

                NotificationCompat.Builder n = new NotificationCompat.Builder(context);
                n.setContentTitle(context.getString(R.string.app_name)).setSmallIcon(R.drawable.ralrobex_notif_icon);
                n.setStyle(inboxStyle);
                n.setDefaults(5);
                n.setOnlyAlertOnce(true);
                n.setShowWhen(false);
                n.setPriority(NotificationCompat.PRIORITY_HIGH);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    n.setCategory("service");
                    notification = n.build();
                } else {
                    notification = n.build();
                }

            }

            // The fixed id 888 makes a newer summary replace the older one.
            mNotificationManager.notify(888, notification);

        }
        catch (Exception e)
        {
            eventLogger.logEvent(context,AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()),"logError","",true,e);
            e.printStackTrace();
        }

    }
}
