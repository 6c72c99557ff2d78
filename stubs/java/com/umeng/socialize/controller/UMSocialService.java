/*
 * Stand-in for Umeng social's share service (no network). It holds the content to share (title, text, link,
 * image); postShare(context, platform, listener) sends it to a platform whose handler was added with
 * addToSocialSDK(): the share is kept in getPostedShares() and the listener hears onStart and then onComplete
 * with StatusCode.ST_CODE_SUCCESSED. A platform without a handler gets StatusCode.ST_CODE_NO_PLATFORM and
 * nothing is kept. A QQ share without a link takes the QQ handler's target url.
 */
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

	/** One share that went out. */
	public static class PostedShare {
		public final SHARE_MEDIA platform;
		public final String title;
		public final String text;
		public final String targetUrl;
		public final UMImage image;

		PostedShare(SHARE_MEDIA platform, String title, String text, String targetUrl, UMImage image) {
			this.platform = platform;
			this.title = title;
			this.text = text;
			this.targetUrl = targetUrl;
			this.image = image;
		}
	}

	private final List<PostedShare> postedShares = new ArrayList<PostedShare>();
	private String title;
	private String text;
	private String targetUrl;
	private UMImage image;

	UMSocialService() {
	}

	public void setShareTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String text) {
		this.text = text;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareMedia(UMImage image) {
		this.image = image;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		UMSsoHandler handler = SocializeConfig.getSocializeConfig().getSsoHandler(platform);
		int code;
		if (handler == null) {
			code = StatusCode.ST_CODE_NO_PLATFORM;
		} else {
			String url = targetUrl;
			if (url == null && handler instanceof UMQQSsoHandler) {
				url = ((UMQQSsoHandler) handler).getTargetUrl();
			}
			synchronized (postedShares) {
				postedShares.add(new PostedShare(platform, title, text, url, image));
			}
			code = StatusCode.ST_CODE_SUCCESSED;
		}
		if (listener != null) {
			listener.onComplete(platform, code);
		}
	}

	/** The shares sent so far, oldest first (the live list). */
	public List<PostedShare> getPostedShares() {
		return postedShares;
	}
}
