/*
 * Checks what the phone pushes to an attached watch node as the scanning option and the settings
 * change. The node "watch1" is attached through the Wearable client. MainActivity is built only
 * after the test has stored its preferences. item reads back the data items written under
 * /connection, /settings-changed and /disconnection, and waitForMessages polls the count of
 * messages sent to the node. One message is expected per pushed change, so each step waits for the
 * count to grow by one before reading the item it wrote.
 */
package com.ralrobex.linkblucon.connect;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsFragmentWearTest {

    /**
     * Built with the test instance, before setUp runs; every helper reaches the Wearable client
     * through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the item at wear:<path> synchronously through getResult and returns its DataMap, or
     * null while nothing has been put at that path.
     */
    private DataMap item(String path) {
        DataItem item = Wearable.getDataClient(ctx).getDataItem(Uri.parse("wear:" + path)).getResult();
        return item == null ? null : DataMapItem.fromDataItem(item).getDataMap();
    }

    private Dialog open(int row) {
        main.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the total sent to "watch1" to equal count exactly, so an extra message keeps the
     * condition false instead of passing it.
     */
    private void waitForMessages(int count) throws Exception {
        TestSupport.waitFor(() -> Wearable.getSentMessages(ctx, "watch1").size() == count);
    }

    private void scanWith(int option) {
        Dialog dialog = open(R.id.settings_layout_scanning_option);
        ((RadioGroup) dialog.findViewById(R.id.scanningGroup)).check(option);
        dialog.findViewById(R.id.scanDone).performClick();
    }

    @Test
    public void scanningOptionAndSettingChangesArePushedToTheWatch() throws Exception {
        Wearable.attachNode(ctx, "watch1");
        // Stored before the activity is built so the settings page opens with mg/dL and 80 - 160;
        // the watch later receives this range as 4.4 - 8.9 in mmol/L.
        LinkBluConPreferences.setGlucoseUnit(ctx, "mg/dL");
        LinkBluConPreferences.setGlucoseRange(ctx, "80 - 160", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPage(3);
        TestSupport.idle();

        // While the phone scans, a unit change is not pushed.
        open(R.id.settings_layout_row_units_measurements).findViewById(R.id.button_mmol).performClick();
        // Idling a full second gives any push time to go out, so a count of zero shows the change
        // was held back rather than still pending.
        TestSupport.idleFor(1000);
        assertEquals(0, Wearable.getSentMessages(ctx, "watch1").size());

        // The phone is connected to the reader: once the watch takes over, the phone's service is stopped.
        LinkBluConPreferences.setBluconConnectionState(ctx, true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ctx, BluConService.class);
        // Registers BluConService as running with the shadow ActivityManager, so the switch to
        // watch scanning finds a phone service to stop.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Drains stops recorded by earlier steps, so the next read returns the stop that this
        // switch causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
        }
        scanWith(R.id.rb_android_watch_scan);
        waitForMessages(1);
        TestSupport.waitFor(() -> item("/connection") != null);
        DataMap connection = item("/connection");
        assertEquals(1, connection.getInt("wearScan"));
        assertEquals("mmol/L", connection.getString("glucoseUnit"));
        assertEquals("4.4 - 8.9", connection.getString("targetRange"));
        assertEquals(true, connection.getBoolean("notification"));
        // The switch itself writes only /connection; /settings-changed first appears with the
        // edits that follow.
        assertNull(item("/settings-changed"));
        // The put succeeds on a background thread; its listener runs on the main looper.
        TestSupport.waitFor(() -> !LinkBluConPreferences.isBluconConnectionState(ctx));
        assertEquals(BluConService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Back to mg/dL while the watch scans: unlike the first unit change, this one is pushed,
        // with the range in the new unit.
        open(R.id.settings_layout_row_units_measurements).findViewById(R.id.button_mg).performClick();
        waitForMessages(2);
        TestSupport.waitFor(() -> item("/settings-changed") != null);
        assertEquals("mg/dL", item("/settings-changed").getString("glucoseUnit"));
        assertEquals("80 - 160", item("/settings-changed").getString("targetRange"));

        Dialog range = open(R.id.settings_layout_row_target_glucose_range);
        ((NumberPicker) range.findViewById(R.id.numPickMin)).setValue(90);
        range.findViewById(R.id.targetDone).performClick();
        waitForMessages(3);
        TestSupport.waitFor(() -> "90 - 160".equals(item("/settings-changed").getString("targetRange")));

        Dialog notifications = open(R.id.settings_layout_notification);
        ((CheckBox) notifications.findViewById(R.id.outRange_checkbox)).setChecked(false);
        // Clearing the out-of-range box is what turns the pushed notification flag to false.
        notifications.findViewById(R.id.doneNotificationDialog).performClick();
        waitForMessages(4);
        TestSupport.waitFor(() -> !item("/settings-changed").getBoolean("notification"));

        // Returning to phone scanning writes /disconnection with wearScan 0 as the fifth message.
        scanWith(R.id.rb_mobile_scan);
        waitForMessages(5);
        TestSupport.waitFor(() -> item("/disconnection") != null);
        assertEquals(0, item("/disconnection").getInt("wearScan"));
        List<MessageEvent> sent = Wearable.getSentMessages(ctx, "watch1");
        // Every message, whichever change caused it, goes to /start-activity; the settings
        // themselves travel in the data items.
        for (MessageEvent message : sent) assertEquals("/start-activity", message.getPath());
    }
}
