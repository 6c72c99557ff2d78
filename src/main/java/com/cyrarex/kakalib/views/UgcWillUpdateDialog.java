/*
 * Shows a dialog whose single text field reads a localized label followed by a code. The code
 * travels from newInstance to onCreateView through the fragment arguments.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

/**
 * 上传中dialog
 */
public class UgcWillUpdateDialog extends KaDialogFragment {

	private String mCode;

	/**
	 * Create the dialog through this factory. onCreateView reads the code back from the arguments
	 * Bundle, which the framework keeps when it recreates the fragment.
	 */
	public static UgcWillUpdateDialog newInstance(String code) {
		UgcWillUpdateDialog dialog = new UgcWillUpdateDialog();
		Bundle data = new Bundle();
		data.putString("code", code);
		dialog.setArguments(data);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCode = getArguments().getString("code");
		View view = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(
				getActivity(), "kakalib_dialog_ugc_will_update",
				R.layout.kakalib_dialog_ugc_will_update), container,
				false);
		TextView codeTextView = (TextView) view.findViewById(KakaLibResourceUtil.getIdByName(
				getActivity(), "barCode", 2131361833));
		// With code "A7" the text becomes the label string followed by ": A7", and a null code
		// prints as "null".
		codeTextView.setText(getResources().getString(
				KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_ugc_bar",
						R.string.kakalib_ugc_bar))
				+ ": "
				+ mCode);
		return view;
	}
}
