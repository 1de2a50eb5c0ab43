// Stand-in for MPAndroidChart's IBarDataSet (MPAndroidChart is not served): the type BarData holds; BarDataSet implements it.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
