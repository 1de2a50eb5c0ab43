/*
 * Turns an axis value into a label by truncating it to a list index, e.g. 2.9 gives labels.get(2);
 * indexes outside the list give an empty string.
 */
package com.ralrobex.linkblucon.helper;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

public class LabelFormatter implements IAxisValueFormatter {

    private ArrayList<String> labels;

    public LabelFormatter(ArrayList<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int position = (int) value;
        return position >= 0 && position < labels.size() ? labels.get(position) : "";
    }
}
