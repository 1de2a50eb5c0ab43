/*
 * Runs the app's main screen: a toolbar with connection, battery and speech icons, a navigation
 * drawer, and one content fragment at a time, keyed by a page number. Drawer taps and toolbar taps
 * set the static currentPage. refreshCurrentPage and the drawer-close callback then call showPage,
 * which swaps in the fragment that createPageFragment builds for that number. Local broadcasts
 * about the connected device drive showConnectedState and showDisconnectedState. Those methods
 * update shared preferences, a pending disconnect alarm, notifications and the icons, then restart
 * the activity. Server requests go through ApiRequestTask with a message code, and onJsonMessage
 * and onMessage act on that same code.
 */
package com.ralrobex.linkblucon.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.network.ApiRequestTask;
import com.ralrobex.linkblucon.connect.AboutFragment;
import com.ralrobex.linkblucon.connect.BluConConnectFragment;
import com.ralrobex.linkblucon.connect.BuyFragment;
import com.ralrobex.linkblucon.connect.HelpFragment;
import com.ralrobex.linkblucon.connect.HistoryFragment;
import com.ralrobex.linkblucon.connect.HomeFragment;
import com.ralrobex.linkblucon.connect.NewNoteFragment;
import com.ralrobex.linkblucon.connect.NoteListFragment;
import com.ralrobex.linkblucon.connect.ReportsFragment;
import com.ralrobex.linkblucon.connect.SettingsFragment;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.dialog.CaregiverDialog;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.CircleTransform;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.receiver.BlueToothReceiver;
import com.ralrobex.linkblucon.receiver.DisconnectNotifReceiver;
import com.ralrobex.linkblucon.service.BluConService;
import com.ralrobex.linkblucon.service.StickyService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the DataCallback for every ApiRequestTask it starts; the code string passed to each task
 * ("validateToken", "postReading", "updateProfile") is the same one the two callback methods
 * switch on.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements DataCallback {
    /**
     * Holds the page number, which is also the fragment tag used by showPage and looked up by
     * refreshCurrentPage; it is static, so it is shared by every instance and survives the
     * finish-and-restart done on connection changes.
     */
    public static int currentPage;//CurrentPage is set by NavigationDrawer
    /**
     * Last battery code received; static, so a value received before the options menu exists is
     * still applied when showConnectedState later calls updateBatteryIcon.
     */
    public static int batteryLevel;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private Menu optionsMenu;
    private ImageView profileImage;
    /**
     * Set in onCreate and used as the context for preference reads and writes; anything that runs
     * before onCreate assigns it would see null.
     */
    private Context appContext = null;
    private BlueToothReceiver bluetoothReceiver;
    /**
     * Created first in onCreate because nearly every handler, including the catch blocks, writes
     * to it through logEvent.
     */
    private GlucoseDatabase eventLogger ;
    /**
     * Registered for the whole onCreate–onDestroy lifetime, so it checks visibility itself instead
     * of relying on being unregistered in onPause.
     */
    private BroadcastReceiver homeReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // appVisible is set true in onResume and false in onPause, so a reload request that
            // arrives while the activity is in the background is dropped rather than changing the
            // page.
            if (LinkBluConApplication.appVisible) {
                currentPage = 0;
                refreshCurrentPage();
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so device events are handled only while
     * this activity is in the foreground; each action is checked independently,
     * case-insensitively.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED")) {
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The state is written to preferences before the restart, so the new
                            // instance, whose onResume calls refreshConnectionState, starts from
                            // the updated values; the restarted instance has no saved state and
                            // therefore opens the home page.
                            showConnectedState();
                            Intent restartIntent = getIntent();
                            finish();
                            startActivity(restartIntent);
                        }catch(Exception ex){
                            eventLogger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),
                                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Clearing this flag lets showDisconnectedState send exactly one
                            // disconnect reading for this broadcast, because that method sends
                            // only while the flag is false and sets it before sending.
                            LinkBluConPreferences.setDisconnectPostApiCall(appContext, false);
                            eventLogger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),
                                    AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "BLUCON Device " + LinkBluConPreferences.getBleDeviceName(context) + " Disconnected.", false, null);
                            showDisconnectedState();
                            Intent restartIntent = getIntent();
                            finish();
                            startActivity(restartIntent);
                        }catch(Exception ex){
                            eventLogger.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),
                                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BATTERY_STATUS_CHANGED")) {
                // When the intent carries no extra, the value falls back to 170, which
                // updateBatteryIcon shows as the filled icon.
                batteryLevel = intent.getIntExtra("com.ralrobex.linkblucon.EXTRA_DATA", 170);
                updateBatteryIcon(batteryLevel);
            }
            if(action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLE_ERROR")) {
                String error = intent.getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA");

                // Only the Bluetooth-disabled error produces user feedback; the other listed
                // errors, and any unlisted string, are ignored here.
                switch (error) {
                    case "com.ralrobex.linkblucon.ERROR_CONNECT":
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND":
                        break;
                    case "com.ralrobex.linkblucon.ERROR_BLE_DISABLED":
                        Toast.makeText(MainActivity.this,getResources().getString(R.string.bluetoothDisabledMsg) ,Toast.LENGTH_LONG).show();
                        break;
                    case "com.ralrobex.linkblucon.ERROR_PROTOCOL":
                        break;
                }
            }

            if(action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_DEVICE_NOT_SUPPORTED")){
                Toast.makeText(MainActivity.this,getResources().getString(R.string.deviceNotSupportedMsg), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows the page for currentPage by one of three paths. If a fragment tagged with that number
     * already exists, only the drawer is closed. If the drawer is open, closing it lets
     * onDrawerClosed call showPage. Otherwise showPage runs directly. For example, from the home
     * page (tag "0") tapping History sets currentPage to 2; no fragment tagged "2" exists and the
     * drawer is open, so closing it leads to showPage(2).
     */
    private void refreshCurrentPage() {
        if (getSupportFragmentManager().findFragmentByTag(String.valueOf(currentPage)) != null)//If fragment is currently open just close the  Drawer
        {
            drawerLayout.closeDrawers();
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            //close drawer to trigger drawerClosed and decide should open new fragment or not
            drawerLayout.closeDrawers();
        } else
            //open the page for current page
            showPage(currentPage);
    }

    /**
     * Requests a circle-cropped, cross-faded image for the drawer header, with a half-size
     * thumbnail first and every cache level on disk, then gives each drawer item the right-arrow
     * action view.
     */
    private void loadProfileImage() {
        com.bumptech.glide.DrawableTypeRequest<String> drawableRequest = Glide.with(this).load("");
        drawableRequest.crossFade();
        drawableRequest.thumbnail(0.5f);
        drawableRequest.bitmapTransform(new Transformation[]{new CircleTransform(this)});
        drawableRequest.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        drawableRequest.into(profileImage);

        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            navigationView.getMenu().getItem(i).setActionView(R.layout.menu_right_arrow);
        }
    }

    /**
     * Marks the device as connected in preferences, cancels anything left over from an earlier
     * disconnect, then updates the toolbar and drawer; errors are logged instead of thrown so a
     * broadcast handler calling this keeps running.
     */
    private void showConnectedState() {
        try {
            LinkBluConPreferences.setBluconConnectionState(appContext, true);
            LinkBluConPreferences.setDisconnectNotif(appContext, false);
            Intent alarmIntent = new Intent(getApplicationContext(), DisconnectNotifReceiver.class);
            // Built with the same request code 0 and target receiver as the alarm scheduled in
            // showDisconnectedState, so the alarm manager treats it as the same PendingIntent and
            // this cancel removes a pending disconnect alarm.
            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes notification 123456 unconditionally, and notification 888 only when the
            // reading-alert-receiver preference is set.
            manager.cancel(123456);
            if (LinkBluConPreferences.isReadingAlertReceiver(appContext))
                manager.cancel(888);

            // The options menu exists only after onCreateOptionsMenu runs, so before that only the
            // preference and alarm work above takes effect and the icons are set on a later call.
            if (optionsMenu != null && navigationView != null) {
                MenuItem connectionStateItem = optionsMenu.findItem(R.id.mainPageMenuItemBluConIcon);
                if (connectionStateItem != null)
                    connectionStateItem.setIcon(R.mipmap.blu_con_status_connected);

                ImageView icon = (ImageView) navigationView.findViewById(R.id.imageView_nav_blucon_connect_status);
                if (icon != null) {
                    icon.setImageResource(R.mipmap.blu_con_status_connected);
                }

                MenuItem batteryMenuItem = optionsMenu.findItem(R.id.mainPageItemBatteryIcon);
                if (batteryMenuItem != null) {
                    batteryMenuItem.setEnabled(true);
                    batteryMenuItem.setVisible(true);
                }

                // Reapplies the stored battery code, because the battery item has just become
                // visible and may have missed earlier updates.
                updateBatteryIcon(batteryLevel);

                TextView connectionTextItem = (TextView) navigationView.findViewById(R.id.textView_menu_blucon_connect_status);

                if (connectionTextItem != null) {
                    connectionTextItem.setText(getString(R.string.strBluConConnected));
                    connectionTextItem.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorGreen));
                }

                MenuItem connectionTextMenu = navigationView.getMenu().findItem(R.id.nav_connect_blucon);
                if (connectionTextMenu != null) {
                    connectionTextMenu.setTitle(R.string.nav_disconnect_blucon);
                    connectionTextMenu.setIcon(R.mipmap.disconnect_blucon);
                }
            }
        }catch(Exception ex){
            eventLogger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

            ex.printStackTrace();
        }
    }

    /**
     * Marks the device as disconnected and sends a one-off "NA" reading to the server. It can also
     * schedule a delayed disconnect alarm, but only when preferences still say connected,
     * out-of-range notifications are on, and the user did not disconnect manually. It then resets
     * the toolbar and drawer and stops background syncing. It runs from the disconnect broadcast
     * and also from every refreshConnectionState, so each step is guarded to avoid repeats.
     */
    private void showDisconnectedState() {
        try {
            LinkBluConPreferences.setSingleCalibration(appContext, false);
            // The connection-state preference acts as an edge detector: the alarm is scheduled
            // only on the change from connected to disconnected, and the flag is cleared at the
            // end of this block.
            if (LinkBluConPreferences.isBluconConnectionState(appContext)) {
                if (LinkBluConPreferences.isOutRangeNotification(appContext)) {
                    if (!LinkBluConPreferences.isDisconnectClicked(appContext)) {
                        //Device was not manually disconnected: schedule the disconnect notification
                        LinkBluConPreferences.setDisconnectNotif(appContext, true);
                        // The alarm fires six minutes after the latest stored reading; for
                        // example, a reading stamped at 10:00:00 gives an alarm at 10:06:00.
                        long time = eventLogger.getLatestReading().getTimestamp() + TimeUnit.MINUTES.toMillis(6);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getApplicationContext(), DisconnectNotifReceiver.class);
                        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // From KitKat on, setExact is needed for an exact wake-up time; on older
                        // versions the inexact call with a zero interval is used instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sender);
                        } else {
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, 0, sender);
                        }
                    }
                }
                LinkBluConPreferences.setBluconConnectionState(appContext, false);
            }

            // Sends at most once per disconnect: isDisconnectPostApiCall blocks repeats from
            // onResume and menu refreshes, and a manual disconnect skips sending entirely.
            if (!LinkBluConPreferences.isDisconnectPostApiCall(appContext) &&
                    !LinkBluConPreferences.isDisconnectClicked(appContext)) {

                // Set before the request is built, so if there is no network or the user is a
                // guest this path stays closed until the disconnect broadcast or a non-"ADDED"
                // postReading response clears the flag.
                LinkBluConPreferences.setDisconnectPostApiCall(appContext, true);
                // Builds a body of the form {"readings":[{"reading":"NA","reading_time":<current
                // millis>}]}.
                JSONObject jsonReadings = new JSONObject();
                JSONArray arr = new JSONArray();
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("reading", "NA");
                jsonObj.put("reading_time", System.currentTimeMillis());
                arr.put(jsonObj);
                jsonReadings.put("readings", arr);

                String glucoseJson = jsonReadings.toString();
                // Sends only with a network connection and a non-empty user id; otherwise one
                // verbose log entry records which of the two conditions failed.
                if (AppUtils.isNetworkConnected(appContext) && !LinkBluConPreferences.getUserId(appContext).equals("")) {
                    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                    formBuilder.add("hashkey", "YOUR_HASH_KEY");
                    formBuilder.add("readings", glucoseJson);
                    formBuilder.add("connection_status", "0");
                    formBuilder.add("battery_status", "88");
                    formBuilder.add("token", LinkBluConPreferences.getLoginToken(appContext));
                    RequestBody requestBody = formBuilder.build();
                    new ApiRequestTask(appContext, false, MainActivity.this, "postReading", requestBody).execute("0", "0");
                } else if (!AppUtils.isNetworkConnected(appContext)) {
                    eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Error while sending glucoe: Internet Not available", false, null);
                } else if (LinkBluConPreferences.getUserId(appContext).equals("")) {
                    eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Error while sending glucoe: Guest Login", false, null);
                }
            }
            // Besides the icons, this block also turns off sync-all and stops StickyService, so
            // those two steps happen only once the options menu and drawer exist.
            if (optionsMenu != null && navigationView != null) {
                MenuItem connectionStateItem = optionsMenu.findItem(R.id.mainPageMenuItemBluConIcon);
                if (connectionStateItem != null)
                    connectionStateItem.setIcon(R.mipmap.blu_con_status_broken);

                ImageView imageView = (ImageView) navigationView.findViewById(R.id.imageView_nav_blucon_connect_status);
                if (imageView != null) {
                    imageView.setImageResource(R.mipmap.blu_con_status_broken);
                }

                MenuItem batteryMenuItem = optionsMenu.findItem(R.id.mainPageItemBatteryIcon);
                if (batteryMenuItem != null) {
                    batteryMenuItem.setEnabled(false);
                    batteryMenuItem.setVisible(false);
                }

                TextView connectionTextItem = (TextView) navigationView.findViewById(R.id.textView_menu_blucon_connect_status);
                if (connectionTextItem != null) {
                    connectionTextItem.setText(getString(R.string.strBluConDisconnected));
                    connectionTextItem.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorRed));
                }

                MenuItem connectionTextMenu = navigationView.getMenu().findItem(R.id.nav_connect_blucon);
                if (connectionTextMenu != null) {
                    connectionTextMenu.setTitle(R.string.nav_connect_blucon);
                    connectionTextMenu.setIcon(R.mipmap.blu_con_connect);
                }

                // Clearing sync-all before stopping StickyService means the next connection starts
                // without that flag set.
                BluConService.setSyncAll(false);
                stopService(new Intent(this, StickyService.class));
            }
        }catch(Exception ex){
            eventLogger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

            ex.printStackTrace();
        }
    }

    /**
     * Connects drawer item taps to page changes and attaches the drawer toggle whose close
     * callback opens the chosen page.
     */
    private void setupNavigation() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Home Clicked.",false,null);
                        currentPage = 0;
                        setToolbarTitle(getString(R.string.blu_con_home_page_title));
                        break;
                    case R.id.nav_connect_blucon:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Scan Clicked.",false,null);
                        // A wear-scan value other than 0 blocks the connect page and only shows a
                        // toast; currentPage is left unchanged, so the refresh at the end just
                        // closes the drawer.
                        if (LinkBluConPreferences.getWearScan(appContext) == 0) {
                            currentPage = 1;
                            setToolbarTitle(getString(R.string.scan_fragment_title));
                            MenuItem connectionTextMenu = navigationView.getMenu().findItem(R.id.nav_connect_blucon);
                            String disconnectText = getString(R.string.nav_disconnect_blucon).trim();
                            // The item's title is switched by the show*State methods, so matching
                            // it against the disconnect text tells whether this tap is a manual
                            // disconnect; that flag later suppresses the disconnect alarm and the
                            // disconnect reading.
                            if (connectionTextMenu.getTitle().toString().equals(disconnectText)) {
                                LinkBluConPreferences.setDisconnectClicked(getApplicationContext(), true);
                                eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                        AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Blucon Device : "+ LinkBluConPreferences.getBleDeviceName(MainActivity.this) + " Disconnected Manually", false, null);
                            } else {
                                LinkBluConPreferences.setDisconnectClicked(getApplicationContext(), false);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.watchSelectedMsg), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.nav_history:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","History Clicked.",false,null);
                        currentPage = 2;
                        setToolbarTitle(getString(R.string.nav_history));
                        break;

                    case R.id.nav_settings:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Settings Clicked.",false,null);
                        currentPage = 3;
                        setToolbarTitle(getString(R.string.nav_settings));
                        break;
                    case R.id.nav_help:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Help Clicked.",false,null);
                        currentPage = 4;
                        setToolbarTitle(getString(R.string.nav_help));
                        break;
                    case R.id.nav_about_us:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","About Clicked.",false,null);
                        currentPage = 5;
                        setToolbarTitle(getString(R.string.nav_about));
                        break;
                    case R.id.nav_buy_blu_con:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Buy Clicked.",false,null);
                        currentPage = 6;
                        setToolbarTitle(getString(R.string.nav_buy_blucon));
                        break;
                    case R.id.nav_profile:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","User Profile Clicked.",false,null);
                        // The profile, caregiver and sign-out items leave currentPage unchanged,
                        // so the refresh below finds the existing fragment and only closes the
                        // drawer.
                        showProfileEditor();
                        break;
                    case R.id.nav_reports:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Reports Clicked.",false,null);
                        currentPage = 10;
                        setToolbarTitle(getString(R.string.nav_reports));
                        break;
                    case R.id.nav_invite_caregiver:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Invite Caregiver Clicked.",false,null);
                        // A user with neither email nor password stored cannot invite a caregiver
                        // and is offered a login instead; pressing OK finishes this activity and
                        // opens LoginActivity.
                        if (LinkBluConPreferences.getEmail(MainActivity.this).isEmpty() && LinkBluConPreferences.getPassword(MainActivity.this).isEmpty()) {
                            try {
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(MainActivity.this.getResources().getString(R.string.pleaseLogin));
                                builder.setMessage(MainActivity.this.getResources().getString(R.string.loggedOutSoLoginAgain));
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(loginIntent);
                                    }
                                });
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.show();
                            }catch(Exception ex){
                                eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                        AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

                                ex.printStackTrace();
                            }
                        } else {
                            new CaregiverDialog(MainActivity.this);
                        }
                        break;
                    case R.id.nav_signout:
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","SignOut Clicked.",false,null);
                        // Sign-out finishes this activity, marks the session as logged out with an
                        // invalid token, stops BluConService with its stop action, and opens
                        // LoginActivity; guests reach the same path through the item retitled to
                        // sign in.
                        finish();
                        LinkBluConPreferences.setLogOut(appContext, true);
                        LinkBluConPreferences.setValidateToken(appContext, "Invalid Token.");
                        Intent intentLog = new Intent(appContext, BluConService.class);
                        intentLog.setAction("com.ralrobex.linkblucon.INTENT_STOP_SERVICE");
                        appContext.stopService(intentLog);
                        Intent logout = new Intent(MainActivity.this, LoginActivity.class);
                        logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.startActivity(logout);
                        break;
                    default:
                        currentPage = 0;
                        break;
                }

                // Runs after every item, including the ones above that changed no page.
                refreshCurrentPage();
                return true;
            }
        });

        android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                //open page
                if (MainActivity.this.getSupportFragmentManager().findFragmentByTag(String.valueOf(currentPage)) == null) {
                    showPage(currentPage);
                }
            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Opens the sign-up layout as a fullscreen profile editor filled from preferences, with email
     * and password disabled and dimmed. On Update it validates the fields, saves them to
     * preferences and posts the whole profile as an "updateProfile" request. Any exception while
     * building the dialog is logged, and the screen stays as it was.
     */
    private void showProfileEditor() {
        try {
            final Dialog profileDialog = new Dialog(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            profileDialog.setContentView(R.layout.signup_page_layout);
            profileDialog.show();

            Button done = (Button) profileDialog.findViewById(R.id.doneSignUp);
            ImageButton backButton = (ImageButton) profileDialog.findViewById(R.id.backToHome);
            final EditText firstNameEditText = (EditText) profileDialog.findViewById(R.id.firstName);
            final EditText lastNameEditText = (EditText) profileDialog.findViewById(R.id.lastName);
            final EditText emailEditText = (EditText) profileDialog.findViewById(R.id.email);
            final EditText countryEditText = (EditText) profileDialog.findViewById(R.id.countryOfResidence);
            final EditText dateOfBirthEditText = (EditText) profileDialog.findViewById(R.id.dateOfBirth);
            final EditText password = (EditText) profileDialog.findViewById(R.id.password);

            List<String> countries = Arrays.asList(getResources().getStringArray(R.array.country_list));
            // Arrays.asList is backed by the resource array, so sorting it in place orders the
            // country list alphabetically for the adapter.
            Collections.sort(countries);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    countries);
            firstNameEditText.setText(LinkBluConPreferences.getFirstName(appContext));
            lastNameEditText.setText(LinkBluConPreferences.getLastName(appContext));


            emailEditText.setText(LinkBluConPreferences.getEmail(appContext));
            emailEditText.setEnabled(false);
            emailEditText.setAlpha(0.2f);
            // The date of birth is stored as "year-01-01" and only the year is shown; for example
            // "1985-01-01" displays as "1985", and an empty stored value displays as empty.
            dateOfBirthEditText.setText(LinkBluConPreferences.getDob(appContext).split("-")[0]);
            password.setText(LinkBluConPreferences.getPassword(appContext));
            password.setEnabled(false);

            password.setAlpha(0.2f);
            countryEditText.setText(LinkBluConPreferences.getCountry(appContext));
           done.setText(getResources().getString(R.string.update));
            TextView title = (TextView) profileDialog.findViewById(R.id.titleSignUp);
            title.setText(getResources().getString(R.string.updateProfile));

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileDialog.dismiss();
                }
            });

            // The picker opens on ACTION_UP, and returning false leaves the touch for the
            // EditText's own handling.
            dateOfBirthEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final Dialog dialog = AppUtils.createTitledDialog(v.getContext(), R.layout.dialog_yearpicker, getResources().getString(R.string.selectYearMsg));
                        dialog.show();
                        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.dialogDatePicker);
                        // Years run from 1800 up to the current calendar year.
                        picker.setMinValue(1800);
                        picker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));

                        View doneDialogPicker = dialog.findViewById(R.id.doneDialogPicker);

                        doneDialogPicker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                dateOfBirthEditText.setText(picker.getValue() + "");
                            }
                        });

                        View cancleDialogPicker = dialog.findViewById(R.id.cancleDialogPicker);

                        cancleDialogPicker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }

                    return false;
                }
            });

            countryEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final Dialog dialog = AppUtils.createTitledDialog(v.getContext(), R.layout.dialog_country, getResources().getString(R.string.selectCountryMsg));
                        ListView countryList = (ListView) dialog.findViewById(R.id.countryList);
                        countryList.setAdapter(adapter);
                        dialog.show();
                        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                countryEditText.setText(parent.getAdapter().getItem(position).toString());
                            }
                        });
                    }

                    return false;
                }
            });

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Done Update Profile Clicked.",false,null);
                    // Checks run in a fixed order: first name, last name, year, country, then
                    // network. The first failure shows its alert and stops, so nothing is saved or
                    // sent.
                    if (firstNameEditText.getText().toString().isEmpty()) {
                        AppUtils.showAlert(profileDialog.getContext(), MainActivity.this.getResources().getString(R.string.alertMsg), MainActivity.this.getResources().getString(R.string.enterFirstNameMsg));
                        return;
                    }
                    if (lastNameEditText.getText().toString().isEmpty()) {
                        AppUtils.showAlert(profileDialog.getContext(), MainActivity.this.getResources().getString(R.string.alertMsg), MainActivity.this.getResources().getString(R.string.enterLastNameMsg));
                        return;
                    }
                    if (dateOfBirthEditText.getText().toString().isEmpty()) {
                        AppUtils.showAlert(profileDialog.getContext(), MainActivity.this.getResources().getString(R.string.alertMsg), MainActivity.this.getResources().getString(R.string.enterYOBMsg));
                        return;
                    }
                    if (countryEditText.getText().toString().isEmpty()) {
                        AppUtils.showAlert(profileDialog.getContext(), MainActivity.this.getResources().getString(R.string.alertMsg), MainActivity.this.getResources().getString(R.string.enterCountryMsg));
                        return;
                    }
                    if (!AppUtils.isNetworkConnected(MainActivity.this)) {
                        final Dialog dialog = AppUtils.createTitledDialog(profileDialog.getContext(), R.layout.dialog_internet, appContext.getString(R.string.internetMsg));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                            }
                        });
                        return;
                    }
                    // Preferences are written before the request, and the form below reads them
                    // back, so the local profile changes even if the server later rejects the
                    // update.
                    LinkBluConPreferences.setFirstName(MainActivity.this, firstNameEditText.getText().toString());
                    LinkBluConPreferences.setLastName(MainActivity.this, lastNameEditText.getText().toString());
                    // Turns the chosen year back into the stored form; for example "1985" becomes
                    // "1985-01-01".
                    LinkBluConPreferences.setDob(MainActivity.this, dateOfBirthEditText.getText().toString() + "-01-01");
                    LinkBluConPreferences.setCountry(MainActivity.this, countryEditText.getText().toString());
                    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                    formBuilder.add("token", LinkBluConPreferences.getLoginToken(appContext));
                    formBuilder.add("user_id", LinkBluConPreferences.getUserId(appContext));
                    formBuilder.add("device_id", LinkBluConPreferences.getDeviceId(appContext));
                    formBuilder.add("email", LinkBluConPreferences.getEmail(appContext));
                    formBuilder.add("user_type", LinkBluConPreferences.getUserType(appContext));
                    formBuilder.add("first_name", LinkBluConPreferences.getFirstName(appContext));
                    formBuilder.add("last_name", LinkBluConPreferences.getLastName(appContext));
                    formBuilder.add("gender", String.valueOf(LinkBluConPreferences.getGender(appContext)));
                    formBuilder.add("dob", LinkBluConPreferences.getDob(appContext));
                    formBuilder.add("city", LinkBluConPreferences.getCity(appContext));
                    formBuilder.add("state", LinkBluConPreferences.getState(appContext));
                    formBuilder.add("zip_code", LinkBluConPreferences.getZipCode(appContext));
                    formBuilder.add("address", LinkBluConPreferences.getAddress(appContext));
                    formBuilder.add("avatar", LinkBluConPreferences.getAvatar(appContext));
                    formBuilder.add("country", LinkBluConPreferences.getCountry(appContext));
                    formBuilder.add("phone1", LinkBluConPreferences.getPhone1(appContext));
                    formBuilder.add("glucose_unit", LinkBluConPreferences.getGlucoseUnit(appContext));
                    formBuilder.add("target_range", LinkBluConPreferences.getGlucoseRangeText(appContext));
                    formBuilder.add("carbohydrate_unit", LinkBluConPreferences.getCarbohydrateUnit(appContext));
                    formBuilder.add("servings", String.valueOf(LinkBluConPreferences.getServings(appContext)));
                    formBuilder.add("insulin_dose", String.valueOf(LinkBluConPreferences.getInsulinDose(appContext)));
                    formBuilder.add("voice_alert", LinkBluConPreferences.isVoiceAlert(appContext) ? "1" : "0");
                    formBuilder.add("repeat_voice", LinkBluConPreferences.isRepeatVoice(appContext) ? "1" : "0");
                    formBuilder.add("notifications", LinkBluConPreferences.isOutRangeNotification(appContext) ? "1" : "0");
                    formBuilder.add("healthkit_access", LinkBluConPreferences.isHealthKitAccess(appContext) ? "1" : "0");
                    RequestBody requestBody = formBuilder.build();
                    // The dialog closes and the success toast appears at once, without waiting for
                    // the response; a failure arrives later through onMessage as a session-expired
                    // redirect.
                    new ApiRequestTask(MainActivity.this, false, MainActivity.this, "updateProfile", requestBody).execute();
                    profileDialog.dismiss();
                    Toast.makeText(appContext, MainActivity.this.getResources().getString(R.string.profileUpdateSuccessfully), Toast.LENGTH_SHORT).show();
                }
            });
        }catch(Exception ex){
            eventLogger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

            ex.printStackTrace();
        }
    }

    /**
     * Chooses the connected or disconnected view from ServiceUtils' live device check rather than
     * from the stored preference.
     */
    private void refreshConnectionState() {
        if (ServiceUtils.isDeviceConnected(MainActivity.this)) {
            showConnectedState();
        } else {
            showDisconnectedState();
        }
    }

    /**
     * Voice off gives the off icon; voice on gives the repeat icon when repeat is enabled and the
     * plain on icon when it is not. Nothing is drawn before the options menu exists.
     */
    public void updateSpeechIcon() {
        int iconResID;

        if (LinkBluConPreferences.isVoiceAlert(this)) {
            if (LinkBluConPreferences.isRepeatVoice(this))
                iconResID = R.mipmap.speech_repeat;
            else
                iconResID = R.mipmap.speech_on;
        } else
            iconResID = R.mipmap.speech_off;

        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.mainPageMenuItemSpeechIcon);
            item.setIcon(iconResID);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops the fragment back stack if it has entries,
        // and only then leaves the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. The event logger and appContext must exist before anything logs or reads
     * preferences, and the views must be found before the drawer is set up. A token check is sent
     * on every creation, including the restart after a connection change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothReceiver = new BlueToothReceiver();
        eventLogger = new GlucoseDatabase(this);
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver is registered for connectivity changes and unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, networkFilter);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        FormEncodingBuilder formBuilderValidate = new FormEncodingBuilder();
        formBuilderValidate.add("email", LinkBluConPreferences.getEmail(this));
        formBuilderValidate.add("token", LinkBluConPreferences.getLoginToken(this));

        RequestBody requestBodyValidate = formBuilderValidate.build();
        // The response is handled in onJsonMessage or onMessage under "validateToken".
        new ApiRequestTask(this, false, MainActivity.this, "validateToken", requestBodyValidate).execute();


        String firstName = LinkBluConPreferences.getFirstName(appContext);
        String lastName = LinkBluConPreferences.getLastName(appContext);

        toolbar = (Toolbar) findViewById(R.id.tool_bar_main_page);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);

        View headerView = navigationView.getHeaderView(0);
        profileImage = (ImageView) headerView.findViewById(R.id.img_profile);
        loadProfileImage();
        setupNavigation();

        TextView name = (TextView) headerView.findViewById(R.id.name);

        // The profile item is hidden only when both names are empty, which is the guest state.
        if (LinkBluConPreferences.getFirstName(appContext).isEmpty() && LinkBluConPreferences.getLastName(appContext).isEmpty()) {
            navigationView.getMenu().findItem(R.id.nav_profile).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.nav_profile).setVisible(true);
        }
        // An empty user id marks a guest, so the sign-out item is relabelled as sign in.
        if (LinkBluConPreferences.getUserId(this).equals("")) {
            navigationView.getMenu().findItem(R.id.nav_signout).setTitle(getResources().getString(R.string.signIn));
        }
        // Builds "<label> <first name or guest> <last name>"; with a first name but no last name
        // the result ends in a trailing space.
        name.setText(appContext.getString(R.string.drawer_user_name) + " " + ((firstName.isEmpty()) ? getResources().getString(R.string.guest) : firstName) + " " + ((lastName.isEmpty()) ? "" : lastName));

        // With saved state the fragment manager restores the previous fragment itself, so the home
        // page is forced only on a fresh start.
        if (savedInstanceState == null) {
            //Start with HomePage
            currentPage = 0;
            refreshCurrentPage();
        }
        // Registered here and unregistered in onDestroy, matching the receiver's lifetime noted
        // above.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(homeReloadReceiver, new IntentFilter("com.ralrobex.linkblucon.wear.reload.home"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored so the show*State methods and updateBatteryIcon can reach the toolbar items;
        // until this runs they skip the icon updates.
        optionsMenu = menu;
        updateSpeechIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check matches the receiver created at the start of onCreate.
        if (bluetoothReceiver != null)
            unregisterReceiver(bluetoothReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReloadReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainPageMenuItemBluConIcon:
                eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Main Connect/Disconnect Clicked.",false,null);
                // Mirrors the drawer's connect item: it opens the connect page and records whether
                // this tap is a manual disconnect by comparing the drawer item's current title.
                if (LinkBluConPreferences.getWearScan(appContext) == 0) {
                    currentPage = 1;
                    setToolbarTitle(getString(R.string.scan_fragment_title));
                    item = navigationView.getMenu().findItem(R.id.nav_connect_blucon);
                    String disconnectText = getString(R.string.nav_disconnect_blucon).trim();
                    if (item.getTitle().toString().equals(disconnectText)) {
                        LinkBluConPreferences.setDisconnectClicked(getApplicationContext(), true);
                        eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                                AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Blucon Device : "+ LinkBluConPreferences.getBleDeviceName(MainActivity.this) + " Disconnected Manually", false, null);
                    } else {
                        LinkBluConPreferences.setDisconnectClicked(getApplicationContext(), false);
                    }
                    refreshCurrentPage();
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.watchSelectedMsg), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.mainPageMenuItemSpeechIcon:
                eventLogger.logEvent(appContext, AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Main Speech Clicked.",false,null);
                // Toggles the voice-alert preference and redraws the speech icon from the new
                // value.
                LinkBluConPreferences.setVoiceAlert(this, !LinkBluConPreferences.isVoiceAlert(this));
                updateSpeechIcon();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connection broadcasts reach only the visible
        // instance.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        LinkBluConApplication.appVisible = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, including the invalidateOptionsMenu call in showPage, so
        // each page change re-evaluates the connection state as well.
        refreshConnectionState();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinkBluConApplication.appVisible = true;
        // ServiceUtils supplies the filter holding the actions that connectionReceiver checks; the
        // state is refreshed right after registering, so events missed while paused are still
        // reflected.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, ServiceUtils.getServiceIntentFilter());
        refreshConnectionState();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Maps a page number to a new fragment: 0 home, 1 connect, 2 history, 3 settings, 4 help, 5
     * about, 6 buy, 8 note list, 10 reports, 11 new note, and anything else home. It returns null
     * for 7 and 9. Only pages 0, 8 and 11 set the toolbar title here; the others rely on the
     * caller having set it.
     */
    private android.support.v4.app.Fragment createPageFragment(int page) {
        switch (page) {
            case 0: {
                setToolbarTitle(getString(R.string.blu_con_home_page_title));
                return new HomeFragment();
            }
            case 1: {
                BluConConnectFragment connectFragment = new BluConConnectFragment();
                // Connecting or skipping on the connect page sends the user back to the home page.
                connectFragment.setListener(new BluConConnectFragment.ConnectionListener() {
                    @Override
                    public void onConnected() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentPage = 0;
                                setToolbarTitle(getString(R.string.blu_con_home_page_title));
                                refreshCurrentPage();
                            }
                        });
                    }

                    @Override
                    public void onSkip() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentPage = 0;
                                setToolbarTitle(getString(R.string.blu_con_home_page_title));
                                refreshCurrentPage();
                            }
                        });
                    }
                });
                return connectFragment;
            }
            case 2:
                return new HistoryFragment();
            case 3:
                return new SettingsFragment();
            case 4:
                return new HelpFragment();
            case 5:
                return new AboutFragment();
            case 6: {
                BuyFragment buyFragment = new BuyFragment();
                // Backing out of the buy page also returns to home through the same refresh path.
                buyFragment.setBackListener(new BuyFragment.BackListener() {
                    @Override
                    public void onBack() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentPage = 0;
                                setToolbarTitle(getString(R.string.blu_con_home_page_title));
                                refreshCurrentPage();
                            }
                        });
                    }
                });
                return buyFragment;
            }
            case 7:
                return null;

            case 8: {
                eventLogger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","Note Clicked.",false,null);
                setToolbarTitle(getResources().getString(R.string.notes));
                return new NoteListFragment();
            }
            case 9:
                return null;

            case 10: {
                return new ReportsFragment();
            }
            case 11: {
                eventLogger.logEvent(this, AppUtils.toDateInt(System.currentTimeMillis()),
                        AppUtils.formatClockTime(System.currentTimeMillis()),  "logVerbose","New Note Clicked.",false,null);
                setToolbarTitle(getResources().getString(R.string.notes));
                return new NewNoteFragment();
            }
            default:
                return new HomeFragment();
        }
    }

    /**
     * Stores the code first, so it persists even when the menu does not yet exist. Only the codes
     * 170, 2, 219 and 136 change the icon; any other value leaves the current icon in place.
     */
    private void updateBatteryIcon(int value) {
        batteryLevel = value;
        if (optionsMenu == null) return;
        MenuItem batteryMenuItem = optionsMenu.findItem(R.id.mainPageItemBatteryIcon);
        if(batteryLevel == 170){
            batteryMenuItem.setIcon(R.mipmap.battery_filled);
        }
        else if(batteryLevel == 2){
            batteryMenuItem.setIcon(R.mipmap.battery_low);
        }
        else if(batteryLevel == 219){
            batteryMenuItem.setIcon(R.mipmap.battery_empty);
        }
        else if(batteryLevel == 136){
            batteryMenuItem.setIcon(R.mipmap.battery_unknown);
        }

    }

    /**
     * Sets currentPage and replaces the content fragment, tagging it with the page number so
     * refreshCurrentPage and onDrawerClosed can find it.
     */
    public void showPage(final int pageID) {
        // Invalidating the menu also triggers onPrepareOptionsMenu, which refreshes the connection
        // state.
        invalidateOptionsMenu();
        currentPage = pageID;

        Handler handler = new Handler();
        // The swap is posted to run after the current message; it reads currentPage at that point,
        // so a later change before it runs wins over pageID.
        handler.post(new Runnable() {
            @Override
            public void run() {

                android.support.v4.app.Fragment fragment = createPageFragment(currentPage);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.frameLayoutHomePage, fragment, String.valueOf(currentPage));
                // Commits even after the activity has saved its state, which can happen when a
                // broadcast or callback triggers a page change around onPause.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Also redraws the speech icon, so every title change keeps that icon in step with the
     * preferences.
     */
    private void setToolbarTitle(String title) {
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.main_page_toolbar_title);
        titleTextView.setText(title);
        updateSpeechIcon();
    }

    @Override
    public void onJsonMessage(Context context, JSONObject object, String msgCode) {
        try {
            switch (msgCode) {
                default:
                    break;
                case "postReading":
                    // "ADDED" (any case) keeps the sent flag set; any other message clears it, so
                    // the next showDisconnectedState may send again.
                    if (object.getString("msg").equalsIgnoreCase("ADDED"))
                        LinkBluConPreferences.setDisconnectPostApiCall(context, true);
                    else
                        LinkBluConPreferences.setDisconnectPostApiCall(context, false);

                    // falls through to the token check
                case "validateToken": {
                    if (object.has("success")) {
                        if (object.optString("success").equalsIgnoreCase("true")) {
                            LinkBluConPreferences.setValidateToken(MainActivity.this, object.getString("msg"));
                            LinkBluConPreferences.setLogOut(appContext, false);
                        } else {
                            LinkBluConPreferences.setValidateToken(MainActivity.this, "Invalid Token.");
                        }
                    }
                    break;
                }
                case "updateProfile": {
                    if (object.has("success")) {
                        // Any response carrying "success", whatever its value, clears the
                        // settings-changed flag.
                        LinkBluConPreferences.setSettingChange(context, false);
                    }
                    break;
                }
            }
        }catch(Exception ex){
            eventLogger.logEvent(MainActivity.this, AppUtils.toDateInt(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),  "logError","",true,ex);

            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(Context context, String msgCode) {
        switch (msgCode) {
            // A validateToken or updateProfile failure is treated as an expired session: the user
            // is sent to login and this activity is finished. A guest (no user id) has no token.
            case "validateToken":
                // Guests stop here; a signed-in user falls through to the session-expired handling
                // below.
                if (LinkBluConPreferences.getUserId(appContext).equals("")) break;
            case "updateProfile": {
                Toast.makeText(appContext, getResources().getString(R.string.sessionExpiredMsg), Toast.LENGTH_LONG).show();
                Intent intentLog = new Intent(appContext, LoginActivity.class);
                MainActivity.this.startActivity(intentLog);
                finish();
                break;
            }
        }
    }
}
