/*
 * Shows a fixed message dialog from a layout resolved by name, with no interaction of its own.
 * newInstance reuses one instance held in a static field and creates it only on the first call.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

/**
 * 海报无法对应
 */
public class KakaLibPosterNotMatchDialogFragment extends KaDialogFragment {


	private static KakaLibPosterNotMatchDialogFragment posterNotMatchDialogFragment;
	public static KakaLibPosterNotMatchDialogFragment newInstance() {
		if(posterNotMatchDialogFragment==null){
			posterNotMatchDialogFragment = new KakaLibPosterNotMatchDialogFragment();
		}
		return posterNotMatchDialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false so that the dialog fragment places the view itself.
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
													  "kakalib_poster_not_match_dialog",
													  R.mipmap.bg_connect_leg_left),
								  container,
								  false);
		return v;
	}

	
	
}
