// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.data.BarEntry), written from the app's calls:
// the entry of one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex, Object data) {
        super(val, xIndex, data);
    }
}
