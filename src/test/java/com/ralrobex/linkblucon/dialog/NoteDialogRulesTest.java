/*
 * Checks the input limits of the note dialogs. Each test builds a dialog on a bare Activity and
 * fetches it as the latest shown dialog. It then types values into the dialog's field and reads
 * whether Done became enabled. Where the unit matters, the preference is stored before the second
 * dialog is constructed, so each dialog is built under the unit it is meant to use.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The limits the note dialogs put on what the user types: Done is enabled only for an accepted value. */
@RunWith(AppTestRunner.class)
public class NoteDialogRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets the text and reads Done at once, with no idling in between, so it relies on the dialog
     * re-checking the value synchronously as the text changes.
     */
    private static boolean accepts(Dialog dialog, int field, int done, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        return dialog.findViewById(done).isEnabled();
    }

    @Test
    public void carbohydratesAtMost200GramsOr20Servings() {
        // The dialog object is not kept: its constructor shows it, and getLatestDialog finds it as
        // the most recently shown one.
        new FoodDialog(activity, false, new SensorState());
        Dialog grams = ShadowDialog.getLatestDialog();
        // Before any input Done is off. After that, 200 g is the highest accepted amount, 200.1 is
        // refused and shows the error line, and clearing the field turns Done off again.
        assertFalse(grams.findViewById(R.id.doneFoodDialog).isEnabled());
        assertTrue(accepts(grams, R.id.noteServingsValue, R.id.doneFoodDialog, "200"));
        assertFalse(accepts(grams, R.id.noteServingsValue, R.id.doneFoodDialog, "200.1"));
        assertEquals(View.VISIBLE, grams.findViewById(R.id.noteServingsValueError).getVisibility());
        assertFalse(accepts(grams, R.id.noteServingsValue, R.id.doneFoodDialog, ""));

        // In servings, 20 passes, 20.5 is over the limit and a bare dot is not a number at all.
        LinkBluConPreferences.setCarbohydrateUnit(activity, "servings");
        new FoodDialog(activity, false, new SensorState());
        Dialog servings = ShadowDialog.getLatestDialog();
        assertTrue(accepts(servings, R.id.noteServingsValue, R.id.doneFoodDialog, "20"));
        assertFalse(accepts(servings, R.id.noteServingsValue, R.id.doneFoodDialog, "20.5"));
        assertFalse(accepts(servings, R.id.noteServingsValue, R.id.doneFoodDialog, "."));
    }

    @Test
    public void insulinOneToHundredUnits() {
        new InsulinDialog(activity, 'R', false, new SensorState());
        // Insulin is picked rather than typed, so its limits are the picker's own bounds, 1 to 100
        // inclusive.
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.rapidAndLongPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(100, picker.getMaxValue());
    }

    @Test
    public void bloodGlucose50To400MgDlOr2point8To23Mmol() {
        new BloodGlucoseDialog(activity, false, new SensorState());
        Dialog mg = ShadowDialog.getLatestDialog();
        // In mg/dL both ends are inclusive: 49.9 and 401 fail, 50 and 400 pass, and an empty field
        // fails.
        assertFalse(accepts(mg, R.id.noteBloodValue, R.id.doneBlood, "49.9"));
        assertEquals(View.VISIBLE, mg.findViewById(R.id.noteBloodValueError).getVisibility());
        assertTrue(accepts(mg, R.id.noteBloodValue, R.id.doneBlood, "50"));
        assertTrue(accepts(mg, R.id.noteBloodValue, R.id.doneBlood, "400"));
        assertFalse(accepts(mg, R.id.noteBloodValue, R.id.doneBlood, "401"));
        assertFalse(accepts(mg, R.id.noteBloodValue, R.id.doneBlood, ""));

        LinkBluConPreferences.setGlucoseUnit(activity, "mmol/L");
        new BloodGlucoseDialog(activity, false, new SensorState());
        Dialog mmol = ShadowDialog.getLatestDialog();
        // A dialog built after the switch to mmol/L takes 2.8 to 23 inclusive; the one-decimal
        // steps just outside that range fail.
        assertFalse(accepts(mmol, R.id.noteBloodValue, R.id.doneBlood, "2.7"));
        assertTrue(accepts(mmol, R.id.noteBloodValue, R.id.doneBlood, "2.8"));
        assertTrue(accepts(mmol, R.id.noteBloodValue, R.id.doneBlood, "23"));
        assertFalse(accepts(mmol, R.id.noteBloodValue, R.id.doneBlood, "23.1"));
    }

    @Test
    public void emptyCommentOrMedicineIsNotSaved() {
        // Free-text notes have no range: Done is off while the text is empty and on for any
        // non-empty text.
        new CommentDialog(activity, false, new SensorState());
        Dialog comment = ShadowDialog.getLatestDialog();
        assertFalse(comment.findViewById(R.id.doneComment).isEnabled());
        assertTrue(accepts(comment, R.id.txtComment, R.id.doneComment, "ok"));
        assertFalse(accepts(comment, R.id.txtComment, R.id.doneComment, ""));

        new MedicineDialog(activity, false, new SensorState());
        Dialog medicine = ShadowDialog.getLatestDialog();
        assertFalse(medicine.findViewById(R.id.doneMedicine).isEnabled());
        assertTrue(accepts(medicine, R.id.txtMedicine, R.id.doneMedicine, "ok"));
        assertFalse(accepts(medicine, R.id.txtMedicine, R.id.doneMedicine, ""));
    }
}
