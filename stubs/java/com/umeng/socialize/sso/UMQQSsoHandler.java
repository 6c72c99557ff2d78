/* Stand-in for Umeng social's QQ handler; its target url is the link of a QQ share that names none. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public static final int REQUEST_CODE = 10101;

	private String targetUrl;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(REQUEST_CODE);
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QQ;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
