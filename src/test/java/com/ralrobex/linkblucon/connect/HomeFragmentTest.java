/*
 * Drives the Home screen of MainActivity with a simulated Reader connected to a running
 * BluConService, under Robolectric with native graphics. A test sets the reader's type and first
 * reading, starts the service and connects it, then opens the activity; next() makes the reader
 * wake with a new value and idles so the reading is stored and Home refreshes. Assertions read the
 * GlucoseDatabase, Home's text views, trend arrow, notification, chart data and range tabs. Other
 * tests cover finger-prick calibration, the Libre 2 activation countdown, HomeFragment's
 * background threads ending with the activity, and HI and LO shown at the limits in both units.
 * tearDown destroys the activity before the service and resets the static isMuted so later tests
 * start clean.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;
import device.Reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

    private BackendServer server;
    /**
     * service and activity stay null unless a test creates them; tearDown checks both.
     */
    private ServiceController<BluConService> service;
    private Reader reader;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        reader = new Reader("BLU0A1B2C", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        // activity is null here when a test has already destroyed it itself.
        if (activity != null) activity.pause().stop().destroy();
        LinkBluConApplication.isMuted = false;
        if (service != null) service.destroy();
        server.stop();
    }

    /** The reader service runs and has found the reader. */
    private void connect() {
        // The service is started first and then given the reader, so the reading set beforehand is
        // ready when it connects.
        service = TestSupport.startReaderService();
        TestSupport.connect(service.get(), reader);
    }

    /** The user opens the app; it starts on Home. */
    private View home() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // Home is the fragment under tag "0"; its view is where every text view is looked up.
        return activity.get().getSupportFragmentManager().findFragmentByTag("0").getView();
    }

    /** The reader wakes up again, with a new reading. */
    private void next(int mgdl) {
        // reading(mgdl, 0) sets the next value and wakeUp sends it; idling lets the service store
        // it and Home redraw before any assertion.
        reader.reading(mgdl, 0).wakeUp();
        TestSupport.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void readingsFromTheReaderShowOnHomeWithTheGraph() throws Exception {
        // Set before connecting, so Home already shows 120 when it opens.
        reader.reading(120, 0);
        connect();
        View home = home();
        assertEquals("120", text(home, R.id.textViewGlucoseMain));
        next(135);
        assertEquals("135", text(home, R.id.textViewGlucoseMain));
        next(410);
        // A raw packet follows and the reader wakes once more; the count below stays at 3 (120,
        // 135, 410), so it adds no reading.
        reader.packet("8bb0").wakeUp();
        TestSupport.idle();

        GlucoseDatabase db = new GlucoseDatabase(activity.get());
        assertEquals(3, db.getReadingCount());
        // The stored rate keeps 410 although Home shows HI and the chart plots it as 400.
        assertEquals(410f, db.getLatestReading().getRate(), 0f);
        assertEquals("HI", text(home, R.id.textViewGlucoseMain));
        assertEquals("mg/dL", text(home, R.id.textViewGlucoseMeasureMain));
        assertEquals(AppUtils.formatTime(db.getLatestReading().getTimestamp()), text(home, R.id.textViewLastUpdatedTime));
        ImageView arrow = home.findViewById(R.id.imageViewGlucoseTrend);
        // The arrow is the up-trend image after the values rose.
        assertEquals(R.mipmap.trend_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        NotificationManager notifications = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 1234 was posted.
        assertNotNull(shadowOf(notifications).getNotification(1234));

        LineChart chart = home.findViewById(R.id.graphLayout);
        // The chart's data is read from its mData field.
        LineData data = ReflectionHelpers.getField(chart, "mData");
        List<Float> plotted = new ArrayList<>();
        for (Entry e : ((LineDataSet) data.getDataSets().get(0)).getValues()) plotted.add(e.getY());
        assertEquals("[120.0, 135.0, 400.0]", plotted.toString());
        // The reader's sensor is 5 days (7200 of its 20880 minutes) old.
        TextView status = home.findViewById(R.id.textViewBluConStatus);
        // 20880 - 7200 = 13680 minutes left, which is 9 days (12960) plus 720 minutes, shown as 9
        // Days 12 Hrs.
        assertEquals("Ends In : 9 Days 12 Hrs", status.getText().toString());
        assertEquals(activity.get().getResources().getColor(R.color.colorGreen), ((ColorDrawable) status.getBackground()).getColor());
        TestSupport.screenshot(activity.get(), "home-readings");
        TabLayout tabs = home.findViewById(R.id.hrsTabLayout);
        assertEquals(5, tabs.getTabCount());
        tabs.getTabAt(4).select();
        assertEquals("24HRS", tabs.getTabAt(4).getText());
        // The fifth tab, "24HRS", sets the x axis minimum to 24 hours before now; the 300000 ms
        // tolerance covers the time the test takes.
        assertEquals(System.currentTimeMillis() - 24 * 3600000L, chart.getXAxis().mAxisMinimum, 300000f);
    }

    @Test
    public void aFingerPrickCalibrationShiftsTheLaterReadings() {
        reader.reading(120, 0);
        connect();
        View home = home();
        // The current reading is 120 and the finger prick entered is 100.
        home.findViewById(R.id.singleCalibration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtCalibration)).setText("100");
        dialog.findViewById(R.id.doneCalibration).performClick();
        TestSupport.idle();
        GlucoseDatabase db = new GlucoseDatabase(activity.get());
        assertEquals(100f, db.getFingerPricks().get(0).getGain(), 0f);
        assertEquals(100f, db.getCalibrations().get(0).getLevel(), 0f);
        // The stored offset is 100 - 120 = -20.
        assertEquals(-20, LinkBluConPreferences.getCalibrationValue(activity.get()));
        assertEquals("Your calibration has been saved.", TestSupport.latestDialogMessage());

        next(130);
        assertEquals(130f, db.getLatestReading().getGlucose(), 0f);
        // A new raw 130 keeps glucose 130 and gets rate 130 + (-20) = 110, which is what Home
        // shows.
        assertEquals(110f, db.getLatestReading().getRate(), 0f);
        home = activity.get().getSupportFragmentManager().findFragmentByTag("0").getView();
        assertEquals("110", text(home, R.id.textViewGlucoseMain));
    }

    @Test
    public void libre2ActivationTimeGivesTheCountdownOnHome() {
        reader.type = Reader.LIBRE_2;
        reader.reading(120, 0);
        connect();
        View home = home();
        // With no activation time set, a Libre 2 reader's status asks the user to tap.
        assertEquals("TAP HERE", text(home, R.id.textViewBluConStatus));
        // The sensor was started yesterday at this time.
        home.findViewById(R.id.textViewBluConStatus).performClick();
        Dialog activation = ShadowDialog.getLatestDialog();
        activation.findViewById(R.id.textDate).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) date.findViewById(R.id.dialogDatePicker)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.findViewById(R.id.doneDialogPicker).performClick();
        activation.findViewById(R.id.done).performClick();
        // A sensor started a day ago counts down from 13 days.
        assertTrue(text(home, R.id.textViewBluConStatus).startsWith("Ends In : 13 Days"));
    }

    /** Threads now running code of HomeFragment's inner classes. */
    private static List<Thread> homeThreads() {
        // Any thread with a frame in a HomeFragment inner class counts; a thread with several such
        // frames is added more than once, which changes neither the joins nor the empty check.
        List<Thread> found = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith(HomeFragment.class.getName() + "$")) found.add(t.getKey());
            }
        }
        return found;
    }

    @Test
    public void theLibre2StatusThreadEndsWithHome() throws Exception {
        reader.type = Reader.LIBRE_2;
        connect();
        home();
        // The activity is destroyed here and nulled so tearDown does not destroy it again.
        activity.pause().stop().destroy();
        activity = null;
        // Each thread gets up to 2 s to finish before the check that none remain.
        for (Thread t : homeThreads()) t.join(2000);
        assertTrue(homeThreads().isEmpty());
    }

    /** The value Home shows after each stored reading (mg/dL), as the service announces them. */
    private String shown(View home, int... mgdl) {
        GlucoseDatabase db = new GlucoseDatabase(activity.get());
        List<String> out = new ArrayList<>();
        for (int value : mgdl) {
            // Each new reading is one second later than the last (the third insert gets now + 2000
            // ms), so it is always the latest.
            long t = System.currentTimeMillis() + 1000 * db.getReadingCount();
            db.insertReading(new Record(value, value, t, 0, 0, "mg/dL", "false", "P", "", "", 0, 0), activity.get(), false);
            // The broadcast the service sends on a new reading, so Home refreshes with no service
            // running.
            LocalBroadcastManager.getInstance(activity.get()).sendBroadcast(new Intent(BluConService.ACTION_READING_AVAILABLE));
            TestSupport.idle();
            out.add(text(home, R.id.textViewGlucoseMain));
        }
        return out.toString();
    }

    @Test
    public void homeShowsHiAndLoAtTheLimitsInEitherUnit() {
        View home = home();
        // 40 and below shows LO, 400 and above HI; 41 and 399 show as numbers.
        assertEquals("[LO, 41, 399, HI]", shown(home, 40, 41, 399, 400));
        LinkBluConPreferences.setGlucoseUnit(activity.get(), "mmol/L");
        // The same mg/dL limits hold in mmol/L: 41 shows 2.3, 180 shows 10.0, 399 shows 22.1,
        // while 40 and 400 still show LO and HI.
        assertEquals("[LO, 2.3, 10.0, 22.1, HI]", shown(home, 40, 41, 180, 399, 400));
        assertEquals("mmol/L", text(home, R.id.textViewGlucoseMeasureMain));
    }
}
