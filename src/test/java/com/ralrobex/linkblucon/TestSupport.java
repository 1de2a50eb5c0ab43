/*
 * Static helpers for Robolectric tests of the app: looper control, screenshots, database rows and
 * readings, a signed-in session, and a running, bindable reader service. waitFor and
 * finishAsyncTasks alternate idling the main looper with checks, so replies posted from other
 * threads run on the test thread. startReaderService and bindableService register a service's
 * binder with the shadow application, so the app's bindService calls get the real binder.
 * startReaderService also resets state that outlives a test.
 */
package com.ralrobex.linkblucon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting on the main looper while background work (AsyncTasks, HTTP) finishes, and screenshots. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, because idle runs ready tasks without moving the
        // looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first runs everything posted to the main looper, so results delivered
            // there count before the check.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            // The short sleep gives background threads time to post their next results.
            Thread.sleep(20);
        }
    }

    /** Lays the activity's window out at phone size and writes it as target/screens/name.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    /** The message text of the dialog shown last, or "" when it has none. */
    public static String latestDialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No dialog yet, or a dialog without a message view, gives an empty string.
        View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message instanceof android.widget.TextView ? ((android.widget.TextView) message).getText().toString() : "";
    }

    /** Waits until the AsyncTasks queued so far have finished and their replies ran on the main looper. */
    public static void finishAsyncTasks() throws InterruptedException {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The serial executor runs tasks in order, so this marker runs only after every AsyncTask
        // queued on it earlier; tasks on other executors are not waited for.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // The last idle runs the onPostExecute callbacks that the tasks posted.
        idle();
    }

    /** Creates the real service and lets the system hand its binder to whoever binds it, as Android would. */
    public static <T extends android.app.Service> T bindableService(Class<T> type) {
        // create runs onCreate only; the service is bindable but not started.
        T service = Robolectric.buildService(type).create().get();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // onBind(null) is called once here, and its binder is handed to every later bindService
        // for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Lays out a window's root view (a dialog's decor view, say) at phone size and writes it as target/screens/name.png. */
    public static void screenshot(View root, String name) throws Exception {
        // Exactly 480 x 800 pixels whatever the views ask for, so screenshots are comparable
        // between runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is relative to the working directory the tests run in.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target/screens", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Points external storage at the folder FilePaths was built on. FilePaths keeps the folder of the
     * test that first loaded it, and FileProvider keeps the root of its first call, so both agree only
     * when every test uses that one folder.
     */
    public static void useAppExternalStorage() {
        // The storage root is the parent of FilePaths.logDirectory, so the log folder lies
        // directly under it.
        File root = new File(com.ralrobex.linkblucon.helper.FilePaths.logDirectory).getParentFile();
        root.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    /** The local time hour:minute, daysBack days before today. */
    public static long daysAgo(int daysBack, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // daysAgo(1, 19, 5) gives yesterday at 19:05:00.000 local time; 0 days back is today.
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Rows of a query on the app's database as "a b c" lines. */
    public static String rows(Context ctx, String sql) {
        // Each row becomes its columns as strings joined by single spaces, ending in a newline. No
        // rows gives an empty string, and a null column prints "null".
        android.database.Cursor c = new GlucoseDatabase(ctx).getReadableDatabase().rawQuery(sql, null);
        StringBuilder text = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) text.append(i > 0 ? " " : "").append(c.getString(i));
            text.append('\n');
        }
        c.close();
        return text.toString();
    }

    /** Stores a reading (mg/dL) through GlucoseDatabase.insertReading, built as BluConService builds it. */
    public static void storeReading(Context ctx, long time, float mgdl) {
        // The time is stored three ways, as millis, an HHmm int and a yyyyMMdd int, all from the
        // same local time.
        new GlucoseDatabase(ctx).insertReading(new Record(mgdl, mgdl, time, AppUtils.toTimeInt(time), AppUtils.toDateInt(time),
                "mg/dL", "false", "patch1", "ok", "hex1", 0, 0), ctx, false);
    }

    /**
     * Two days of readings in mg/dL. The day before yesterday: 01:00 50, 07:00 65, 13:00 100, 19:00 150 (mean 91.25);
     * yesterday: 01:30 200, 07:30 300, 13:00 120, 19:05 60 (mean 170). All eight: mean 130.625.
     */
    public static void twoDaysOfReadings(Context ctx) {
        // Each row is {days back, hour, minute, mg/dL}.
        int[][] readings = {{2, 1, 0, 50}, {2, 7, 0, 65}, {2, 13, 0, 100}, {2, 19, 0, 150},
                {1, 1, 30, 200}, {1, 7, 30, 300}, {1, 13, 0, 120}, {1, 19, 5, 60}};
        for (int[] r : readings) storeReading(ctx, daysAgo(r[0], r[1], r[2]), r[3]);
    }

    /** A registered user whose session the app has stored (as after a sign-in). */
    public static BackendServer.User signIn(BackendServer server, Context ctx) {
        // The server is given the password's MD5 and the preferences get the plain text, so both
        // hold the same password in their own form.
        BackendServer.User user = server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
        LinkBluConPreferences.setEmail(ctx, "ann@example.com");
        LinkBluConPreferences.setPassword(ctx, "secret1");
        LinkBluConPreferences.setLoginToken(ctx, user.token);
        LinkBluConPreferences.setUserId(ctx, user.id);
        LinkBluConPreferences.setLogOut(ctx, false);
        return user;
    }

    /**
     * Starts MainActivity, opens Reports from the drawer and taps the tab, as a user would; lays the screen out and
     * writes it as target/screens/name.png (needs NATIVE graphics). Returns the tab's view.
     */
    public static View openReportsTab(int tab, String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reports, 0);
        idle();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
        screenshot(main, name);
        // The fragment is taken from the pager's adapter at the tab's position.
        return ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
    }

    /**
     * Runs BluConService as the system does once the app starts and binds it: created and started,
     * listed as running, bindable. The phone's Bluetooth is on and the user has allowed the app
     * nearby devices and location. Destroy the controller at the end of the test.
     */
    public static org.robolectric.android.controller.ServiceController<com.ralrobex.linkblucon.service.BluConService> startReaderService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The adapter outlives a test: scans left running by an earlier test's service end here.
        for (android.bluetooth.BluetoothAdapter.LeScanCallback scan : new java.util.ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            adapter.stopLeScan(scan);
        }
        // The Bluetooth and location runtime permissions are granted before the service is
        // created.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ServiceController<com.ralrobex.linkblucon.service.BluConService> controller =
                Robolectric.buildService(com.ralrobex.linkblucon.service.BluConService.class).create().startCommand(0, 1);
        // The connection state is static: a connection left by an earlier test ends here.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.ralrobex.linkblucon.service.BluConService.class, "connectionState",
                com.ralrobex.linkblucon.service.BluConService.ConnectionState.STATE_DISCONNECTED);
        android.content.ComponentName name = new android.content.ComponentName(app, com.ralrobex.linkblucon.service.BluConService.class);
        // Every later bindService for BluConService receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        // Listing the service as running lets AppUtils.isServiceRunning find it, since it matches
        // on the class name.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        return controller;
    }

    /** The service finds the reader and connects, as the connect page has it do (initialize, scan). */
    public static void connect(com.ralrobex.linkblucon.service.BluConService service, device.Reader reader) {
        // initialize comes before startScan, and the reader advertises only once the scan is
        // running; idle then runs the callbacks posted from the scan result.
        service.initialize();
        service.startScan();
        reader.advertise();
        idle();
    }
}
