/*
 * Extends ViewHelper14 so that postOnAnimation calls the View's own postOnAnimation, available
 * from API 16, while keeping the inherited scroll and acceleration forwarding.
 */
package com.sytenia.bonedict.patient.custom.hlistview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ViewHelper16 extends ViewHelper14 {
	
	public ViewHelper16(View view) {
		super(view);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void postOnAnimation(Runnable action) {
		view.postOnAnimation(action);
	}
}
