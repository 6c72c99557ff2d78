// Stand-in for XCL-Charts' org.xclcharts.renderer.axis.RoundAxis, written from the app's calls
// (custom/DialChartView): one round axis of a dial, either a circle of tick marks with optional labels, or a
// stroke ring split into coloured shares whose inside is filled.
package org.xclcharts.renderer.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class RoundAxis {

    private final boolean mRing;
    /** radius of the ticks, or the ring's outer radius, as a share of the dial's radius */
    private final float mRadiusPct;
    private final float mInnerPct;
    private final List<String> mLabels;
    private final List<Float> mPercentages;
    private final List<Integer> mColors;

    private int mDetailModeSteps = 1;
    private boolean mShowAxisLine = true;
    private boolean mShowAxisLabels = false;

    private final Paint mTickMarksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** A circle of one tick mark per label. */
    public RoundAxis(float radiusPct, List<String> labels) {
        this(false, radiusPct, 0f, labels, null, null);
    }

    /** A ring between the two radii, split into the shares (of 1) in the given colours. */
    public RoundAxis(float outerPct, float innerPct, List<Float> percentages, List<Integer> colors) {
        this(true, outerPct, innerPct, null, percentages, colors);
    }

    private RoundAxis(boolean ring, float radiusPct, float innerPct, List<String> labels, List<Float> percentages,
            List<Integer> colors) {
        mRing = ring;
        mRadiusPct = radiusPct;
        mInnerPct = innerPct;
        mLabels = labels;
        mPercentages = percentages;
        mColors = colors;
        mTickMarksPaint.setStyle(Paint.Style.STROKE);
        mTickMarksPaint.setColor(Color.BLACK);
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mAxisPaint.setColor(Color.LTGRAY);
        mFillAxisPaint.setStyle(Paint.Style.FILL);
        mFillAxisPaint.setColor(Color.WHITE);
        mLabelPaint.setColor(Color.BLACK);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mRingPaint.setStyle(Paint.Style.STROKE);
    }

    /** Every so many ticks one is long and carries its label; 1: all of them. */
    public void setDetailModeSteps(int steps) {
        mDetailModeSteps = steps;
    }

    public Paint getTickMarksPaint() {
        return mTickMarksPaint;
    }

    public void hideAxisLine() {
        mShowAxisLine = false;
    }

    public void showAxisLabels() {
        mShowAxisLabels = true;
    }

    /** the arc drawn along the axis (the ring's outer edge) */
    public Paint getAxisPaint() {
        return mAxisPaint;
    }

    /** the fill inside a ring */
    public Paint getFillAxisPaint() {
        return mFillAxisPaint;
    }

    /** Draws the axis round (cx, cy) over totalAngle degrees clockwise from startAngle (0 = 3 o'clock). */
    public void render(Canvas canvas, float cx, float cy, float radius, float startAngle, float totalAngle) {
        float r = radius * mRadiusPct;
        if (mRing) {
            float inner = radius * mInnerPct;
            canvas.drawCircle(cx, cy, inner, mFillAxisPaint);
            float middle = (r + inner) / 2f;
            RectF oval = new RectF(cx - middle, cy - middle, cx + middle, cy + middle);
            mRingPaint.setStrokeWidth(r - inner);
            float angle = startAngle;
            for (int i = 0; i < mPercentages.size(); i++) {
                float sweep = totalAngle * mPercentages.get(i);
                mRingPaint.setColor(mColors.get(i % mColors.size()));
                canvas.drawArc(oval, angle, sweep, false, mRingPaint);
                angle += sweep;
            }
        } else {
            int count = mLabels.size();
            float longTick = radius * 0.1f;
            mLabelPaint.setTextSize(radius * 0.08f);
            for (int i = 0; i < count; i++) {
                double a = Math.toRadians(startAngle + (count > 1 ? totalAngle * i / (count - 1) : 0f));
                float cos = (float) Math.cos(a);
                float sin = (float) Math.sin(a);
                boolean detail = mDetailModeSteps <= 1 || i % mDetailModeSteps == 0;
                float length = detail ? longTick : longTick / 2f;
                canvas.drawLine(cx + r * cos, cy + r * sin, cx + (r - length) * cos, cy + (r - length) * sin,
                        mTickMarksPaint);
                String label = mLabels.get(i);
                if (mShowAxisLabels && detail && label != null && label.length() > 0) {
                    float lr = r - longTick - mLabelPaint.getTextSize();
                    canvas.drawText(label, cx + lr * cos, cy + lr * sin + mLabelPaint.getTextSize() / 3f, mLabelPaint);
                }
            }
        }
        if (mShowAxisLine) {
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(oval, startAngle, totalAngle, false, mAxisPaint);
        }
    }

    /** The ring's first share, or 0 for a ticks axis. */
    public float getFirstPercentage() {
        return mRing && mPercentages.size() > 0 ? mPercentages.get(0) : 0f;
    }

    public boolean isRing() {
        return mRing;
    }
}
