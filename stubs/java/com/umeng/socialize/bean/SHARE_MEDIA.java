/* Stand-in for Umeng social's SHARE_MEDIA: the platforms that the app registers a handler for and shares to. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
