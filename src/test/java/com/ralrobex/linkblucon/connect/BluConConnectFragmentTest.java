/*
 * Exercises scanning for a reader from the connect page. The shared reader service is started
 * first, and a simulated Reader advertises over the Bluetooth shadows. Assertions read the
 * service's static connection state, stored preferences, the commands the reader received and the
 * activities the app started. scan() reaches the page through the main toolbar's reader icon,
 * while the sensor-type test reaches it through the login screen's guest path. In both cases the
 * location request is answered by calling onRequestPermissionsResult directly. tearDown runs the
 * activity through pause, stop and destroy before destroying the service.
 */
package com.ralrobex.linkblucon.connect;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.content.pm.PackageManager;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.LoginActivity;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BluConConnectFragmentTest {

    private BackendServer server;
    private ServiceController<BluConService> service;
    private Reader reader;
    private ActivityController<?> activity;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        service = TestSupport.startReaderService();
        // The name starts with BLU, which the first test shows is the condition for the app to
        // connect.
        reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // Every test must assign activity, because this line dereferences it.
        activity.pause().stop().destroy();
        service.destroy();
        server.stop();
    }

    /** The user taps the reader icon in the toolbar, then Scan, and allows location access. */
    private BluConConnectFragment scan() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = (MainActivity) activity.get();
        shadowOf(main).clickMenuItem(R.id.mainPageMenuItemBluConIcon);
        TestSupport.idle();
        // The page is looked up by the tag "1" in the main activity's fragment manager.
        return scanOn((BluConConnectFragment) main.getSupportFragmentManager().findFragmentByTag("1"));
    }

    private BluConConnectFragment scanOn(BluConConnectFragment page) {
        page.getView().findViewById(R.id.buttonScan).performClick();
        // No system prompt appears under test, so the grant is delivered by hand with the page's
        // request code.
        page.onRequestPermissionsResult(4369, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        return page;
    }

    @Test
    public void scanConnectsToTheReaderRunsItsCommandsAndAsksToPair() {
        scan();
        // Only a device whose name starts with BLU is connected to.
        new Reader("Band 4", "00:11:22:33:44:66").advertise();
        TestSupport.idle();
        // The connection state is static on the service, so it is read without an instance.
        assertEquals(BluConService.ConnectionState.STATE_DISCONNECTED, BluConService.getConnectionState());
        reader.advertise();
        TestSupport.idle();
        assertEquals(BluConService.ConnectionState.STATE_CONNECTED, BluConService.getConnectionState());
        assertEquals("BLU0A1B2C", LinkBluConPreferences.getBleDeviceName(main));
        assertTrue(reader.notifying);
        // wake-up -> patch info -> reading (none queued yet)
        assertEquals("[8101, 8102]", reader.commands.toString());
        Intent pairing = null;
        // Drains every started activity and keeps the last pairing request, since other activities
        // may have been started around it.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(next.getAction())) pairing = next;
        }
        // The pairing request must name the advertising reader's own device.
        assertEquals(reader.device, pairing.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void aDeniedLocationRequestStartsNoScanAndNoWait() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        main = (MainActivity) activity.get();
        shadowOf(main).clickMenuItem(R.id.mainPageMenuItemBluConIcon);
        TestSupport.idle();
        BluConConnectFragment page = (BluConConnectFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        page.getView().findViewById(R.id.buttonScan).performClick();
        page.onRequestPermissionsResult(4369, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        // After a denial no LE scan callback is registered, and the latest dialog is not the
        // scanning progress dialog.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void noReaderAroundEndsWithTheTimeoutAlertAfterTwelveRescans() {
        scan();
        // After twelve 30-second rounds the progress dialog is still up. Only the next 30 seconds
        // end in the timeout alert, so the whole wait is 13 × 30 s = 390 s.
        TestSupport.idleFor(12 * 30 * 1000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        TestSupport.idleFor(30 * 1000);
        assertEquals(main.getString(R.string.bluconTimeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSensorTypeReplyIsShownOnTheConnectPage() {
        // Set before advertising so the reader answers the type query with Libre 2.
        reader.type = Reader.LIBRE_2;
        activity = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = (LoginActivity) activity.get();
        // A guest: skip sign-in, continue, and confirm the getting-started message.
        login.findViewById(R.id.textViewSkipSignIn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.continueDialog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // On this path the connect page sits in the login activity's frame, not behind the main
        // toolbar.
        scanOn((BluConConnectFragment) login.getSupportFragmentManager().findFragmentById(R.id.frameLayoutConnectPageMain));
        reader.advertise();
        TestSupport.idle();
        assertEquals("Libre 2", LinkBluConPreferences.getSensorType(login));
        // The sensor-type reply is both saved to preferences and shown as the latest alert's
        // message.
        assertEquals("Libre 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
