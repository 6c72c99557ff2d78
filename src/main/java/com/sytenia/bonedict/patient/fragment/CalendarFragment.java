/*
 * Hosts the calendar's week and month chart pages in a pager that the user switches with a radio
 * bar, plus a leg picker shown and hidden from an image. The pager's page-selection listener and
 * the bar's checked-change handler drive each other, so each stays in step with the other. Picking
 * a leg broadcasts the leg code with a progress flag, and BaseCalendarFragment receivers reload on
 * it. When the fragment becomes visible, the logged-in user's stored leg is reflected in the
 * picker.
 */
package com.sytenia.bonedict.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.NoSlideViewPager;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

/**
 * 恢复日历主界面
 * Fragment内嵌Tab
 */
public class CalendarFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private View mRootView;
    @InjectView(R.id.calendar_rg)
    private RadioGroup mRg_navigationBar;
    @InjectView(R.id.calendar_viewPager)
    private NoSlideViewPager mViewPager;
    private SectionsPagerAdapter mAdapter;
    @InjectView(R.id.calendar_rg_leg)
    private RadioGroup mRg_leg;
    @InjectView(R.id.calendar_ll_leg)
    private RelativeLayout mRl_leg;
    /**
     * Leg code last picked here, 1 for left and 2 for right, sent in the leg broadcast.
     */
    private String mLeg = "1";
    @InjectView(R.id.calendar_iv_select_leg)
    private ImageView mIv_legSelect;
    /**
     * Slide animations for showing and hiding the leg panel, loaded at the end of init.
     */
    private Animation mAnimIn;
    private Animation mAnimOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        Handler_Inject.injectFragment(this, mRootView);
        return mRootView;
    }

    @InjectInit
    private void init() {
        mIv_legSelect.setOnClickListener(this);
        mRg_leg.setOnCheckedChangeListener(this);
        // One handler serves both radio groups and tells them apart by group id.
        mRg_navigationBar.setOnCheckedChangeListener(this);

        mAdapter = new SectionsPagerAdapter(getFragmentManager());
        // MainActivity's pager measures this view while the activity's FragmentManager is still
        // adding this fragment; setting the adapter now would re-enter executePendingTransactions.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setAdapter(mAdapter);
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mRg_navigationBar.check(R.id.calendar_rg_week);
                        break;
                    case 1:
                        mRg_navigationBar.check(R.id.calendar_rg_month);
                        break;
                }
            }
        });
        mViewPager.setCurrentItem(0);
        mAnimIn = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_top_in);
        mAnimOut = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_top_out);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // The pager can deliver this hint before the views are injected; the null check skips
            // syncing until they exist.
            if (mRg_leg != null) {
                if(AuthManager.getInstance().isAuthenticated()){
                	String userId = AuthManager.getInstance().getAccessToken().getUserId();
                	String whichLeg = SPUtils.getString("sp_key_flag_plan_leg" + userId);//上次的腿部
                	int checkRadioId;
                	// Any stored value other than 1 selects the right leg.
                	if (whichLeg.equals("1")) {
                		checkRadioId = R.id.calendar_rg_leg_left;
                		mIv_legSelect.setImageResource(R.mipmap.bg_select_leg_left);
                	} else {
                		checkRadioId = R.id.calendar_rg_leg_right;
                		mIv_legSelect.setImageResource(R.mipmap.bg_select_leg_right);
                	}
                	int curId = mRg_leg.getCheckedRadioButtonId();
                	// Checking a different button fires onCheckedChanged, which broadcasts the leg
                	// with progress shown and so reloads the chart pages; if the stored leg is
                	// already checked, nothing is sent.
                	if (curId != checkRadioId) {
                		RadioButton checkedBtn = (RadioButton) mRootView.findViewById(checkRadioId);
                		checkedBtn.setChecked(true);
                	}
                	Log.e("setUserVisibleHint","..............."+whichLeg+".....");
                }
                // The leg panel is hidden each time the fragment becomes visible with its views in
                // place, whether or not the user is logged in.
                mRl_leg.setVisibility(View.GONE);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.calendar_rg:
                mRg_navigationBar.check(checkedId);
                switch (checkedId) {
                    case R.id.calendar_rg_week:
                        // When a page swipe checked this button, the pager is set to the page it
                        // already shows, which ends the round trip.
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.calendar_rg_month:
                        mViewPager.setCurrentItem(1);
                        break;
                }
                break;
            case R.id.calendar_rg_leg:
                switch (checkedId) {
                    case R.id.calendar_rg_leg_left:
                        mLeg = "1";
                        mIv_legSelect.setImageResource(R.mipmap.bg_select_leg_left);
                        break;
                    case R.id.calendar_rg_leg_right:
                        mLeg = "2";
                        mIv_legSelect.setImageResource(R.mipmap.bg_select_leg_right);
                        break;
                }
                // Sent on every leg change, including one made from setUserVisibleHint;
                // BaseCalendarFragment reads both extras.
                Intent intent = new Intent("action_change_data_calender_leg");
                intent.putExtra("extra_key_leg", mLeg);
                intent.putExtra("extra_key_flag_progress_request_show", true);
                getActivity().sendBroadcast(intent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_iv_select_leg:
                // Visibility is switched before the animation starts, so each tap follows the
                // panel's current state.
                if (mRl_leg.getVisibility() == View.VISIBLE) {
                    mRl_leg.setVisibility(View.GONE);
                    mRl_leg.startAnimation(mAnimOut);
                } else {
                    mRl_leg.setVisibility(View.VISIBLE);
                    mRl_leg.startAnimation(mAnimIn);
                }
                break;
        }
    }

    /**
     * Two pages: 0 is week, 1 is month, and any other position falls back to week.
     * FragmentPagerAdapter calls getItem only when the manager holds no fragment for a position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = CalendarWeekFragment.newInstance();
                    break;
                case 1:
                    fragment = CalendarMonthFragment.newInstance();
                    break;
                default:
                    fragment = CalendarWeekFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "周";
                    break;
                case 1:
                    title = "月";
                    break;
                default:
                    title = "周";
                    break;
            }
            return title;
        }
    }
}
