/* Stand-in for Umeng social's SocializeListeners: the callback of UMSocialService.postShare. */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/** eCode is StatusCode.ST_CODE_SUCCESSED when the share went out. */
		void onComplete(SHARE_MEDIA platform, int eCode);
	}
}
