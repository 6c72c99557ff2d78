// Stand-in for MPAndroidChart 2.1 (the chart base of com.github.mikephil.charting.charts), written from the
// app's calls: a View that keeps its data, axes, legend, limit lines and a window over the x indices, and draws
// them plainly on the Canvas. Drag moves the window, a tap highlights the nearest value; no zoom gesture.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chart data, axes, legend, limit lines and a scrollable window over the x indices, and
 * draws them in onDraw in a fixed order. First the axis ranges and the plot rectangle are
 * computed; then the grid and behind-data limit lines are drawn; then the subclass's drawData,
 * clipped to mContent; then the remaining lines, labels and legend. All position maths goes
 * through getViewLeft, getVisibleRange and getSlotCenter, so the pixel mapping and the visible
 * index range agree. A drag past the touch slop shifts the window, and a shorter touch highlights
 * the nearest value.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;

    private String mDescription = "";
    private String mNoDataText = "No chart data";
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = true;
    /** in dp */
    private float mExtraLeftOffset = 0f;
    private float mExtraRightOffset = 0f;

    private Legend mLegend = new Legend();
    private XAxis mXAxis = new XAxis();
    private YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);

    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    protected Highlight mHighlight;

    /** how many x units the view shows at most / at least */
    private float mVisibleXRangeMax = Float.MAX_VALUE;
    private float mVisibleXRangeMin = 0f;
    /** the x value at the left edge of the plot */
    private float mViewLeft = 0f;

    /** share of the x range and of the values drawn, for animateXY */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    /** the plot area inside the axis labels */
    protected final RectF mContent = new RectF();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mMoved;
    private int mTouchSlop;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Utils.init(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Where an entry sits inside its x slot: 0 for points on the index, 0.5 for bars across it. */
    protected abstract float getSlotCenter();

    /** Draws the data sets (and the highlight) into mContent. */
    protected abstract void drawData(Canvas canvas);

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mViewLeft = 0f;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Empties the data sets; the x labels stay. */
    public void clearValues() {
        if (mData != null) {
            mData.getDataSets().clear();
        }
        mHighlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * The flag is stored but read nowhere here, so no scaling gesture ever happens, unlike
     * MPAndroidChart, where it turns pinch and double-tap zoom on.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /**
     * Stored but unused here; in MPAndroidChart it makes a pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** in dp */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    /** in dp */
    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = offset;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMax = range;
        mViewLeft = clampLeft(mViewLeft);
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        mVisibleXRangeMin = range;
        mViewLeft = clampLeft(mViewLeft);
        invalidate();
    }

    /** Puts this x value at the left edge, as far as the data reach. */
    public void moveViewToX(float xIndex) {
        mViewLeft = clampLeft(xIndex);
        invalidate();
    }

    public int getLowestVisibleXIndex() {
        return Math.max(0, (int) Math.ceil(getViewLeft() - getSlotCenter()));
    }

    public int getHighestVisibleXIndex() {
        return Math.min(getXValCount() - 1,
                (int) Math.floor(getViewLeft() + getVisibleRange() - getSlotCenter()));
    }

    /** The entries of every data set at this x index. */
    public List<Entry> getEntriesAtIndex(int xIndex) {
        List<Entry> entries = new ArrayList<Entry>();
        if (mData == null) {
            return entries;
        }
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            Entry e = set.getEntryForXIndex(xIndex);
            if (e != null) {
                entries.add(e);
            }
        }
        return entries;
    }

    /** Highlights the value (null: none) and tells the selection listener. */
    public void highlightTouch(Highlight h) {
        Entry e = null;
        if (h != null && mData != null) {
            e = mData.getEntryForXIndex(h.getDataSetIndex(), h.getXIndex());
        }
        mHighlight = e == null ? null : h;
        if (mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
            }
        }
        invalidate();
    }

    /** Grows the drawn x range and the values from nothing to all over the given times (ms). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animX = ValueAnimator.ofFloat(0f, 1f);
        animX.setDuration(durationMillisX);
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator animY = ValueAnimator.ofFloat(0f, 1f);
        animY.setDuration(durationMillisY);
        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animX.start();
        animY.start();
    }

    // ---- window over the x indices ----

    protected int getXValCount() {
        return mData == null ? 0 : mData.getXValCount();
    }

    /** x units from the first slot's start to the last slot's end */
    private float getXSpan() {
        return Math.max(0f, getXValCount() - 1 + 2 * getSlotCenter());
    }

    private float getVisibleRange() {
        float range = getXSpan();
        if (range > mVisibleXRangeMax) {
            range = mVisibleXRangeMax;
        }
        if (range < mVisibleXRangeMin) {
            range = mVisibleXRangeMin;
        }
        return range > 0f ? range : 1f;
    }

    private float clampLeft(float left) {
        return Math.max(0f, Math.min(left, getXSpan() - getVisibleRange()));
    }

    private float getViewLeft() {
        return clampLeft(mViewLeft);
    }

    private float getPixelsPerUnit() {
        return mContent.width() / getVisibleRange();
    }

    protected float xToPixel(float x) {
        return mContent.left + (x - getViewLeft()) * getPixelsPerUnit();
    }

    protected float yToPixel(float value, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        return mContent.bottom - (value - min) / (max - min) * mContent.height();
    }

    /** Whether animateXY has reached this x index yet. */
    protected boolean isShownByPhase(int xIndex) {
        return xIndex <= mPhaseX * (getXValCount() - 1);
    }

    protected static float dp(float dp) {
        return Utils.convertDpToPixel(dp);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mMoved = true;
                    if (mDragEnabled && getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mMoved && mDragEnabled) {
                    float dX = x - mLastX;
                    float dY = y - mLastY;
                    mViewLeft = clampLeft(getViewLeft() - dX / getPixelsPerUnit());
                    invalidate();
                    // Only translate and single-tap callbacks are made here; MPAndroidChart also
                    // reports fling, scale, double-tap and long-press gestures to this listener.
                    if (mGestureListener != null) {
                        mGestureListener.onChartTranslate(event, dX, dY);
                    }
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    if (mGestureListener != null) {
                        mGestureListener.onChartSingleTapped(event);
                    }
                    // A tap on the value that is already highlighted keeps it highlighted here,
                    // unlike MPAndroidChart, whose touch handling clears the highlight and reports
                    // nothing selected on a repeated tap.
                    highlightTouch(getHighlightAt(x, y));
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The value nearest to a tap: the x index under it, the data set whose value there is closest in y. */
    private Highlight getHighlightAt(float x, float y) {
        int xIndex = Math.round((x - mContent.left) / getPixelsPerUnit() + getViewLeft() - getSlotCenter());
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXIndex(xIndex);
            if (e != null) {
                float distance = Math.abs(yToPixel(e.getVal(), sets.get(i).getAxisDependency()) - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            if (mNoDataText.length() > 0) {
                setTextPaint(mXAxis);
                mTextPaint.setColor(Color.GRAY);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        calcAxisRange(mAxisLeft);
        calcAxisRange(mAxisRight);
        calcContent();
        if (mContent.width() <= 0f || mContent.height() <= 0f) {
            return;
        }

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawXGrid(canvas);
        drawYGrid(canvas, mAxisLeft);
        drawYGrid(canvas, mAxisRight);
        drawLimitLines(canvas, mAxisLeft, true);
        drawLimitLines(canvas, mAxisRight, true);

        canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restore();

        drawLimitLines(canvas, mAxisLeft, false);
        drawLimitLines(canvas, mAxisRight, false);
        drawAxisLines(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas, mAxisLeft);
        drawYLabels(canvas, mAxisRight);
        drawLegend(canvas);
        if (mDescription != null && mDescription.length() > 0) {
            mTextPaint.setTypeface(null);
            mTextPaint.setTextSize(dp(9f));
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(5f), getHeight() - dp(5f), mTextPaint);
        }
    }

    /** The axis range from the values of the sets that depend on it, or of all sets if none do. */
    private void calcAxisRange(YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int pass = 0; pass < 2 && min > max; pass++) {
            for (DataSet<? extends Entry> set : mData.getDataSets()) {
                if (set.getEntryCount() > 0 && (pass == 1 || set.getAxisDependency() == axis.getAxisDependency())) {
                    min = Math.min(min, set.getYMin());
                    max = Math.max(max, set.getYMax());
                }
            }
        }
        if (min > max) {
            min = 0f;
            max = 0f;
        }
        axis.calculate(min, max);
    }

    private void calcContent() {
        float pad = dp(5f);
        float left = pad + dp(mExtraLeftOffset);
        float right = pad + dp(mExtraRightOffset);
        float top = pad;
        float bottom = pad;
        if (hasOutsideLabels(mAxisLeft)) {
            left += getWidestYLabel(mAxisLeft) + pad;
        }
        if (hasOutsideLabels(mAxisRight)) {
            right += getWidestYLabel(mAxisRight) + pad;
        }
        if (hasLabels(mAxisLeft) || hasLabels(mAxisRight)) {
            // room for half a y label above the top one
            setTextPaint(hasLabels(mAxisLeft) ? mAxisLeft : mAxisRight);
            top += mTextPaint.getFontSpacing() / 2f;
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            setTextPaint(mXAxis);
            float labelHeight = mTextPaint.getFontSpacing() + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else {
                top += labelHeight;
            }
        }
        if (mLegend.isEnabled()) {
            setTextPaint(mLegend);
            bottom += mTextPaint.getFontSpacing() + pad;
        }
        mContent.set(left, top, getWidth() - right, getHeight() - bottom);
    }

    private boolean hasLabels(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private boolean hasOutsideLabels(YAxis axis) {
        return hasLabels(axis) && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
    }

    private float getWidestYLabel(YAxis axis) {
        setTextPaint(axis);
        float widest = 0f;
        for (float value : getYLabelValues(axis)) {
            widest = Math.max(widest, mTextPaint.measureText(axis.getFormattedLabel(value)));
        }
        return widest;
    }

    private float[] getYLabelValues(YAxis axis) {
        int count = Math.max(2, axis.getLabelCount());
        float min = axis.getAxisMinimum();
        float step = (axis.getAxisMaximum() - min) / (count - 1);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = min + step * i;
        }
        return values;
    }

    /** The x indices that get a label (and a grid line). */
    private List<Integer> getXLabelIndices() {
        List<Integer> indices = new ArrayList<Integer>();
        int step;
        if (mXAxis.getLabelsToSkip() >= 0) {
            step = mXAxis.getLabelsToSkip() + 1;
        } else {
            // enough indices per label for the widest label plus the space asked for
            setTextPaint(mXAxis);
            float widest = 0f;
            for (String label : mData.getXVals()) {
                widest = Math.max(widest, mTextPaint.measureText(label));
            }
            float needed = widest + mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("h");
            step = Math.max(1, Math.min(getXValCount(), (int) Math.ceil(needed / getPixelsPerUnit())));
        }
        int low = getLowestVisibleXIndex();
        int high = getHighestVisibleXIndex();
        int start = low;
        if (mXAxis.isLabelContinuousEnabled()) {
            start = (low + step - 1) / step * step;
        }
        for (int i = start; i <= high; i += step) {
            indices.add(i);
        }
        return indices;
    }

    private void drawXGrid(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        setLinePaint(mXAxis.getGridColor(), dp(1f));
        for (int i : getXLabelIndices()) {
            float x = xToPixel(i + getSlotCenter());
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
    }

    private void drawYGrid(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        setLinePaint(axis.getGridColor(), dp(1f));
        for (float value : getYLabelValues(axis)) {
            float y = yToPixel(value, axis.getAxisDependency());
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, boolean behindData) {
        if (axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
            return;
        }
        for (LimitLine l : axis.getLimitLines()) {
            float value = l.getLimit();
            if (value < axis.getAxisMinimum() || value > axis.getAxisMaximum()) {
                continue;
            }
            float y = yToPixel(value, axis.getAxisDependency());
            setLinePaint(l.getLineColor(), dp(l.getLineWidth()));
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            if (l.getLabel() != null && l.getLabel().length() > 0) {
                setTextPaint(l);
                float offset = dp(4f);
                if (l.getLabelPosition() == LimitLine.LimitLabelPosition.POS_LEFT) {
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(l.getLabel(), mContent.left + offset, y - offset, mTextPaint);
                } else {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(l.getLabel(), mContent.right - offset, y - offset, mTextPaint);
                }
            }
        }
    }

    private void drawAxisLines(Canvas canvas) {
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            setLinePaint(mXAxis.getAxisLineColor(), dp(1f));
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            setLinePaint(mAxisLeft.getAxisLineColor(), dp(1f));
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            setLinePaint(mAxisRight.getAxisLineColor(), dp(1f));
            canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        setTextPaint(mXAxis);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float y;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            y = mContent.bottom + dp(5f) - mTextPaint.ascent();
        } else {
            y = mContent.top - dp(5f) - mTextPaint.descent();
        }
        List<String> labels = mData.getXVals();
        for (int i : getXLabelIndices()) {
            canvas.drawText(labels.get(i), xToPixel(i + getSlotCenter()), y, mTextPaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        setTextPaint(axis);
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float pad = dp(5f);
        float x;
        if (left) {
            mTextPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = outside ? mContent.left - pad : mContent.left + pad;
        } else {
            mTextPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = outside ? mContent.right + pad : mContent.right - pad;
        }
        float centerShift = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (float value : getYLabelValues(axis)) {
            float y = yToPixel(value, axis.getAxisDependency()) + centerShift;
            canvas.drawText(axis.getFormattedLabel(value), x, y, mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        setTextPaint(mLegend);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float box = mTextPaint.getTextSize();
        float x = mContent.left;
        float baseline = getHeight() - dp(5f) - mTextPaint.descent();
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, mPaint);
            x += box + dp(4f);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + dp(10f);
        }
    }

    protected void setLinePaint(int color, float width) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
    }

    private void setTextPaint(ComponentBase component) {
        mTextPaint.setTypeface(component.getTypeface());
        mTextPaint.setTextSize(dp(component.getTextSize()));
        mTextPaint.setColor(component.getTextColor());
    }

    /** Paint for the values drawn beside points or bars. */
    protected void setValuePaint() {
        mTextPaint.setTypeface(mData.getValueTypeface());
        mTextPaint.setTextSize(dp(9f));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected static String formatValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
