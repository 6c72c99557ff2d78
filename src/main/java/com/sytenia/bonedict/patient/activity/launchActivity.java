/*
 * Picks the first screen to open. If the stored flag "sp_key_boot_first_no" is true, it waits 2500
 * ms and then opens the main screen or, when not authenticated, the login screen. Otherwise it
 * opens the guide page at once. Back is ignored.
 */
package com.sytenia.bonedict.patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.pc.ioc.inject.InjectLayer;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

/***
 * 启动界面
 */
@InjectLayer(R.layout.activity_launch)
public class launchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.isAppRunning = true;

		// Selects the preference file before getBoolean reads from it.
		SPUtils.setSp("sp_name_common");
		final Intent intent = new Intent();
		
		if (SPUtils.getBoolean("sp_key_boot_first_no")) {// 展示图片
			if (AuthManager.getInstance().isAuthenticated()) {
				intent.setClass(this, MainActivity.class);
			} else {
				intent.setClass(this, LoginActivity.class);
				// Tells the login screen it was opened from the launch screen.
				intent.putExtra(
						"extra_flag_from_activity_launch", true);
			}

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			}, 2500);

		} else {// 引导页
			intent.setClass(this, GuidePageActivity.class);
			startActivity(intent);
			finish();// 没有finish的话，会出现两个界面
		}
	}

	@Override
	public void onBackPressed() {
		//欢迎界面，不能通过点击返回键退出到桌面。
	}
}
