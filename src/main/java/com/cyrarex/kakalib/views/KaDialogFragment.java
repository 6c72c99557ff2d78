/*
 * Base dialog for the scan library: it hides the title bar, makes the whole content view clickable
 * and dismisses the dialog on a tap. Subclasses decide whether a tap also does something else.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.taobao.imagebinder.ImageBinder;
import android.view.View;

/**
 * 扫码库弹出框的基类：点击弹出框的内容即调用onClick，默认的onClick关闭弹出框。
 */
public class KaDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * 需要显示图片的弹出框重写此方法，保存用来加载图片的ImageBinder；其他弹出框不显示图片，忽略它。
	 */
	public void setImageBinder(ImageBinder imageBinder) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示平台的标题栏，只显示内容
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 整个内容view都是点击区域
		if (view != null) {
			// The tap target is the root view returned by onCreateView, so taps on child views
			// that handle clicks themselves do not reach it.
			view.setOnClickListener(this);
		}
	}

	/**
	 * 子类先调用super.onClick(v)关闭弹出框，再做自己的处理；不想在点击时关闭的子类重写且不调用super。
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}
}
