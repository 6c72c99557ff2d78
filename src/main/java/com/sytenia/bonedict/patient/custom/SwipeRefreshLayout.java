/*
 * onInterceptTouchEvent watches for a downward drag while the first child is at its top, and
 * claims the gesture once the drag passes the touch slop. onTouchEvent then moves the child down
 * by a fraction of the finger's travel and decides on release whether to start a refresh.
 * mIsBeingDragged and mPullDistance carry that state between the two, and draw reads them, or
 * mRefreshing, to paint a bar along the top edge over the child. Only the first child is measured,
 * laid out and moved.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * 下拉刷新容器：包住一个可滚动的子View（如ListView）。子View已滚到顶部时向下拖动，
 * 拖过触发距离后松手即进入刷新状态并回调OnRefreshListener；刷新中顶部显示一条彩色进度条，
 * 直到调用setRefreshing(false)。
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * A 200 px finger move pulls the content 100 px.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Converted to pixels in the constructor: at density 2 this is 128 px, so the finger must
     * travel 256 px.
     */
    private static final int TRIGGER_DISTANCE_DP = 64;
    private static final int BAR_HEIGHT_DP = 4;
    private static final long CYCLE_TIME = 2000;

    private OnRefreshListener mListener;
    private boolean mRefreshing = false;
    private long mRefreshStartTime;
    /**
     * Black bands of falling alpha, used until setColorScheme replaces them.
     */
    private int[] mColors = {0xB3000000, 0x80000000, 0x4D000000, 0x1A000000};
    private final Paint mPaint = new Paint();
    private final int mTouchSlop;
    private final int mTriggerDistance;
    private final int mBarHeight;
    private float mDownX;
    private float mDownY;
    private boolean mIsBeingDragged = false;
    private float mPullDistance = 0;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup normally skips its own draw and only draws its children; without this the
        // overridden draw would never paint the bar.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (TRIGGER_DISTANCE_DP * density);
        mBarHeight = (int) (BAR_HEIGHT_DP * density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * The four arguments are color resource ids, used in turn by the progress bar.
     */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        Resources res = getResources();
        mColors = new int[]{res.getColor(colorRes1), res.getColor(colorRes2),
                res.getColor(colorRes3), res.getColor(colorRes4)};
        invalidate();
    }

    public void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            // Restarting the clock puts the bands back at their starting places for each new
            // refresh.
            mRefreshStartTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
        }
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        View target = getTarget();
        if (target != null) {
            // The child gets exactly the space inside the padding, whatever its own layout params
            // ask for.
            target.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        // While refreshing, or while the child can still scroll up, the gesture stays with the
        // child; canScrollVertically(-1) is false only at its top.
        if (!isEnabled() || mRefreshing || target == null || target.canScrollVertically(-1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // A drag starts only when the move is downward, beyond the slop and steeper than
                // 45 degrees, so sideways swipes stay with the child.
                if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture: the child gets a cancel, and later events
        // arrive in onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = getTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged && target != null) {
                    // Moving back above the starting point clamps the pull to 0 instead of going
                    // negative.
                    mPullDistance = Math.max(0, (ev.getY() - mDownY) * DRAG_RATE);
                    // The child stops at 1.5 times the trigger distance even if the pull keeps
                    // growing.
                    target.setTranslationY(Math.min(mPullDistance, mTriggerDistance * 1.5f));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // Only a release past the trigger starts a refresh; a cancel never does.
                    boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP && mPullDistance >= mTriggerDistance;
                    mIsBeingDragged = false;
                    mPullDistance = 0;
                    if (target != null) {
                        target.animate().translationY(0).setDuration(200).start();
                    }
                    if (trigger) {
                        setRefreshing(true);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        // Returning true for every event, including a DOWN on an empty area, keeps the rest of the
        // gesture coming here.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        if (mRefreshing) {
            // Four bands of the scheme's colours slide across the top, one cycle every CYCLE_TIME ms.
            long elapsed = (AnimationUtils.currentAnimationTimeMillis() - mRefreshStartTime) % CYCLE_TIME;
            float shift = width * elapsed / (float) CYCLE_TIME;
            float band = width / (float) mColors.length;
            for (int i = 0; i < mColors.length; i++) {
                float left = (i * band + shift) % width;
                mPaint.setColor(mColors[i]);
                canvas.drawRect(left, 0, left + band, mBarHeight, mPaint);
                if (left + band > width) {
                    canvas.drawRect(left - width, 0, left - width + band, mBarHeight, mPaint);
                }
            }
            // Asks for another frame, so the bands keep moving until setRefreshing(false).
            postInvalidateOnAnimation();
        } else if (mIsBeingDragged) {
            // While pulling, the first colour grows from the middle until the trigger distance.
            float half = width / 2f * Math.min(1f, mPullDistance / mTriggerDistance);
            mPaint.setColor(mColors[0]);
            canvas.drawRect(width / 2f - half, 0, width / 2f + half, mBarHeight, mPaint);
        }
    }
}
