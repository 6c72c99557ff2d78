// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.components.YAxis), written from the app's
// calls: value range (fixed or from the data), labels and limit lines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private AxisDependency mDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private Float mCustomMax;
    private Float mCustomMin;
    private boolean mStartAtZero = true;
    private int mLabelCount = 6;
    private ValueFormatter mValueFormatter;
    private boolean mDrawLimitLinesBehindData = false;
    private List<LimitLine> mLimitLines = new ArrayList<LimitLine>();
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 1f;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public void setPosition(YAxisLabelPosition pos) {
        mPosition = pos;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    /** Without a set minimum, the axis starts at 0 unless the data go below it. */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
        mDrawLimitLinesBehindData = behind;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return mDrawLimitLinesBehindData;
    }

    public void addLimitLine(LimitLine l) {
        mLimitLines.add(l);
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    /**
     * Works out the range shown from the data's lowest and highest values, unless set: from 0 (or the lowest
     * value if below 0, or the lowest value when not starting at zero) to a tenth above the highest value.
     */
    public void calculate(float dataMin, float dataMax) {
        float min;
        if (mCustomMin != null) {
            min = mCustomMin;
        } else {
            min = mStartAtZero ? Math.min(0f, dataMin) : dataMin;
        }
        float max;
        if (mCustomMax != null) {
            max = mCustomMax;
        } else {
            max = dataMax + (dataMax - min) * 0.1f;
        }
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
