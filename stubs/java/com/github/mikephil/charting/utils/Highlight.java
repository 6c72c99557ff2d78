// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.utils.Highlight), written from the app's
// calls: which x index of which data set is highlighted.
package com.github.mikephil.charting.utils;

public class Highlight {

    private int mXIndex;
    private int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
