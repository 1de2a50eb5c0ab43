/*
 * Converts and formats glucose values, reading the glucose_unit preference on every call so a unit
 * change takes effect at once. Values are stored in mg/dL. toDisplayValue and formatForDisplay go
 * from storage to the screen, toStoredValue goes back, and formatValue only formats. The minValues
 * and maxValues label arrays feed the mmol/L target pickers, and minIndexFor and maxIndexFor map a
 * value to its picker index.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;

import java.util.Locale;

/**
 * Converts between the stored unit (mg/dL; readings and the glucose_min/max preferences are stored
 * in mg/dL) and the unit the user chose (preference glucose_unit), and formats values.
 * Methods that take (float, Context) expect a stored mg/dL value; methods that take
 * (Context, float) expect a value already in the user's unit.
 */
public class GlucoseUnits {
    // getGlucoseUnit returns these very objects, and callers compare them with ==.
    public static final String MG_DL = "mg/dL";
    public static final String MMOL_L = "mmol/L";

    // mmol/L = mg/dL * 0.0554994394556615 and mg/dL = mmol/L * 18.0182, as in HomeFragment.
    private static final double MGDL_TO_MMOL = 0.0554994394556615;
    private static final float MMOL_TO_MGDL = 18.0182f;

    // The mmol/L target pickers: 2.8 to 6.1 (34 entries, the mg/dL minimum range 50-110) and
    // 6.2 to 15.0 (89 entries, the mg/dL maximum range 111-270), in steps of 0.1.
    private static final int MIN_FIRST = 28;
    private static final int MAX_FIRST = 62;
    /**
     * Built once when the class loads; 61 - 28 + 1 = 34 labels, from "2.8" to "6.1".
     */
    public static final String[] minValues = tenthsLabels(MIN_FIRST, 61);
    public static final String[] maxValues = tenthsLabels(MAX_FIRST, 150);

    private static String[] tenthsLabels(int first, int last) {
        String[] labels = new String[last - first + 1];
        for (int i = 0; i < labels.length; i++) {
            // Tenths become text without floating point: 62 gives 6 and 2, so "6.2".
            labels[i] = (first + i) / 10 + "." + (first + i) % 10;
        }
        return labels;
    }

    public static boolean isMmol(Context context) {
        return MMOL_L.equals(LinkBluConPreferences.getGlucoseUnit(context));
    }

    /**
     * Stored mg/dL to the user's unit. mmol/L is rounded to one decimal, so 70 gives 3.9.
     */
    public static float toDisplayValue(float stored, Context context) {
        if (isMmol(context)) {
            // 180 mg/dL times 0.0555 is 9.99; times 10 that is 99.9, which rounds to 100 and gives
            // 10.0 after dividing by 10.
            return Math.round(stored * MGDL_TO_MMOL * 10) / 10f;
        }
        return stored;
    }

    /**
     * A value in the user's unit to stored mg/dL.
     */
    public static float toStoredValue(Context context, float value) {
        if (isMmol(context)) {
            // No rounding here: 10.0 mmol/L becomes 180.182 mg/dL, so a value taken there and back
            // need not come out the same.
            return value * MMOL_TO_MGDL;
        }
        return value;
    }

    /**
     * A value already in the user's unit as text: mmol/L with one decimal, mg/dL as a whole number.
     */
    public static String formatValue(Context context, float value) {
        if (isMmol(context)) {
            return String.format(Locale.US, "%.1f", value);
        }
        // Math.round takes halves up, so 99.5 shows as "100".
        return String.valueOf(Math.round(value));
    }

    /**
     * A stored mg/dL value converted to the user's unit and formatted.
     */
    public static String formatForDisplay(float stored, Context context) {
        return formatValue(context, toDisplayValue(stored, context));
    }

    /**
     * Nearest index of an mmol/L value in minValues, e.g. 3.9 gives 11.
     */
    public static int minIndexFor(float mmol) {
        // Out-of-range values clamp to the ends: 2.0 gives -8 and so 0, and 7.0 gives 70 - 28 = 42
        // and so 33.
        return Math.max(0, Math.min(minValues.length - 1, Math.round(mmol * 10) - MIN_FIRST));
    }

    public static int maxIndexFor(float mmol) {
        // Works like minIndexFor on maxValues: 10.0 gives 100 - 62 = 38, the entry "10.0".
        return Math.max(0, Math.min(maxValues.length - 1, Math.round(mmol * 10) - MAX_FIRST));
    }
}
