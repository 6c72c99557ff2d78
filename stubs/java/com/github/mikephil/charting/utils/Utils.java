// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.utils.Utils), written from the app's calls:
// keeps the display metrics that turn the charts' dp sizes into pixels.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    private static DisplayMetrics sMetrics;

    public static void init(Context context) {
        sMetrics = context.getResources().getDisplayMetrics();
    }

    public static float convertDpToPixel(float dp) {
        return dp * sMetrics.density;
    }
}
