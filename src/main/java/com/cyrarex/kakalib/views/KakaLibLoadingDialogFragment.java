/*
 * Shows a loading dialog as a plain ProgressBar or as a bundled layout with a frame-by-frame
 * image, as KaKaLibConfig.useSystemProgressDialog decides. newInstance builds a fresh fragment on
 * each call with empty arguments. onResume starts the frame animation only for the bundled layout.
 */
package com.cyrarex.kakalib.views;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

/**
 * 异步加载等等用户加载进度操作。
 */
public class KakaLibLoadingDialogFragment extends KaDialogFragment {

	public static KakaLibLoadingDialogFragment newInstance() {
		KakaLibLoadingDialogFragment dialog = new KakaLibLoadingDialogFragment();
		dialog.setArguments(new Bundle());
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// The flag is read again in onResume, and both reads must agree, because onResume looks
		// for the image view only in the inflated layout.
		if (KaKaLibConfig.useSystemProgressDialog) {
			v = new ProgressBar(getActivity());
		} else {
			v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
					"kakalib_loading_progress", R.mipmap.bg_connect_connected),
					container, false);
		}

		return v;
	}

	@Override
	public void onResume() {
		if (!KaKaLibConfig.useSystemProgressDialog) {
			// The cast requires the image's drawable to be an AnimationDrawable, and start is
			// called on every resume because such a drawable does not begin playing on its own.
			ImageView imageView = (ImageView) getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "loadingImageView", 2131361832));
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getDrawable();
			animationDrawable.start();
		}
		super.onResume();
	}

}
