// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.listener.OnChartValueSelectedListener),
// written from the app's calls: told when a value is highlighted (tap or highlightTouch) or none is.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
