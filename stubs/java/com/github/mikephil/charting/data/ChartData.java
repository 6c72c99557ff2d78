// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.data.ChartData), written from the app's calls:
// the x labels and the data sets of one chart. Both lists are kept as given, so what callers add to them later
// is part of the chart.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private List<String> mXVals;
    private List<T> mDataSets;
    private Typeface mValueTypeface;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getYValCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** The entry the highlight points at, or null. */
    public Entry getEntryForXIndex(int dataSetIndex, int xIndex) {
        if (dataSetIndex < 0 || dataSetIndex >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(dataSetIndex).getEntryForXIndex(xIndex);
    }

    public void setValueTypeface(Typeface tf) {
        mValueTypeface = tf;
    }

    public Typeface getValueTypeface() {
        return mValueTypeface;
    }
}
