// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.listener.OnChartGestureListener), written
// from the app's calls: the chart's touch gestures.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /** dX, dY: how far the finger moved since the last call, in pixels (dX > 0: to the right). */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
