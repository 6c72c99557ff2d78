/* Stand-in for Umeng's analytics agent: it takes the screens' resume and pause reports and sends nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
