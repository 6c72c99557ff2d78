/*
 * Shows a dialog telling the user that a scanned product was not found on the server, with the
 * product title taken from the arguments. Each lifecycle callback reports the same page name to
 * UserTrackHelper after its super call, so create, resume, pause and destroy are tracked as one
 * page.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.sytenia.bonedict.patient.R;

/**
 * 条码扫描出来的产品在服务器上没有找到，弹出此框。
 */
public class KakaLibProductNotInServerErrorDialogFragment extends KaDialogFragment {

	/**
	 * The page key shared by all four tracking calls.
	 */
	private String pageName="huoyansdk_barcode_nosearch";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserTrackHelper.onCreatePage(pageName);
	}
	@Override
	public void onResume() {
		super.onResume();
		UserTrackHelper.onResumePage(pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		UserTrackHelper.onPausePage(pageName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserTrackHelper.onDestroyPage(pageName);
	}
	public static KakaLibProductNotInServerErrorDialogFragment newInstance(String productTitle,
		String productCode) {
		KakaLibProductNotInServerErrorDialogFragment dialog = 
				new KakaLibProductNotInServerErrorDialogFragment();
		Bundle bundle = new Bundle();
		// The Title key must match the getString call in onCreateView.
		bundle.putString("Title", productTitle);
		bundle.putString("productCode", productCode);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String productTitle = getArguments().getString("Title");
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
				"kakalib_product_not_in_server_dialog",
				R.mipmap.bg_connect_unconnect),
			container,
			false);


		TextView textViewProductTitle= (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
				"textViewProductTitle",
				2131361885));
		// A null title leaves the text view empty, because TextView shows null as empty text.
		textViewProductTitle.setText(productTitle);
		return v;
	}

	
}
