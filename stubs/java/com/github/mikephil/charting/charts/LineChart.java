// Stand-in for MPAndroidChart 3.0.x's LineChart (MPAndroidChart is not served): draws each line data set as straight
// segments between its entries, with circles at the entries when enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (ILineDataSet dataSet : mData.getDataSets()) {
            LineDataSet set = (LineDataSet) dataSet;
            YAxis axis = axisOf(set);
            List<Entry> values = set.getValues();
            line.setStrokeWidth(dp(set.getLineWidth()));
            for (int i = 1; i < values.size(); i++) {
                float[] a = toPixels(values.get(i - 1).getX(), values.get(i - 1).getY(), axis);
                float[] b = toPixels(values.get(i).getX(), values.get(i).getY(), axis);
                line.setColor(set.getColor(i - 1));
                canvas.drawLine(a[0], a[1], b[0], b[1], line);
            }
            if (!set.isDrawCirclesEnabled()) continue;
            for (int i = 0; i < values.size(); i++) {
                float[] p = toPixels(values.get(i).getX(), values.get(i).getY(), axis);
                circle.setColor(set.getCircleColor(i));
                canvas.drawCircle(p[0], p[1], dp(set.getCircleRadius()), circle);
                if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    circle.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(p[0], p[1], dp(set.getCircleHoleRadius()), circle);
                }
            }
        }
    }

    /** Each value is drawn centered above its entry's point. */
    @Override
    protected void drawValues(Canvas canvas) {
        List<ILineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            LineDataSet set = (LineDataSet) sets.get(i);
            // MPAndroidChart instead compares the entry count of all data sets together with this
            // limit times the zoom, and then shows or hides the values of every set at once.
            if (!set.isDrawValuesEnabled() || set.getValues().size() >= mMaxVisibleCount) continue;
            Paint paint = textPaint(set.getValueTextSize(), set.getValueTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getValues()) {
                float[] p = toPixels(e.getX(), e.getY(), axisOf(set));
                // MPAndroidChart lifts the text by 1.75 circle radii instead, or by half that when
                // circles are off.
                float above = (set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0) + dp(2);
                canvas.drawText(valueText(set, e, i), p[0], p[1] - above - paint.descent(), paint);
            }
        }
    }
}
