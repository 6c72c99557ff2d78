/*
 * Shows a short toast for a string resource id, created and shown in one call.
 */
package com.cyrarex.kakalib.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void toastShortMsg(Context context, int stringResId) {
		Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
	}
}
