// Stand-in for MPAndroidChart 3.0.x's IMarker (MPAndroidChart is not served): what a chart draws at the entry a tap picked.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {
    /** Shifts the marker from the entry's point, in pixels. */
    MPPointF getOffset();

    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the entry at pixel (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
