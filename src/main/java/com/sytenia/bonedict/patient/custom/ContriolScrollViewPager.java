/*
 * ViewPager that stops intercepting touches while disabled; all other touch handling is inherited
 * unchanged.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义viewPager，禁用时不拦截触摸事件
 */
public class ContriolScrollViewPager extends ViewPager {

    public ContriolScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContriolScrollViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // After setEnabled(false), returning false leaves drag gestures with the child views
        // instead of the pager taking them over.
        if (isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }
}
