// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.data.Entry), written from the app's calls:
// one value at one x index, with optional caller data.
package com.github.mikephil.charting.data;

public class Entry {

    private float mVal;
    private int mXIndex;
    private Object mData;

    public Entry(float val, int xIndex) {
        this(val, xIndex, null);
    }

    public Entry(float val, int xIndex, Object data) {
        mVal = val;
        mXIndex = xIndex;
        mData = data;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public Object getData() {
        return mData;
    }
}
