// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.utils.ColorTemplate), written from the app's
// calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** Android's holo light blue, #33B5E5. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
