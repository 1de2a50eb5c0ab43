// Stand-in for MPAndroidChart 3.0.x's Description (MPAndroidChart is not served): the chart's description, which the
// app only switches off; it has no text here, so nothing is drawn for it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
