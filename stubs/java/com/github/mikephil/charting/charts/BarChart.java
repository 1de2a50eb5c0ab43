// Stand-in for MPAndroidChart 3.0.x's BarChart (MPAndroidChart is not served): draws each bar entry as a bar from zero
// to its value, the data's bar width wide, colored by entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;
    private boolean mFitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a gray bar behind each bar, over the whole value range. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Values are drawn past the end of their bar; else inside it, at the end. */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /** Widens the x range by half a bar on each side, so the first and last bars are whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    @Override
    protected float xSpace() {
        return mFitBars ? mData.getBarWidth() / 2f : 0f;
    }

    @Override
    protected boolean includesZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint bar = new Paint();
        Paint shadow = new Paint();
        shadow.setColor(Color.rgb(215, 215, 215));
        float half = mData.getBarWidth() / 2f;
        for (IBarDataSet dataSet : mData.getDataSets()) {
            BarDataSet set = (BarDataSet) dataSet;
            YAxis axis = axisOf(set);
            List<BarEntry> values = set.getValues();
            for (int j = 0; j < values.size(); j++) {
                BarEntry e = values.get(j);
                if (mDrawBarShadow) {
                    canvas.drawRect(rect(e.getX() - half, axis.mAxisMinimum, e.getX() + half, axis.mAxisMaximum, axis), shadow);
                }
                bar.setColor(set.getColor(j));
                canvas.drawRect(rect(e.getX() - half, 0f, e.getX() + half, e.getY(), axis), bar);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        float gap = dp(4);
        List<IBarDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            BarDataSet set = (BarDataSet) sets.get(i);
            if (!set.isDrawValuesEnabled() || set.getValues().size() >= mMaxVisibleCount) continue;
            Paint paint = textPaint(set.getValueTextSize(), set.getValueTextColor());
            for (BarEntry e : set.getValues()) {
                RectF r = rect(e.getX() - half, 0f, e.getX() + half, e.getY(), axisOf(set));
                String text = valueText(set, e, i);
                if (isHorizontal()) {
                    float width = paint.measureText(text);
                    float x = mDrawValueAboveBar ? r.right + gap : r.right - gap - width;
                    canvas.drawText(text, x, r.centerY() + textHeight(paint) / 2 - paint.descent(), paint);
                } else {
                    paint.setTextAlign(Paint.Align.CENTER);
                    float y = mDrawValueAboveBar ? r.top - gap - paint.descent() : r.top + gap - paint.ascent();
                    canvas.drawText(text, r.centerX(), y, paint);
                }
            }
        }
    }

    /** The pixel rectangle between two corners given in x units and values of the axis. */
    private RectF rect(float x1, float y1, float x2, float y2, YAxis axis) {
        float[] a = toPixels(x1, y1, axis);
        float[] b = toPixels(x2, y2, axis);
        return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }
}
