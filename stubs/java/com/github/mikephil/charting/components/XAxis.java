// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.components.XAxis), written from the app's
// calls, with the app's own addition setLabelContinuousEnable.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    /** -1: not set, the chart works the step out from the label widths and mSpaceBetweenLabels */
    private int mLabelsToSkip = -1;
    private int mSpaceBetweenLabels = 4;
    private boolean mLabelContinuous = false;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /** Draws one label, then leaves out this many. */
    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count;
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }

    /** Free space kept between two labels, in characters, when no skip count is set. */
    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }

    /**
     * true: labelled indices are counted from index 0, so each label stays with its point while the view
     * moves; false: they are counted from the first visible index.
     */
    public void setLabelContinuousEnable(boolean enabled) {
        mLabelContinuous = enabled;
    }

    public boolean isLabelContinuousEnabled() {
        return mLabelContinuous;
    }
}
