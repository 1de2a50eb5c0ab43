/*
 * Drives the app's first start under Robolectric. The launcher activity is set up, storage
 * permission is granted, and the main looper's clock is run forward until the splash hands off.
 * The intent it started is then built into the next activity by hand, since Robolectric does not
 * launch it, and both screens are saved as PNGs. The BackendServer is started and handed to the
 * app through useForApp first, then stopped at the end.
 */
package com.ralrobex.linkblucon;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralrobex.linkblucon.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its launcher screen under Robolectric, against the stand-in servers
 * (mvn test -Dtest=StartExample). Prints the screens it reaches and writes a PNG of each to
 * target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        server.useForApp();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The user allows storage access in the permission prompt.
        shadowOf(launcher.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow and then calling the result callback is how the prompt's answer
        // reaches the activity, since no real prompt appears.
        launcher.get().onRequestPermissionsResult(0x5555, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // 1.5 s of looper time lets the splash lay out before the first screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.screenshot(launcher.get(), "1-splash");
        // Three more seconds run the splash's posted delay, after which the launcher has started
        // its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextStartedActivity is null when nothing was started, and the lines below would then
        // fail.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("Splash finished: " + launcher.get().isFinishing() + ", next screen: " + next.getComponent().getClassName());
        // The class comes from the intent's component name, so the test follows whichever screen
        // the launcher chose.
        Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.screenshot(reached, "2-" + reached.getClass().getSimpleName());
        System.out.println("Reached: " + reached.getClass().getName());
        server.stop();
    }
}
