// Stand-in for MPAndroidChart 3.0.x's LineDataSet (MPAndroidChart is not served): a line with optional circles at its entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private int[] mCircleColors = {Color.rgb(140, 234, 255)};
    private float mCircleRadius = 4f;
    private boolean mDrawCircleHole = true;
    private float mCircleHoleRadius = 2f;
    private int mCircleHoleColor = Color.WHITE;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    /** In dp. */
    public void setLineWidth(float width) {
        // Stores the width as given; MPAndroidChart caps it at 10 and converts it from dp to
        // pixels.
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setCircleColors(int... colors) {
        mCircleColors = colors;
    }

    /** The circle color of the entry at index; the colors repeat when there are fewer colors than entries. */
    public int getCircleColor(int index) {
        return mCircleColors[index % mCircleColors.length];
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        // Stored as given; MPAndroidChart ignores a radius under 1 and converts the rest to
        // pixels.
        mCircleRadius = radius;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    /** In dp. */
    public void setCircleHoleRadius(float radius) {
        mCircleHoleRadius = radius;
    }

    public float getCircleHoleRadius() {
        return mCircleHoleRadius;
    }

    public void setCircleColorHole(int color) {
        mCircleHoleColor = color;
    }

    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    /** This stand-in draws no filled area under the line, so the fill color is not used. */
    public void setFillColor(int color) {
    }
}
