/*
 * Shows a full-screen promotion dialog whose one button opens an installed app or sends the user
 * to a download page for it. onCreate picks a frameless translucent full-screen style,
 * onCreateView inflates the layout found by name and gives its background a null click listener,
 * and onResume sets the button's label and action. The installation check runs on every resume, so
 * the label follows the state at that moment, and the click handler reuses the value captured
 * then.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.sytenia.bonedict.patient.R;

/**
 * 火眼应用推广界面
 */
public class KakaLibHuoyanADDialogFragment extends KaDialogFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStyle takes effect here because the dialog window is built after onCreate returns.
		super.onCreate(savedInstanceState);
		//隐藏状态栏
		setStyle(STYLE_NO_FRAME,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout id is resolved from its name through KakaLibResourceUtil; attachToRoot is
		// false because the dialog fragment attaches the view itself.
		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
													  "kakalib_huoyan_ad_layout",
													  R.mipmap.bg_btn_finish_record),
								  container,
								  false);
		/*
		 * 该页面不需要响应点击事件，只需要下载应用即可
		*使用空方法，目的是阻止点击事件往下传递
		    */
		v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
													 "relativeLayoutHuoyanADBg",
													 2131361839)).setOnClickListener(null);
		return v;

	}

	@Override
	public void onResume() {
		// getView() is available here because onResume runs after onCreateView has returned the
		// inflated layout.
		Button huoyanDownloadButton=(Button)getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
				  "buttonDownloadHuoyan",
				  2131361850));
		// The package name is read from a string resource, and the result is final so the listener
		// below acts on the same value that chose the label.
		final boolean isHuoyanInstalled=KaKaLibUtils.isAppInstalled(getActivity(),
				getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
						"kakalib_kaka_package_name",
						R.dimen.activity_my_device_icon_status_margin_top)));
		//根据应用是否已安装，选择显示 打开 还是 下载
		if(isHuoyanInstalled){
			huoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_huoyan_ad_open",com.avoscloud.leanchatlib.R.dimen.chat_ImageWidth));
		}else{
			huoyanDownloadButton.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),"kakalib_huoyan_ad_download",com.avoscloud.leanchatlib.R.dimen.chat_ItemMarginTop));
		}
		huoyanDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KakaLibLog.Logd("TAG", "huoyanDownloadButton  clicked,isHuoyanInstalled"+isHuoyanInstalled);
				// The dialog is dismissed before either launch, so it is gone when the user comes
				// back.
				dismiss();
				if(isHuoyanInstalled){
				    KaKaLibUtils.openApp(getActivity(), 
				      getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
									"kakalib_kaka_package_name",
									R.dimen.activity_my_device_icon_status_margin_top)));
				}else{
					//下载应用
					UserTrackHelper.onButtonClick("huoyansdk_main_down");    
					// The download tap is recorded under a tracking key first, then the download
					// URL from string resources opens in the browser.
					KaKaLibUtils.openAnUrlByBrowser(getActivity(),
							getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
									                                "kakalib_url_huoyan_apk_download",
									                                R.dimen.activity_my_device_button_margin_bottom)));
			    }

		   }
		});

		super.onResume();
	}

	
}
