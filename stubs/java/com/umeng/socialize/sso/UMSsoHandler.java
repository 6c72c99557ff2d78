/*
 * Stand-in for Umeng social's UMSsoHandler: a share platform's handler. addToSocialSDK() makes the platform
 * available to UMSocialService.postShare. The stand-in authorizes without leaving the app, so no activity result
 * ever waits for authorizeCallBack.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public abstract SHARE_MEDIA getPlatform();

	public int getRequestCode() {
		return requestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
