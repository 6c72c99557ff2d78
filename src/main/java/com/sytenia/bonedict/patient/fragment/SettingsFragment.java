/*
 * Shows the account header and a menu of personal sections, and opens each section's screen on
 * tap. Handler_Inject fills the view fields in onCreateView, and init wires them to this
 * fragment's onClick. onResume refreshes the header on every return. It reads the locally stored
 * user when signed in and shows the default avatar and texts when signed out, so a login or logout
 * elsewhere shows up once the fragment resumes.
 */
package com.sytenia.bonedict.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.CommonSettingActivity;
import com.sytenia.bonedict.patient.activity.DoctorListActivity;
import com.sytenia.bonedict.patient.activity.LoginActivity;
import com.sytenia.bonedict.patient.activity.MyDeviceActivity;
import com.sytenia.bonedict.patient.activity.MyFavoritesActivity;
import com.sytenia.bonedict.patient.activity.MyPlansActivity;
import com.sytenia.bonedict.patient.activity.UserInfoActivity;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.utils.ImageUtils;

public class SettingsFragment extends Fragment implements View.OnClickListener{

	/**
	 * Clickable rows; init registers this fragment as their click listener.
	 */
	@InjectView(R.id.setting_ll_myDoctors)
	private View mV_myDoctors;
	@InjectView(R.id.setting_ll_myPlans)
	private View mV_myPlans;
	@InjectView(R.id.setting_ll_myDevices)
	private View mV_myDevices;
	@InjectView(R.id.setting_ll_myFavorites)
	private View mV_myFavorites;
	@InjectView(R.id.setting_ll_common)
	private View mV_common;
	@InjectView(R.id.setting_rl_userInfo)
	private View mV_userInfo;
	@InjectView(R.id.setting_iv_user_avatar)
	private ImageView mIv_avatars;
	@InjectView(R.id.setting_tv_userName)
	private TextView mTv_userName;
	@InjectView(R.id.setting_tv_account)
	private TextView mTv_account;
	@InjectView(R.id.steps)
	private TextView mTv_steps;

	/**
	 * Taken from getActivity when the view is created, and used as the context for every launch in
	 * onClick.
	 */
	private Context mContext;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		// Fills the @InjectView fields from rootView; they stay null until this call.
		Handler_Inject.injectFragment(this, rootView);
		mContext = getActivity();
		return rootView;
	}

	@InjectInit
	private void init() {
		mV_userInfo.setOnClickListener(this);
		mV_myDoctors.setOnClickListener(this);
		mV_myPlans.setOnClickListener(this);
		mV_myDevices.setOnClickListener(this);
		mV_common.setOnClickListener(this);
		mV_myFavorites.setOnClickListener(this);
		mTv_steps.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		User user;
		// Rechecked on every resume, since the user may sign in or out on another screen.
		if (AuthManager.getInstance().isAuthenticated()) {
			user = UserManager.getInstance().loadLocalUserInfo();
			// With no stored user, the header keeps whatever it showed before.
			if(user != null){
				ImageUtils.setAvatarsUrl(user.avatars, mIv_avatars);
				mTv_userName.setText(user.name);
				mTv_account.setText(user.Id);
			}
		} else {
			String imageUri = "drawable://" + R.drawable.img_avatar_default;
			ImageUtils.setAvatarsResource(imageUri, mIv_avatars);
			mTv_userName.setText(getString(R.string.userName_setting_default));
			mTv_account.setText(getString(R.string.userNumber_setting_default));
		}
		super.onResume();
	}

	/**
	 * The user info row opens the login screen when signed out. Doctors, plans, devices and
	 * favorites pass their target class to App.startWithLogin. Common settings opens with no check.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_rl_userInfo:
			// The target is chosen at click time, so it follows the current sign-in state.
			Intent intent = new Intent();
			if(AuthManager.getInstance().isAuthenticated()){
				intent.setClass(mContext, UserInfoActivity.class);
			}else {
				intent.setClass(mContext, LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.setting_ll_myDoctors:
			App.startWithLogin(mContext, DoctorListActivity.class);
			break;
		case R.id.setting_ll_myPlans:
			App.startWithLogin(mContext, MyPlansActivity.class);
			break;
		case R.id.setting_ll_myDevices:
			App.startWithLogin(mContext, MyDeviceActivity.class);
			break;
		case R.id.setting_ll_myFavorites:
			App.startWithLogin(mContext, MyFavoritesActivity.class);
			break;
		case R.id.setting_ll_common:
				startActivity(new Intent(mContext, CommonSettingActivity.class));
			break;
		default:
			break;
		}
	}
	
}
