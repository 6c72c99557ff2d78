/*
 * ViewPager whose swiping can be switched off. While isSwipeEnabled is false, both touch handlers
 * return false, so the pager neither drags nor takes touches from its children. setPagingEnabled
 * flips the flag, which starts true.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSlideViewPager extends ViewPager {
    private boolean isSwipeEnabled = true;

    public NoSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }
}
