/*
 * Turns chart values into labels for MPAndroidChart by dropping the fraction and appending the
 * suffix given at construction.
 */
package com.ralrobex.linkblucon.helper;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Value formatter that shows a float value as an integer followed by a suffix.
 */

public class SuffixValueFormatter implements IValueFormatter {

    private String suffix = "";

    public SuffixValueFormatter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getFormattedValue(float val, Entry entry, int i, ViewPortHandler viewPortHandler) {
        // The int cast truncates toward zero, so 5.9 shows as "5" plus the suffix.
        return (int)val + suffix;
    }
}
