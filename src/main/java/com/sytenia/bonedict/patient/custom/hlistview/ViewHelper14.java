/*
 * Wraps a View and overrides the default helper from ViewHelperFactory so that setScrollX and
 * isHardwareAccelerated go straight to the View methods that exist from API 14 and API 11.
 */
package com.sytenia.bonedict.patient.custom.hlistview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault {
	
	public ViewHelper14(View view) {
		super(view);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void setScrollX(int value) {
		view.setScrollX(value);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean isHardwareAccelerated() {
		return view.isHardwareAccelerated();
	}
}
