// Stand-in for MPAndroidChart 3.0.x's Chart (MPAndroidChart is not served): a View that keeps its data, x axis, legend,
// description and marker, and draws them in onDraw (no animation: the animate calls just redraw).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    /** The entry a tap picked, and where; null when none is picked. */
    protected Highlight mHighlight;
    protected Entry mHighlightedEntry;
    /** Value texts are drawn only for data sets with fewer entries than this. */
    protected int mMaxVisibleCount = 100;
    protected boolean mTouchEnabled = true;
    private final Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightedEntry = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Removes the data, so the no-data text shows. */
    public void clear() {
        setData(null);
    }

    /** The ranges are worked out at each draw, so this only redraws. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** When off, taps pick no entry. */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** No drag gestures here, so the friction of one does not matter. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    /** No drag gestures here; a tap picks the entry. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** No animation here: the chart is redrawn at once with all its data. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** No animation here: the chart is redrawn at once with all its data. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** The chart as it is now shown, on its background (white when it has none). */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            Paint paint = textPaint(12f, Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawChart(canvas);
    }

    /** Draws the chart; called only when there is data. */
    protected abstract void drawChart(Canvas canvas);

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** A paint for text of the given size in dp. */
    protected Paint textPaint(float sizeDp, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        return paint;
    }

    /** A value as text when no formatter is set: whole numbers without decimals, else up to two decimals. */
    protected static String format(float value) {
        return new DecimalFormat("0.##").format(value);
    }
}
