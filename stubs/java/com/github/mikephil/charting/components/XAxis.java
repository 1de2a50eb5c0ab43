// Stand-in for MPAndroidChart 3.0.x's XAxis (MPAndroidChart is not served): the x axis, with its labels under the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    private boolean mAvoidFirstLastClipping;

    /** The labels are always drawn under the chart here. */
    public void setPosition(XAxisPosition position) {
    }

    /** Keeps the first and last label inside the chart instead of centering them on their positions. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
