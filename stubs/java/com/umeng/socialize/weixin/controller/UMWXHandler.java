/* Stand-in for Umeng social's WeChat handler: WeChat chats, or WeChat Moments after setToCircle(true). */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public static final int REQUEST_CODE = 10103;

	private boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(REQUEST_CODE);
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
