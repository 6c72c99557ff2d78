package com.sytenia.bonedict.patient.custom.hlistview;

import android.os.Build;
import android.view.View;

/**
 * Hands out the view helper that fits the platform: ViewHelper16 from API 16, ViewHelper14 from
 * API 14, ViewHelperDefault before that.
 */
public class ViewHelperFactory {

	public static ViewHelperDefault create(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return new ViewHelper16(view);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ViewHelper14(view);
		}
		return new ViewHelperDefault(view);
	}

	/**
	 * Does each job with what every API level has.
	 */
	public static class ViewHelperDefault {

		protected View view;

		public ViewHelperDefault(View view) {
			this.view = view;
		}

		public void setScrollX(int value) {
			view.scrollTo(value, view.getScrollY());
		}

		public boolean isHardwareAccelerated() {
			return false;
		}

		public void postOnAnimation(Runnable action) {
			view.post(action);
		}
	}
}
