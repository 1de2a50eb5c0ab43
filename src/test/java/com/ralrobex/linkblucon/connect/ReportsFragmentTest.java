/*
 * Checks each Reports tab over the eight readings TestSupport.twoDaysOfReadings stores. setUp
 * starts a backend, uses app external storage, signs in and stores the readings, and each test
 * opens one tab by index through TestSupport.openReportsTab. entries turns a chart data set into
 * an "x:y" string so whole graphs compare in one assertion, and exportPdf taps Export PDF, checks
 * the file at its FilePaths path and the share intent, and returns page 1 text.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Reports tabs over TestSupport.twoDaysOfReadings, target range 70-120 mg/dL (the default). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsFragmentTest {

    private BackendServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        TestSupport.useAppExternalStorage();
        TestSupport.signIn(server, ctx);
        TestSupport.twoDaysOfReadings(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "x:y" of each entry of data set i; a timestamp x shows as its time of day to 5 minutes (x is a float). */
    private static String entries(View tab, int i) {
        StringBuilder text = new StringBuilder();
        for (Entry e : dataSet(tab, i).getValues()) {
            // An x above 100 is a timestamp in ms, rounded to the nearest 5 minutes (300000 ms) to
            // absorb float rounding; smaller x are bar indexes printed as integers, as in
            // "4:13.0".
            text.append(e.getX() > 100 ? AppUtils.formatTime(Math.round(e.getX() / 300000.0) * 300000) : String.valueOf((int) e.getX()))
                    .append(':').append(e.getY()).append(' ');
        }
        return text.toString().trim();
    }

    private static DataSet<?> dataSet(View tab, int i) {
        return (DataSet<?>) ((Chart<?>) tab.findViewById(R.id.graphLayout)).getData().getDataSets().get(i);
    }

    /** Taps Export PDF; checks the PDF is written at path and shared; returns the text of the shared PDF. */
    private String exportPdf(View tab, String path) throws Exception {
        tab.findViewById(R.id.exportPdf).performClick();
        // The PDF must be written, and not empty, before it is shared.
        assertTrue(new File(path).length() > 0);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Read as the receiving app would; the stream is left open (closing it needs java.io opened to Robolectric).
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        // Only page 1 is extracted; tests check its title and summary text.
        return PdfTextExtractor.getTextFromPage(new PdfReader(bytes.toByteArray()), 1);
    }

    @Test
    public void dailyGraphOfAChosenDay() throws Exception {
        View tab = TestSupport.openReportsTab(0, "report-daily-graph");
        // The date row opens the date picker dialog.
        tab.findViewById(R.id.dateLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(TestSupport.daysAgo(1, 0, 0));
        ((DatePicker) picker.findViewById(R.id.dialogDatePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.doneDialogPicker).performClick();

        // Yesterday's four readings in time order.
        assertEquals("01:30:200.0 07:30:300.0 13:00:120.0 19:05:60.0", entries(tab, 0));
        LineDataSet set = (LineDataSet) ((Chart<?>) tab.findViewById(R.id.graphLayout)).getData().getDataSets().get(0);
        int orange = ctx.getResources().getColor(R.color.lightOrangeBar);
        // 200 and 300 above the range draw orange, 120 inside it blue, 60 below it red.
        int[] colors = {orange, orange, ctx.getResources().getColor(R.color.colorBlue), ctx.getResources().getColor(R.color.colorRed)};
        for (int i = 0; i < 4; i++) assertEquals(colors[i], set.getCircleColor(i));
        String pdf = exportPdf(tab, FilePaths.dailyGraphPath);
        // The PDF starts with its title and the chosen day's date int.
        assertTrue(pdf, pdf.startsWith("Daily Graph\n" + AppUtils.toDateInt(day.getTimeInMillis())));
    }

    @Test
    public void dailyPatternByTimeOfDay() throws Exception {
        View tab = TestSupport.openReportsTab(1, "report-daily-pattern");
        // Slots of the Time column (HHmm) from 0 in steps of 15: both 13:00 readings share one, 19:00 and 19:05 do not.
        assertEquals("01:00:50.0 01:30:200.0 07:00:65.0 07:30:300.0 13:00:110.0 19:00:150.0 19:05:60.0", entries(tab, 0));
        assertEquals("01:00:50.0 01:30:200.0 07:00:65.0 07:30:300.0 13:00:120.0 19:00:150.0 19:05:60.0", entries(tab, 1));
        assertEquals("01:00:50.0 01:30:200.0 07:00:65.0 07:30:300.0 13:00:100.0 19:00:150.0 19:05:60.0", entries(tab, 2));
        // Each line runs left to right through one day, whichever day a slot's reading came from.
        for (int i = 0; i < 3; i++) {
            float x = 0;
            for (Entry e : dataSet(tab, i).getValues()) {
                assertTrue(e.getX() > x);
                // Every point carries today's date, whichever day its reading came from.
                assertEquals(AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.toDateInt((long) e.getX()));
                x = e.getX();
            }
        }
        String pdf = exportPdf(tab, FilePaths.dailyPatternPath);
        assertTrue(pdf, pdf.startsWith("Daily Pattern\n") && pdf.contains("Last 7 days"));
    }

    @Test
    public void estimatedA1cOfSevenDays() throws Exception {
        View tab = TestSupport.openReportsTab(2, "report-estimated-a1c");
        // mean 130.625 mg/dL: (130.625 + 46.7) / 28.7 = 6.18
        assertEquals("6.18", ((TextView) tab.findViewById(R.id.txtReading)).getText().toString());
        // The unit label shows the mean was taken in mg/dL.
        assertEquals("(mg/dL)", ((TextView) tab.findViewById(R.id.txtReadingUnit)).getText().toString());
    }

    @Test
    public void timeInTarget() throws Exception {
        View tab = TestSupport.openReportsTab(3, "report-time-in-target");
        // >257: 300; 120-257: 150, 200; 70-120: 100, 120; 58-70: 60, 65; <58: 50 (of 8 readings)
        assertEquals("4:13.0 3:25.0 2:25.0 1:25.0 0:13.0", entries(tab, 0));
        String pdf = exportPdf(tab, FilePaths.timeInTargetPath);
        assertTrue(pdf, pdf.startsWith("Time in Target\n") && pdf.contains("Last 7 days"));
    }

    @Test
    public void lowGlucoseEvents() throws Exception {
        View tab = TestSupport.openReportsTab(4, "report-low-events");
        // Below 70: 50 at 01:00, 65 at 07:00, 60 at 19:05; bars 1 to 9 are the 3-hour slots from 00:00.
        assertEquals("1:1.0 2:0.0 3:1.0 4:0.0 5:0.0 6:0.0 7:1.0 8:0.0 9:0.0", entries(tab, 0));
        // The total counts the three readings below 70.
        assertEquals("Total events: 3", ((TextView) tab.findViewById(R.id.txtEventRange)).getText().toString());
        String pdf = exportPdf(tab, FilePaths.lowGlucoseEventPath);
        assertTrue(pdf, pdf.startsWith("Low Glucose Events\n") && pdf.contains("Total events: 3"));
    }
}
