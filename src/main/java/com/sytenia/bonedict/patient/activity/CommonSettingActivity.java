/*
 * Settings screen that wires four rows to actions. Feedback and password change open through
 * App.startWithLogin, the intro opens directly, and recommend shows a share popup. It also shows
 * the app version with a "V" prefix. Results returned to the activity are passed to the social
 * library's single-sign-on handler for their request code, so that handler can complete its
 * authorization.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.share.ShareModel;
import com.sytenia.bonedict.patient.share.SharePopupWindow;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

@InjectLayer(R.layout.activity_setting_common)
public class CommonSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * init sets listeners on these injected views, so it depends on the injection having filled
	 * them first.
	 */
	@InjectView(R.id.setting_ll_feedback)
	private View mLl_feedback;
	@InjectView(R.id.setting_ll_reset_password)
	private View mLl_resetPassword;
	@InjectView(R.id.setting_ll_intro)
	private View mLl_intro;
	@InjectView(R.id.setting_versionName)
	private TextView mTv_versionName;
	@InjectView(R.id.setting_ll_recommend)
	private View mLl_recommend;

	@InjectInit
	private void init() {
		setmTitleText(getString(R.string.setting_common));

		String versionString = AndTools.getVerName(this);
		// The whole name is shown: "1.3.0" shows "V1.3.0", "1.3.10" shows "V1.3.10".
		mTv_versionName.setText("V" + versionString);

		mLl_feedback.setOnClickListener(this);
		mLl_intro.setOnClickListener(this);
		mLl_recommend.setOnClickListener(this);
		mLl_resetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Used only by the intro case; the others start their pages through App.startWithLogin or the
		// share window.
		Intent intent = new Intent();
		// Each case is matched by view id, so a row added to the layout needs both a listener in
		// init and a case here.
		switch (v.getId()) {
		case R.id.setting_ll_feedback:
			// Feedback and password change go through App.startWithLogin with the target class instead of
			// being started directly.
			App.startWithLogin(mContext, FeedbackActivity.class);
			break;
		case R.id.setting_ll_reset_password:
			App.startWithLogin(mContext, ChangePasswordActivity.class);
			break;
		case R.id.setting_ll_intro:
			intent.setClass(CommonSettingActivity.this, FunctionIntroActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_ll_recommend:
			performShare();
			break;
		}
	}

	/**
	 * Builds the share content from string resources for title and text, plus a link and the
	 * launcher icon, and hands it to the popup. The popup is then shown at the bottom centre of
	 * the view with id root, with no offset.
	 */
	private void performShare() {
		SharePopupWindow window = new SharePopupWindow(this);
		ShareModel shareModel = new ShareModel();
		shareModel.setTitle(getString(R.string.share_title));
		shareModel.setText(getString(R.string.share_content));
		shareModel.setUrl("http://upload.app-share.example/SD");
		shareModel.setUmImage(new UMImage(this, R.mipmap.ic_launcher));
		window.setShareContent(shareModel);
		window.showShareWindow();
		window.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When no handler is registered for this request code, nothing happens beyond the default
		// handling.
		UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
