/*
 * Extends the platform ActionMode.Callback with one more callback that reports an item's position,
 * id and new checked state during an action mode.
 */
package com.sytenia.bonedict.patient.custom.hlistview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public interface MultiChoiceModeListener extends ActionMode.Callback {

	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
	
}
