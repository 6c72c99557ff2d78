/*
 * Opens a web search for a keyword through ACTION_WEB_SEARCH, and the system picks the app that
 * handles it. The caller gets no signal when the search fails.
 */
package com.cyrarex.kakalib.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * 打开购物客户端的搜索列表
 */
public class KakaLibCallTaoBaoClientUtil {

	private static final String TAG = "KakaLibCallTaoBaoClientUtil";

	/**
	 * 用关键词打开搜索列表；关键词为null时打开空的搜索。没有能处理搜索的应用时只记日志。
	 */
	public static void goTaobaoClientSearchListActivity(Context context, String keyword) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, keyword == null ? "" : keyword);
		// A context that is not an activity can only start an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			KakaLibLog.Loge(TAG, "no search activity");
		}
	}
}
