// Stand-in for XCL-Charts' org.xclcharts.chart.DialChart, written from the app's calls (custom/DialChartView),
// with the app's own addition setIsShowPointer: a dial over 270 degrees, clockwise from the lower left over the
// top to the lower right, made of round axes drawn in the order added, optionally with a pointer at the first
// share of the first ring.
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.xclcharts.renderer.axis.RoundAxis;

import java.util.ArrayList;
import java.util.List;

public class DialChart {

    private static final float START_ANGLE = 135f;
    private static final float TOTAL_ANGLE = 270f;

    private float mWidth;
    private float mHeight;
    private int mBackgroundColor = Color.WHITE;
    private boolean mApplyBackgroundColor = false;
    private boolean mShowPointer = true;
    private List<RoundAxis> mAxes = new ArrayList<RoundAxis>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /** Whether the background colour is painted over the chart's range. */
    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setIsShowPointer(boolean show) {
        mShowPointer = show;
    }

    public void addInnerTicksAxis(float radiusPct, List<String> labels) {
        mAxes.add(new RoundAxis(radiusPct, labels));
    }

    public void addStrokeRingAxis(float outerRadiusPct, float innerRadiusPct, List<Float> percentages,
            List<Integer> colors) {
        mAxes.add(new RoundAxis(outerRadiusPct, innerRadiusPct, percentages, colors));
    }

    /** The axes in the order added. */
    public List<RoundAxis> getPlotAxis() {
        return mAxes;
    }

    public void clearAll() {
        mAxes.clear();
    }

    /** The size drawn, in pixels. */
    public void setChartRange(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void render(Canvas canvas) {
        if (mApplyBackgroundColor) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mBackgroundColor);
            canvas.drawRect(0f, 0f, mWidth, mHeight, mPaint);
        }
        float cx = mWidth / 2f;
        float cy = mHeight / 2f;
        float radius = Math.min(mWidth, mHeight) / 2f;
        for (RoundAxis axis : mAxes) {
            axis.render(canvas, cx, cy, radius, START_ANGLE, TOTAL_ANGLE);
        }
        if (mShowPointer) {
            float share = 0f;
            for (RoundAxis axis : mAxes) {
                if (axis.isRing()) {
                    share = axis.getFirstPercentage();
                    break;
                }
            }
            double a = Math.toRadians(START_ANGLE + TOTAL_ANGLE * share);
            float length = radius * 0.6f;
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setStrokeWidth(radius * 0.03f);
            canvas.drawLine(cx, cy, cx + length * (float) Math.cos(a), cy + length * (float) Math.sin(a), mPaint);
            canvas.drawCircle(cx, cy, radius * 0.05f, mPaint);
        }
    }
}
