// Stand-in for leanchatlib's com.avoscloud.leanchatlib.utils.LogUtils: error logging to
// android.util.Log. Not the real library.
package com.avoscloud.leanchatlib.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "leanchatlib";

    /** Logs the parts joined by spaces. */
    public static void e(String... msgs) {
        StringBuilder sb = new StringBuilder();
        for (String msg : msgs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(msg);
        }
        Log.e(TAG, sb.toString());
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
