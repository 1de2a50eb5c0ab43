package com.ralrobex.linkblucon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            Thread.sleep(20);
        }
    }

    /** Lays the activity's window out at phone size and writes it as target/screens/name.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs BluConService as the system does once the app starts and binds it: created and started,
     * listed as running, bindable. The phone's Bluetooth is on and the user has allowed the app
     * nearby devices and location. Destroy the controller at the end of the test.
     */
    public static org.robolectric.android.controller.ServiceController<com.ralrobex.linkblucon.service.BluConService> startReaderService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each test is a fresh app process: the local broadcast manager, a process singleton, starts
        // without the receivers of earlier tests.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The adapter outlives a test: scans left running by an earlier test's service end here.
        for (android.bluetooth.BluetoothAdapter.LeScanCallback scan : new java.util.ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            adapter.stopLeScan(scan);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.android.controller.ServiceController<com.ralrobex.linkblucon.service.BluConService> controller =
                org.robolectric.Robolectric.buildService(com.ralrobex.linkblucon.service.BluConService.class).create().startCommand(0, 1);
        android.content.ComponentName name = new android.content.ComponentName(app, com.ralrobex.linkblucon.service.BluConService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(null));
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        return controller;
    }

    /** The service finds the reader and connects, as the connect page has it do (initialize, scan). */
    public static void connect(com.ralrobex.linkblucon.service.BluConService service, device.Reader reader) {
        service.initialize();
        service.startScan();
        reader.advertise();
        idle();
    }
}
