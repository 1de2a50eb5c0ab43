// Stand-in for MPAndroidChart's ILineDataSet (MPAndroidChart is not served): the type LineData holds; LineDataSet implements it.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
