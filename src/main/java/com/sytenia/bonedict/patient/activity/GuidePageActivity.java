/*
 * Shows a fixed set of full-screen guide images in a ViewPager, with one dot indicator per image
 * that follows the selected page. The button appears only on the last page and calls enterApp.
 * enterApp saves the already-shown flag in the common preferences file, then opens the main or
 * login screen depending on whether the user is signed in. It finishes this screen, so back does
 * not return to the guide.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/***
 * 引导页：首次启动时展示，最后一页的按钮进入应用
 */
@InjectLayer(R.layout.activity_guide)
public class GuidePageActivity extends BaseActivity {

	/**
	 * The length of this array sets both the page count and the dot count, so adding an image adds
	 * a page and a dot.
	 */
	private static final int[] GUIDE_IMAGES = { R.mipmap.index1,
			R.mipmap.index2, R.mipmap.index3, R.mipmap.index4 };

	@InjectView(R.id.viewPager_layout)
	private ViewPager mViewPager;
	@InjectView(R.id.pointer_layout)
	private LinearLayout mPointerLayout;

	private List<ImageView> mPoints = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsShowActionBar(false);
		super.onCreate(savedInstanceState);
	}

	@InjectInit
	private void init() {
		initPoints();
		mViewPager.setAdapter(new GuidePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updatePoints(position);
			}
		});
		// Selecting page 0 on a new adapter need not fire onPageSelected, which is why initPoints
		// already marks the first dot.
		mViewPager.setCurrentItem(0);
	}

	private void initPoints() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, not dp, so the dot spacing varies with screen density.
		lp.setMargins(8, 15, 8, 15);
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView point = new ImageView(this);
			point.setLayoutParams(lp);
			// Dots are added in page order, so a dot's index in mPoints equals its page position.
			mPoints.add(point);
			mPointerLayout.addView(point);
		}
		updatePoints(0);
	}

	private void updatePoints(int position) {
		for (int i = 0; i < mPoints.size(); i++) {
			// For example, with four pages and position 2, the third dot gets the current image
			// and the other three the normal one.
			if (i == position) {
				mPoints.get(i).setBackgroundResource(R.mipmap.feature_point_cur);
			} else {
				mPoints.get(i).setBackgroundResource(R.mipmap.feature_point);
			}
		}
	}

	/**
	 * 记下引导页已展示过，之后和启动界面一样：已登录进主界面，否则进登录界面。
	 * launchActivity 读的是 "sp_name_common" 里的标记，所以先切到同一个文件再保存。
	 */
	private void enterApp() {
		SPUtils.setSp("sp_name_common");
		SPUtils.save("sp_key_boot_first_no", true);

		Intent intent = new Intent();
		if (AuthManager.getInstance().isAuthenticated()) {
			intent.setClass(this, MainActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
			// Only the login route carries this extra.
			intent.putExtra("extra_flag_from_activity_launch", true);
		}
		startActivity(intent);
		// Finishing removes the guide from the back stack.
		finish();
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_IMAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(GuidePageActivity.this).inflate(
					R.layout.item_viewpager_guide, container, false);
			page.findViewById(R.id.rl_bg).setBackgroundResource(
					GUIDE_IMAGES[position]);
			Button start = (Button) page.findViewById(R.id.bt_start);
			// 只有最后一页显示“立即体验”
			if (position == GUIDE_IMAGES.length - 1) {
				start.setVisibility(View.VISIBLE);
				start.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						enterApp();
					}
				});
			} else {
				start.setVisibility(View.GONE);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view. If the page is shown again, instantiateItem inflates it anew.
			container.removeView((View) object);
		}
	}
}
