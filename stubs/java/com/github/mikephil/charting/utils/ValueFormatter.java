// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.utils.ValueFormatter), written from the app's
// calls: turns an axis value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
