// Stand-in for MPAndroidChart 3.0.x's YAxis (MPAndroidChart is not served): a value axis, left or right of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    /**
     * Room left above and below the data when the axis has no maximum or minimum of its own: 10% of the range (none
     * below a range that starts at zero).
     */
    private static final float SPACE_PERCENT = 10f;

    /** The labels are always drawn outside the chart's data area here. */
    public void setPosition(YAxisLabelPosition position) {
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float space = Math.abs(dataMax - dataMin) / 100f * SPACE_PERCENT;
        // MPAndroidChart leaves this space below a zero minimum too.
        float spaceBelow = dataMin == 0f ? 0f : space;
        super.calculate(isAxisMinCustom() ? dataMin : dataMin - spaceBelow, isAxisMaxCustom() ? dataMax : dataMax + space);
    }
}
