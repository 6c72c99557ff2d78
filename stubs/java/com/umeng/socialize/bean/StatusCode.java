/* Stand-in for Umeng social's StatusCode: the codes that a share's onComplete reports. */
package com.umeng.socialize.bean;

public class StatusCode {

	public static final int ST_CODE_SUCCESSED = 200;
	/** No handler of the platform was added with addToSocialSDK(). */
	public static final int ST_CODE_NO_PLATFORM = 404;
}
