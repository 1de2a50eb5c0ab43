/*
 * Covers the Help screen reached from the main activity's navigation drawer: its guide slides, the
 * raw-data export, the issue report and the pairing-mode command. The export and report tests seed
 * the database first and tap a Help row. They then inspect the ACTION_SEND intent the app started
 * and read back the zip or PDF file it names from the app's directories. The static connectReader
 * helper, also used by the About test, connects a BluConService to a reader built from GATT
 * shadows. It returns the shadow, through which tests push notifications and read the bytes the
 * app wrote.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HelpFragmentTest {

    /**
     * Application context used for database inserts and preference writes.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // External storage is set up for the app before any test writes an export or a log file.
        TestSupport.useAppExternalStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openHelp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        TestSupport.idle();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.main_page_toolbar_title)).getText().toString();
    }

    private Intent sent() {
        // Takes the next started activity from the application, so it fails if the app started
        // none or started something else first.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Lays the pager's slides out and tells whether one of them shows the text in the view viewId. */
    private static boolean slideShows(ViewPager pager, int viewId, String text) {
        // The 100 ms idle lets the pager create and lay out its child slides before they are
        // searched.
        TestSupport.idleFor(100);
        // Only slides the pager currently holds as children are searched, not every page of its
        // adapter.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(viewId)).getText().toString().equals(text)) return true;
        }
        return false;
    }

    @Test
    public void helpPagesShowTheirSlides() {
        openHelp();
        main.findViewById(R.id.help_layout_row_blucon_getting_started).performClick();
        assertEquals("Getting started", title());
        ViewPager pager = main.findViewById(R.id.viewPagerHelp);
        assertEquals(7, pager.getAdapter().getCount());
        main.findViewById(R.id.fabRightArrow).performClick();
        // One tap on the right arrow moves from slide 0 to slide 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(slideShows(pager, R.id.getting_started_caption, "Put on the sensor"));
        main.findViewById(R.id.fabClose).performClick();
        // Close is tapped twice to get back from the slides to the Help list.
        main.findViewById(R.id.fabClose).performClick();
        assertEquals("Help", title());
        main.findViewById(R.id.help_layout_row_connection_watch).performClick();
        assertEquals("Connect a watch", title());
        pager = main.findViewById(R.id.viewPagerHelp);
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(slideShows(pager, R.id.getting_started_description, "Install LinkBluCon on your Android watch."));
        main.findViewById(R.id.fabClose).performClick();
        main.findViewById(R.id.help_layout_row_blucon_icons_status).performClick();
        assertEquals("Icons", title());
        // Once the Icons page is open, the Help rows are gone, so the report row is no longer
        // found.
        assertNull(main.findViewById(R.id.help_layout_row_report_issue));
    }

    @Test
    public void exportRawDataSharesZipOfFingerPricksAndReaderPackets() throws Exception {
        // The finger prick is stamped with the current time, so it falls under today's date in the
        // exported log.
        new GlucoseDatabase(ctx).insertFingerPrick(ctx, 99.1f, System.currentTimeMillis());
        ServiceController<BluConService> service = TestSupport.startReaderService();
        // Two readings, 140 and 152, are queued on the reader and sent after it wakes up.
        Reader reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55").reading(140, 0).reading(152, 0);
        TestSupport.connect(service.get(), reader);
        reader.wakeUp();
        TestSupport.idle();
        // The service is destroyed once the packets are handled, before the export runs.
        service.destroy();
        openHelp();
        main.findViewById(R.id.help_layout_row_export_raw_data).performClick();
        Intent send = sent();
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Linkblucon_Export_Summary.zip", zip.getLastPathSegment());
        // The zip is read from the raw-data directory under the name the shared URI ends with.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(FilePaths.rawDataDirectory + zip.getLastPathSegment()))) {
            assertEquals("Linkblucon_Raw_Data.txt", in.getNextEntry().getName());
            // The \A delimiter makes Scanner return the whole entry as one string.
            String log = new Scanner(in).useDelimiter("\\A").next();
            assertTrue(log, log.contains("1 Date : " + AppUtils.toDateInt(System.currentTimeMillis())));
            assertTrue(log, log.contains("FingerPrick Value : 99.1"));
            // Each reading's line pairs its glucose value with the packet's bytes in hex.
            assertTrue(log, log.contains("  Glucose : 140.0  RAW DATA : 8bb0008c001c20\n"));
            assertTrue(log, log.contains("  Glucose : 152.0  RAW DATA : 8bb00098001c20\n"));
        }
    }

    @Test
    public void exportingRawDataTwiceSharesTheDataOnce() throws Exception {
        new GlucoseDatabase(ctx).insertFingerPrick(ctx, 123f, System.currentTimeMillis());
        openHelp();
        main.findViewById(R.id.help_layout_row_export_raw_data).performClick();
        main.findViewById(R.id.help_layout_row_export_raw_data).performClick();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(FilePaths.rawDataDirectory + "Linkblucon_Export_Summary.zip"))) {
            in.getNextEntry();
            String log = new Scanner(in).useDelimiter("\\A").next();
            // Splitting on the finger-prick line gives two pieces when the line occurs once, so
            // the second export must not have added the data again.
            assertEquals(log, 2, log.split("FingerPrick Value : 123.0").length);
        }
    }

    @Test
    public void leavingHelpDuringTheReportWaitSendsNothing() {
        openHelp();
        main.findViewById(R.id.help_layout_row_report_issue).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        TestSupport.idleFor(5000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reportIssueSharesLogPdf() throws Exception {
        LinkBluConPreferences.setSensorType(ctx, "Libre");
        // Logs an error carrying an exception, so the report can be checked for the exception's
        // text.
        new GlucoseDatabase(ctx).logEvent(ctx, AppUtils.toDateInt(System.currentTimeMillis()), "10:00:00", "logError", "", true, new IllegalStateException("reader gone"));
        openHelp();
        main.findViewById(R.id.help_layout_row_report_issue).performClick();
        // The report is sent after a delay, and 5 s of idle time is enough for it here.
        TestSupport.idleFor(5000);
        Intent send = sent();
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("LinkBluconLog.pdf", pdf.getLastPathSegment());
        PdfReader reader = new PdfReader(FilePaths.logDirectory + pdf.getLastPathSegment(), "<pdf-owner-password>".getBytes());
        String text = "";
        // PdfReader numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) text += PdfTextExtractor.getTextFromPage(reader, i);
        assertTrue(text, text.contains("Sensor Type Libre"));
        // The target range is never set in this test, so the app's default value is what appears.
        assertTrue(text, text.contains("Target Range : 70 - 120"));
        assertTrue(text, text.contains("Exception : java.lang.IllegalStateException: reader gone"));
        assertTrue(text, text.contains("Help Clicked."));
    }

    @Test
    public void pairingModeWritesCommandToReader() {
        BluConService service = Robolectric.buildService(BluConService.class).create().get();
        ShadowBluetoothGatt gatt = connectReader(service, "BLU00042");
        openHelp();
        main.findViewById(R.id.help_layout_row_set_second_param).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.continueDialog).performClick(); // MITM
        // The two choices differ only in the last written byte: Continue gives 01 and Cancel gives
        // 00.
        assertArrayEquals(new byte[]{0x00, 0x0c, 0x01, 0x01}, gatt.getLatestWrittenBytes());
        // Lets the first write's posted callback run before the second command is written.
        TestSupport.idle();
        main.findViewById(R.id.help_layout_row_set_second_param).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancleDialog).performClick(); // Just Works
        assertArrayEquals(new byte[]{0x00, 0x0c, 0x01, 0x00}, gatt.getLatestWrittenBytes());
    }

    /**
     * The service connects to a reader on Robolectric's Bluetooth shadows that offers the reader's
     * GATT service: the command characteristic to write, the data characteristic to notify
     * (through the returned shadow's callback).
     */
    static ShadowBluetoothGatt connectReader(BluConService service, String name) {
        service.initialize();
        service.close(); // the connection state is static: it lets go of a reader an earlier test left connected
        // connect creates the service's bluetoothGatt, whose shadow the rest of the setup works
        // on.
        service.connect("00:11:22:AA:BB:CC");
        ShadowBluetoothGatt gatt = shadowOf(service.bluetoothGatt);
        shadowOf(service.bluetoothGatt.getDevice()).setName(name);
        // Offers the UUIDs the service looks up: a writable command characteristic, and a
        // notifying data characteristic whose client config descriptor can be written.
        BluetoothGattService reader = new BluetoothGattService(BluConService.BLUCON_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reader.addCharacteristic(new BluetoothGattCharacteristic(BluConService.COMMAND_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BluConService.DATA_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(BluConService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        reader.addCharacteristic(data);
        // The service is added before the connection is reported, so discovery can find it.
        gatt.addDiscoverableService(reader);
        // The app's callback is saved before it is replaced below, so the wrapper can forward to
        // it.
        final BluetoothGattCallback app = gatt.getGattCallback();
        gatt.notifyConnection("00:11:22:AA:BB:CC");
        // A phone reports a finished write later; the shadow reports it inside writeCharacteristic.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                // Notifications are forwarded unchanged on the caller's thread.
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                // Posting the write result to the main looper makes it arrive after
                // writeCharacteristic returns, so the app's code that follows the write runs
                // first.
                new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        return gatt;
    }
}
