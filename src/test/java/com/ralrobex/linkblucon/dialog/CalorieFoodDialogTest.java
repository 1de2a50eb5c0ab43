/*
 * Walks the food search reached from a new note: text search, brand and category lists, a chosen
 * quantity, and the note it saves, both on screen and as sent to the local BackendServer. setUp
 * signs in, builds MainActivity and presses the add-note button. openFoodSearch then steps through
 * the note form, a picker and the meal dialog to reach the search dialog. Results arrive
 * asynchronously, so rows waits for the list to take a new adapter before it reads any row.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.adapter.CalorieFoodAdapter;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(AppTestRunner.class)
public class CalorieFoodDialogTest {

    private BackendServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        TestSupport.signIn(server, RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        activity.findViewById(R.id.buttonAddNote).performClick();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Dialog openFoodSearch() {
        activity.findViewById(R.id.fragmentAddNoteButton).performClick();
        TestSupport.idle();
        activity.findViewById(R.id.viewNoteFood).performClick();
        // Confirms the picker that the food field opens, which leads to the meal dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneDialogPicker).performClick();
        Dialog meal = ShadowDialog.getLatestDialog();
        ((Spinner) meal.findViewById(R.id.noteSpinnerFoodSelection)).setSelection(4);
        // Position 4 is selected and the looper idled before the search button is clicked, so the
        // selection has taken effect by then.
        TestSupport.idle();
        meal.findViewById(R.id.addFoodWithCalorieking).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchesByTextBrandAndCategoryAndAddsTheFoodAsANote() throws Exception {
        Dialog search = openFoodSearch();
        ListView list = search.findViewById(R.id.listCaloriekingFood);
        ((EditText) search.findViewById(R.id.edtFoodSearch)).setText("burger");
        search.findViewById(R.id.search).performClick();
        // Passing null as the earlier adapter waits for the first adapter the text search sets.
        assertEquals(Arrays.asList("Cheeseburger", "Veggie burger", "Chicken burger"), rows(list, null, R.id.foodName));

        search.findViewById(R.id.foodBrands).performClick();
        assertEquals(Arrays.asList("Burger Barn", "Grill House", "Sunny Farm", "Fizz Co", "Mill Bakery", "Field Grain", "Dairy Vale"),
                rows(list, list.getAdapter(), R.id.brandName));
        // Clicking the second brand, Grill House, narrows the list to its foods.
        list.getAdapter().getView(1, null, list).findViewById(R.id.brandName).performClick();
        assertEquals(Arrays.asList("Chicken burger", "Pepperoni pizza"), rows(list, list.getAdapter(), R.id.foodName));

        search.findViewById(R.id.foodCategories).performClick();
        assertEquals(Arrays.asList("Burgers", "Fruit", "Drinks", "Bread", "Pasta & Rice", "Dairy", "Pizza", "Cereal"),
                rows(list, list.getAdapter(), R.id.brandName));
        // The fifth category, Pasta & Rice, lists its two foods.
        list.getAdapter().getView(4, null, list).findViewById(R.id.brandName).performClick();
        assertEquals(Arrays.asList("Pasta, cooked", "Brown rice, cooked"), rows(list, list.getAdapter(), R.id.foodName));

        // Adds the second food, Brown rice, cooked, and the picker below sets the quantity to 2.
        list.getAdapter().getView(1, null, list).findViewById(R.id.addQuantity).performClick();
        Dialog quantity = ShadowDialog.getLatestDialog();
        ((NumberPicker) quantity.findViewById(R.id.caloriekingPicker)).setValue(2);
        quantity.findViewById(R.id.doneCalorieking).performClick();
        TestSupport.idle();
        // 2 x 195 g; 2 x 905 kJ / 4.184 = 433 kcal
        ListView notes = activity.findViewById(R.id.listNote);
        View row = notes.getAdapter().getView(0, null, notes);
        assertEquals("390 grams Brown rice, cooked", ((TextView) row.findViewById(R.id.noteDetails)).getText().toString());
        // The list rounds the energy to 433, while the server below receives 432.6, that is 1810 /
        // 4.184 before rounding.
        assertEquals("433 calories", ((TextView) row.findViewById(R.id.calories)).getText().toString());
        row.performClick();
        assertFalse("a food from the search is not editable", ShadowDialog.getLatestDialog().findViewById(R.id.edit).isEnabled());
        SensorState note = new GlucoseDatabase(activity).getActiveNotes().get(0);
        assertEquals(7, note.getNoteType());
        assertEquals(3, note.getTrendCode());
        // The note is sent asynchronously, so the test waits until the server holds exactly one
        // note for the user.
        TestSupport.waitFor(() -> server.user("ann@example.com").notes.size() == 1);
        JSONObject sent = server.user("ann@example.com").notes.values().iterator().next();
        assertEquals("390 grams Brown rice, cooked", sent.getString("food_name"));
        assertEquals(432.6, sent.getDouble("food_calories"), 0.1);
    }

    @Test
    public void aFoodWithoutBrandServingsOrEnergyIsListed() throws Exception {
        JSONObject reply = new JSONObject("{\"metadata\":{\"total\":1},\"foods\":[{\"name\":\"Tap water\"}]}");
        // Feeds a hand-made reply that carries only a name straight into onJsonMessage under the
        // text-search key, so the missing brand, serving and energy fields must not keep the row
        // off the list.
        new CalorieFoodDialog(activity, true, new SensorState()).onJsonMessage(activity, reply, "getCalorieFood");
        // The static foodList field holds the list that the dialog filled.
        ListView list = CalorieFoodDialog.foodList;
        assertEquals(Arrays.asList("Tap water"), rows(list, null, R.id.foodName));
        ListAdapter searched = list.getAdapter();
        // The adapter handles the same reply as a brand search; rows waits until it replaces the
        // adapter the text search set.
        new CalorieFoodAdapter(activity, new ArrayList<>(), true, new SensorState(), "getFoodByFields").onJsonMessage(activity, reply, "getFoodByBrand");
        assertEquals(Arrays.asList("Tap water"), rows(list, searched, R.id.foodName));
    }

    /** Waits for the search list to take a new adapter and returns the text of one field of each row. */
    private static List<String> rows(ListView list, ListAdapter before, int field) throws Exception {
        // Polls until the adapter differs from before; with null, any adapter ends the wait. Each
        // row is built through getView, so rows not laid out on screen are read too.
        TestSupport.waitFor(() -> list.getAdapter() != before);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(field)).getText().toString());
        }
        return rows;
    }
}
