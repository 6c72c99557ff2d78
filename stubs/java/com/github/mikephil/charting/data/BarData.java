// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.data.BarData), written from the app's calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
