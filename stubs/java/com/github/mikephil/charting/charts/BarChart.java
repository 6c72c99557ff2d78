// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.charts.BarChart), written from the app's
// calls: each x index is one slot, each data set a bar in it from 0 to the value; the highlighted bar is drawn
// in the set's highlight colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Draws each data set as a filled rectangle from zero to its value inside each x slot. The bars of
 * a slot sit side by side after half the bar space. Their height is scaled by the Y animation
 * phase. An optional grey shadow and value text are drawn too, inside the plot rectangle that the
 * base class clips to.
 */
public class BarChart extends Chart<BarData> {

    private boolean mDrawBarShadow = false;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Draws a grey bar over each slot's full height behind its bar. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /** Values are written above the bar's top (true) or just inside it (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    protected float getSlotCenter() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<BarDataSet> sets = mData.getDataSets();
        int setCount = sets.size();
        for (int k = 0; k < setCount; k++) {
            BarDataSet set = sets.get(k);
            float space = set.getBarSpacePercent() / 100f;
            float barWidth = (1f - space) / setCount;
            for (BarEntry e : set.getYVals()) {
                if (!isShownByPhase(e.getXIndex())) {
                    continue;
                }
                float start = e.getXIndex() + space / 2f + k * barWidth;
                float left = xToPixel(start);
                float right = xToPixel(start + barWidth);
                if (right < mContent.left || left > mContent.right) {
                    continue;
                }
                float value = e.getVal() * mPhaseY;
                float top = yToPixel(Math.max(value, 0f), set.getAxisDependency());
                float bottom = yToPixel(Math.min(value, 0f), set.getAxisDependency());

                mPaint.setStyle(Paint.Style.FILL);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, right, mContent.bottom, mPaint);
                }
                boolean highlighted = mHighlight != null && mHighlight.getDataSetIndex() == k
                        && mHighlight.getXIndex() == e.getXIndex();
                if (highlighted) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setAlpha(set.getHighLightAlpha());
                } else {
                    mPaint.setColor(set.getColor());
                }
                canvas.drawRect(left, top, right, bottom, mPaint);

                if (set.isDrawValuesEnabled()) {
                    setValuePaint();
                    float y = mDrawValueAboveBar ? top - dp(4f) : top - mTextPaint.ascent() + dp(2f);
                    canvas.drawText(formatValue(e.getVal()), (left + right) / 2f, y, mTextPaint);
                }
            }
        }
    }
}
