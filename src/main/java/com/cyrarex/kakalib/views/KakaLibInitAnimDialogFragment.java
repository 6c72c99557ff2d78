/*
 * Shows a full-screen startup dialog that plays an intro animation or displays a layout set in
 * KaKaLibConfig, then dismisses itself. newInstance hands out one instance kept in a static field.
 * Both show overloads end in the transaction version, which refuses while that instance is visible
 * and otherwise removes it before super.show adds it. Once the dialog is shown,
 * startAnimAndDismissDialog either dismisses at once or animates three views and dismisses when
 * the icon animation ends.
 */
package com.cyrarex.kakalib.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

/**
 * 初始化动画界面
 */
public class KakaLibInitAnimDialogFragment extends KaDialogFragment{

	/**
	 * Shared by every caller of newInstance; it is created once and never cleared in this class,
	 * so each show call works on this same object.
	 */
	private static KakaLibInitAnimDialogFragment instance;
	public static KakaLibInitAnimDialogFragment newInstance() {
		if(instance==null){
			instance = new KakaLibInitAnimDialogFragment();
		}
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏状态栏
		setStyle(STYLE_NO_FRAME,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=null;
		// needInitAnim selects the bundled animation layout. Otherwise a caller-supplied layout id
		// is used only when it is positive, and a failed inflate is logged and leaves v null.
		if(KaKaLibConfig.needInitAnim){
			v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
											  "kakalib_init_anim_dialog",
											  R.mipmap.bg_btn_next),
					  container,
					  false);
		}
		else{
			if(KaKaLibConfig.initLayoutId>0){
				try{
				    v = inflater.inflate(KaKaLibConfig.initLayoutId,
											  container,false);
				    if(v!=null){
				    	return v;
				    }
				}catch(Exception e){
					KakaLibLog.Loge("Init", e.getLocalizedMessage());
				}
				
			}
		}
       
		// Null is returned when needInitAnim is false and initLayoutId is not positive or
		// inflation threw, and the dialog then has no content view.
		return v;
	}
	
	/**
	 * The override has no body, so clicks on this dialog do nothing.
	 */
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public synchronized void show(FragmentManager manager, String tag) {
		if(manager!=null){
			FragmentTransaction ft = manager.beginTransaction();
			show(ft, tag);
			
		}
	}
	
	@Override
	public synchronized int show(FragmentTransaction transaction, String tag) {
		KakaLibLog.Logd("TAG", "####### KakaLibInitAnimDialogFragment show");
		// Checks the static instance rather than this, so showing again while the shared dialog is
		// on screen returns -1 and the transaction is never committed.
		if(instance.isVisible()){
			KakaLibLog.Logd("TAG", "####### kakaLibProductMsgDialogFragment 已存在");
			return -1;
		}else{
			// The shared instance is removed in the same transaction that super.show adds it to,
			// so the add does not stack on an earlier attachment of the same object.
			remove(transaction, instance);
			return super.show(transaction, tag);
		}
		
	}

	/**
	 * 播放初始化动画，动画结束后自动消失
	 */
	public void startAnimAndDismissDialog(){
		
		// With no animation there is nothing to wait for, so the dialog closes at once, but only
		// if it is already added.
		if(!KaKaLibConfig.needInitAnim){
			if(this!=null&&this.isAdded()){ //判断界面还未显示时，执行dismiss方法报错说不存
				dismiss();
			}
		}else{
			if(getView()!=null&&this!=null&&!this.isDetached()){ //判断界面还未显示时，执行dismiss方法报错说不存
				// The animation root's background is cleared to transparent first, so the screen
				// behind shows while the pieces move.
				getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
						  "rlAnimBg",2131361851)).setBackgroundColor(Color.TRANSPARENT);
				final View viewInitDown = getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
						  "viewInitDown",2131361853)
						  );
				final View imageViewInitUp = getView().findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
						  "imageViewInitUp",2131361852)
						  );
			     // The up and down animations start right away on their views, with their resource
			     // ids resolved by name.
			     final Animation animationUp =   AnimationUtils.loadAnimation(getActivity(),KakaLibResourceUtil
																.getAnimByName(getActivity(),
																	  "kakalib_anim_init_up",
																	   R.layout.activity_binding_hardware));
				imageViewInitUp.startAnimation(animationUp);
				final Animation animationDown =   AnimationUtils.loadAnimation(getActivity(), KakaLibResourceUtil
						.getAnimByName(getActivity(),
								"kakalib_anim_init_down",
								R.layout.activity_add_doctor));
				viewInitDown.startAnimation(animationDown);
				final Animation animationIcon =   AnimationUtils.loadAnimation(getActivity(), KakaLibResourceUtil
						.getAnimByName(getActivity(),
								"kakalib_anim_init_icon",
								R.layout.activity_add_doctor_search));

				final View imageViewInitIcon = getView().findViewById(KakaLibResourceUtil
						.getIdByName(getActivity(),
								"imageViewInitIcon",2131361855));

				imageViewInitIcon.startAnimation(animationIcon);
				// Only the icon animation has a listener, so its end alone decides when the dialog
				// is dismissed; the up and down animations are not tracked.
				animationIcon.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// 一旦动画停止，消失那个界面
						dismiss();

					}
				});
			}
		}
		
		
	}
	
	/**
	 * 删掉原来的弹出框
	 */
	private void remove(FragmentTransaction transaction,Fragment prev){
		// A null transaction or fragment leaves things as they are, and an exception from remove
		// is logged rather than thrown, so show still goes on.
		if(transaction!=null&&prev!=null){
			try {
				KakaLibLog.Logd("TAG", "#####remove  prev initDialog");
				transaction.remove(prev);
			} catch (Exception e) {
				KakaLibLog.Loge("TAG", "#####remove  prev initDialog erro"+e.getLocalizedMessage());
			}
		}
	}
}
