/* Stand-in for Baidu's auto-update SDK: the check finds no newer version, so it shows nothing and reports completion. */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {

	public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
		callback.onCheckComplete();
	}
}
