// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.components.Legend), written from the app's
// calls: when enabled the chart draws one colour box and label per data set under the plot.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
