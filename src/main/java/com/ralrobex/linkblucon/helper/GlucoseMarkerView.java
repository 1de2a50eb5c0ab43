/*
 * Chart marker that, when a point is highlighted, shows its y value with the glucose unit read
 * from preferences and its x value formatted as a date, and draws itself above the point.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class GlucoseMarkerView extends MarkerView {
    private TextView readingText;
    private TextView dateTimeText;

    private MPPointF offset;

    private String unitLabel;

    public GlucoseMarkerView (Context context, int layoutResource) {
        super(context, layoutResource);

        readingText = findViewById(R.id.tvGraphMarkerReading);
        dateTimeText = findViewById(R.id.tvGraphMarkerDateTime);

        unitLabel = LinkBluConPreferences.getGlucoseUnit(context);
    }

    @Override
    public MPPointF getOffset() {
        if (offset == null) {
            // Cached after the first call; it moves the marker left by half its width and up by
            // its full height, e.g. a 200x80 view gets (-100, -80), centring it just above the
            // touched point.
            offset = new MPPointF(-(getWidth() / 2), -getHeight());
        }
        return offset;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The integer branch truncates, so 142.7 shows as "142 <unit>", while the other branch
        // keeps two decimals, e.g. "7.93 <unit>".
        if(unitLabel == GlucoseUnits.MG_DL)
            readingText.setText(String.format("%d %s", (int) e.getY(), unitLabel));
        else
            readingText.setText(String.format("%.2f %s", e.getY(), unitLabel));

        // The entry's float x is cast to long before formatting, so any fraction is dropped.
        dateTimeText.setText(AppUtils.formatSmartDate((long) e.getX()));
        super.refreshContent(e, highlight);
    }
}
