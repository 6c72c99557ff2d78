/* Stand-in for Umeng social's QZone handler. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

	public static final int REQUEST_CODE = 10102;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		// Unlike Umeng's handler, ignores all arguments.
		super(REQUEST_CODE);
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QZONE;
	}
}
