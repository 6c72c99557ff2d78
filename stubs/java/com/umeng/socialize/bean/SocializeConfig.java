/*
 * Stand-in for Umeng social's SocializeConfig: holds the platform handlers that UMSsoHandler.addToSocialSDK()
 * adds, one per platform, found by platform or by the request code of their authorization.
 */
package com.umeng.socialize.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private static final SocializeConfig config = new SocializeConfig();

	private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new LinkedHashMap<SHARE_MEDIA, UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getPlatform(), handler);
	}

	public synchronized UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
		return handlers.get(platform);
	}

	/** The handler whose authorization uses this request code, or null. */
	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : handlers.values()) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}
}
