/*
 * Writes page lifecycle events and button clicks as info log lines under the tag "UserTrack". Each
 * public method names its event and passes it to track. track checks KaKaLibConfig.needUserTrack
 * on every call, so changing the flag takes effect at once.
 */
package com.cyrarex.kakalib.util;

/**
 * 用户行为记录：页面的创建、显示、离开、销毁和按钮点击。KaKaLibConfig.needUserTrack为false时不记录。
 */
public class UserTrackHelper {

	private static final String TAG = "UserTrack";

	public static void onCreatePage(String pageName) {
		track("create page", pageName);
	}

	public static void onResumePage(String pageName) {
		track("resume page", pageName);
	}

	public static void onPausePage(String pageName) {
		track("pause page", pageName);
	}

	public static void onDestroyPage(String pageName) {
		track("destroy page", pageName);
	}

	public static void onButtonClick(String buttonName) {
		track("button click", buttonName);
	}

	private static void track(String event, String name) {
		if (KaKaLibConfig.needUserTrack) {
			KakaLibLog.Logi(TAG, event + ": " + name);
		}
	}
}
