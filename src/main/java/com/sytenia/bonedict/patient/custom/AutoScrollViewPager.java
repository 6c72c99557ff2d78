/*
 * scrollTask posts itself again after each turn while isAutoScroll is true, forming one chain on a
 * Handler bound to the thread that created the view. startAutoScroll and stopAutoScroll cancel
 * that chain before changing it. Border mode and page count are checked each time the task runs,
 * so changes apply at the next turn.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 自动轮播的ViewPager：startAutoScroll后每隔interval毫秒翻到下一页，stopAutoScroll停止。
 * 到最后一页时，边界模式为SLIDE_BORDER_MODE_CYCLE则回到第一页，否则停在最后一页。
 */
public class AutoScrollViewPager extends ViewPager {

    public static final int SLIDE_BORDER_MODE_NONE = 0;
    public static final int SLIDE_BORDER_MODE_CYCLE = 1;

    private long interval = 1500;
    private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
    private boolean isAutoScroll = false;
    private final Handler handler = new Handler();
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (isAutoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May be called before an adapter is set; pages only turn once there are at least two.
     */
    public void startAutoScroll() {
        isAutoScroll = true;
        // Removing first keeps a single chain; otherwise a second start would post a second task
        // and turn pages twice per interval.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    /**
     * A task already posted keeps its old delay; the new interval applies from the next repost.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        // With no adapter or only one page nothing turns, but the chain keeps running, so pages
        // added later start turning.
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else if (slideBorderMode == SLIDE_BORDER_MODE_CYCLE) {
            // Jumps back without animation. E.g. with 3 pages at index 2, next is 3, which is not
            // below 3: CYCLE goes to 0, while NONE stays on page 2 and checks again each interval.
            setCurrentItem(0, false);
        }
    }
}
