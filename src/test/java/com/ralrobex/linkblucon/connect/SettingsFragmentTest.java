/*
 * Drives the settings screen of a fully set-up MainActivity and checks that each choice reaches
 * the rest of the app. Before every test, setUp starts a local BackendServer, points the app at
 * it, builds the activity and opens the settings page through the drawer. The row helper then
 * clicks a settings row and returns the dialog it showed. Each change is checked where it surfaces
 * later: in the settings summaries, in the notification and alarm left by BluConService, on the
 * home page, in the food-note dialog and in the drawer's connect entry.
 */
package com.ralrobex.linkblucon.connect;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.dialog.FoodDialog;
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the drawer is used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(R.id.nav_settings);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Selects a drawer entry by its menu id, then idles the main looper so the page it opens is in
     * place before any view is looked up.
     */
    private void open(int navItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        TestSupport.idle();
    }

    /**
     * Relies on the click showing its dialog at once; if a row showed none, the result would be
     * whatever dialog was shown last.
     */
    private Dialog row(int rowId) {
        main.findViewById(rowId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void glucoseUnitRangeAndNotificationsTakeEffect() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The unit is switched before the range dialog is opened, so the range summary comes back
        // in mmol/L.
        row(R.id.settings_layout_row_units_measurements).findViewById(R.id.button_mmol).performClick();
        Dialog range = row(R.id.settings_layout_row_target_glucose_range);
        ((NumberPicker) range.findViewById(R.id.numPickMin)).setValue(28); // 5.6 mmol/L
        ((NumberPicker) range.findViewById(R.id.numPickMax)).setValue(39); // 10.1 mmol/L
        range.findViewById(R.id.targetDone).performClick();
        assertEquals("5.6 - 10.1", text(main.findViewById(R.id.textViewSettingsTargetGlucoseUnits)));
        // Turning on the reading alert before the service saves a reading is what the notification
        // and alarm checked below follow from.
        Dialog notifications = row(R.id.settings_layout_notification);
        ((CheckBox) notifications.findViewById(R.id.readingAlert_checkbox)).setChecked(true);
        notifications.findViewById(R.id.doneNotificationDialog).performClick();

        // The alerts: 95 mg/dL is in the default range 70-120 but below 5.6 mmol/L (101 mg/dL).
        BluConService service = Robolectric.buildService(BluConService.class).create().get();
        // The service is created and initialized directly, and saveGlucoseReading is called on it
        // without any reader connection.
        service.initialize();
        service.saveGlucoseReading(95f, 95f, System.currentTimeMillis(), "ACTIVE", 0);
        assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234));
        assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The 95 mg/dL reading saved above comes to 5.3 mmol/L at one decimal on the home page.
        open(R.id.nav_home);
        assertEquals("mmol/L", text(main.findViewById(R.id.textViewGlucoseMeasureMain)));
        assertEquals("5.3", text(main.findViewById(R.id.textViewGlucoseMain)));
    }

    @Test
    public void theCarbohydrateDialogSavesTheServingsItShows() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A stored servings size of 0 is the edge case: the dialog shows 1, and saving writes that
        // 1 back in place of the zero.
        LinkBluConPreferences.setCarbohydrateUnit(ctx, "servings");
        LinkBluConPreferences.setServings(ctx, 0f);
        Dialog carbs = row(R.id.settings_layout_row_carbohydrate_unit);
        assertEquals("1 servings = 1 grams", text(carbs.findViewById(R.id.carboCalculation)));
        carbs.findViewById(R.id.save).performClick();
        assertEquals(1f, LinkBluConPreferences.getServings(ctx), 0f);
        // Saved in grams, the servings stay as stored.
        LinkBluConPreferences.setCarbohydrateUnit(ctx, "grams");
        LinkBluConPreferences.setServings(ctx, 3.5f);
        // The dialog is opened again, now in grams, and saved without touching its controls.
        row(R.id.settings_layout_row_carbohydrate_unit).findViewById(R.id.save).performClick();
        assertEquals(3.5f, LinkBluConPreferences.getServings(ctx), 0f);
    }

    @Test
    public void carbohydrateInsulinAndScanningTakeEffect() throws Exception {
        Dialog carbs = row(R.id.settings_layout_row_carbohydrate_unit);
        ((RadioGroup) carbs.findViewById(R.id.radioGroup)).check(R.id.rbServings);
        ((SeekBar) carbs.findViewById(R.id.chSeek)).setProgress(7);
        // Saved with servings chosen and seek progress 7, which yields the 3.5 g serving the food
        // note below relies on.
        carbs.findViewById(R.id.save).performClick();
        assertEquals("servings", text(main.findViewById(R.id.textViewSettingsCarbohydrateUnits)));
        Dialog insulin = row(R.id.settings_layout_row_insulin_dose);
        ((SeekBar) insulin.findViewById(R.id.insulinSeek)).setProgress(5);
        insulin.findViewById(R.id.save).performClick();
        assertEquals("In steps of 0.5 units", text(main.findViewById(R.id.textViewSettingsInsulinDoseUnits)));
        Dialog scanning = row(R.id.settings_layout_scanning_option);
        ((RadioGroup) scanning.findViewById(R.id.scanningGroup)).check(R.id.rb_android_watch_scan);
        scanning.findViewById(R.id.scanDone).performClick();
        // Idles so that whatever the scanning choice posted to the main looper has run before the
        // food dialog and the drawer are used.
        TestSupport.idle();

        // A food note now counts servings of 3.5 g: 25 is over the 20-servings limit, 2 is 7 g.
        new FoodDialog(main, false, new SensorState());
        // Constructing the FoodDialog shows it, so the latest shown dialog is this one.
        Dialog food = ShadowDialog.getLatestDialog();
        assertEquals("servings", text(food.findViewById(R.id.noteTexViewUnit)));
        ((EditText) food.findViewById(R.id.noteServingsValue)).setText("25");
        assertEquals(View.VISIBLE, food.findViewById(R.id.noteServingsValueError).getVisibility());
        // Dismissed so it is not left on top when the connect entry is opened.
        food.dismiss();
        // With the watch scanning, the phone's connect entry only says so.
        open(R.id.nav_connect_blucon);
        assertEquals(main.getString(R.string.watchSelectedMsg), ShadowToast.getTextOfLatestToast());
        // No fragment tagged "1" is added, so the connect page itself does not open.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("1"));
    }
}
