// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.components.LimitLine), written from the app's
// calls: a horizontal line at one y value with an optional label.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A horizontal line at one y value; setLineWidth stores the width as given, whereas the library
 * bounds it between 0.2 and 12.
 */
public class LimitLine extends ComponentBase {

    public enum LimitLabelPosition {
        POS_LEFT, POS_RIGHT
    }

    private float mLimit;
    private String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = Color.RED;
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.POS_RIGHT;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    /** in dp */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLabelPosition(LimitLabelPosition pos) {
        mLabelPosition = pos;
    }

    public LimitLabelPosition getLabelPosition() {
        return mLabelPosition;
    }
}
