/*
 * Base for the app's screens. On create it either builds a custom action bar with a back arrow, a
 * right icon and a title, or hides the action bar. It also reports resume and pause to the
 * analytics library. Subclasses change the bar through the title and button setters, which use
 * views found while the bar is built. Back, whether from the arrow or the device, first dismisses
 * the shared loading dialog.
 */
package com.sytenia.bonedict.patient.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

	/**
	 * This flag is read once in onCreate, so setIsShowActionBar only takes effect if it is called
	 * before super.onCreate.
	 */
	private boolean mIsShowActionBar = true;

	private ImageView mTitleLeft;
	private ImageView mTitleRight;
	private TextView mTitleText;

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		if (mIsShowActionBar) {
			initActionBar();
		} else {
			getActionBar().hide();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so the analytics library sees each span during which
		// the screen is in front.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@TargetApi(14)
	private void initActionBar() {
		// Window features must be requested before the content view is set, which is why this runs
		// inside onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		Drawable backgroundImage = getResources().getDrawable(
				R.color.color_background);
		getWindow().setBackgroundDrawable(backgroundImage);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setBackgroundDrawable(null);
		getActionBar().setDisplayShowCustomEnabled(true);
		View customView = LayoutInflater.from(this).inflate(
				R.layout.layout_actionbar, null);
		// The title setters rely on these three views, and they stay null when the bar is hidden.
		mTitleLeft = (ImageView) customView
				.findViewById(R.id.title_iv_left_left);
		mTitleRight = (ImageView) customView.findViewById(R.id.title_iv_right);
		mTitleText = (TextView) customView.findViewById(R.id.title_tv_text);
		getActionBar().setCustomView(customView);
		initLeft();
	}

	private void initLeft() {
		mTitleLeft.setVisibility(View.VISIBLE);
		mTitleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity.this.onBackPressed();
			}
		});
	}

	public void setIsShowActionBar(boolean isShowActionBar) {
		this.mIsShowActionBar = isShowActionBar;
	}

	/**
	 * INVISIBLE rather than GONE, so the arrow keeps its space and the title does not shift.
	 */
	public void showLeftButton(boolean isShow) {
		if (isShow)
			mTitleLeft.setVisibility(View.VISIBLE);
		else
			mTitleLeft.setVisibility(View.INVISIBLE);
	}

	public void setmTitleText(String title) {
		mTitleText.setText(title);
	}

	public void setRightImage(int imageId, View.OnClickListener onClick) {
		mTitleRight.setVisibility(View.VISIBLE);
		mTitleRight.setImageResource(imageId);
		mTitleRight.setOnClickListener(onClick);
	}

	public void titleLeftOnClick(View view) {
		onBackPressed();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// The loading dialog tied to this context is closed before the default handling finishes
		// the activity.
		LoadingDialog.dismiss(mContext);
		super.onBackPressed();
	}

}
