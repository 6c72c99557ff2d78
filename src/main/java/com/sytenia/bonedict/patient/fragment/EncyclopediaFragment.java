/*
 * Hosts three list fragments in a pager that is kept in step with a radio group. Checking a button
 * selects a page, and selecting a page checks the matching button. Views are bound by
 * Handler_Inject during onCreateView, and initViews, marked @InjectInit, wires them together. The
 * adapter is created once and attached one message later, after the current fragment transaction
 * has finished.
 */
package com.sytenia.bonedict.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.NoSlideViewPager;

/**
 * 骨科小百科（主界面第一个Tab）
 * Fragment内嵌Tab：骨科百科、骨折愈合、术后康复三个列表，由顶部按钮切换。
 * support-v4 r7 的 Fragment 没有 getChildFragmentManager()，内嵌的列表交给 Activity 的 FragmentManager。
 */
public class EncyclopediaFragment extends Fragment {

    @InjectView(R.id.view_pager)
    private NoSlideViewPager mPager;
    @InjectView(R.id.encyclopedia_group)
    private RadioGroup mRg_indicator;
    private PagerAdapter mPageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_encyclopedia, container, false);
        Handler_Inject.injectFragment(this, rootView);
        return rootView;
    }

    @InjectInit
    private void initViews() {
        mRg_indicator
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Button ids map to pages 0 to 2, which must match the order in
                        // PagerAdapter.getItem.
                        switch (checkedId) {
                        case R.id.group_encyclopedia:
                            mPager.setCurrentItem(0);
                            break;
                        case R.id.group_heal:
                            mPager.setCurrentItem(1);
                            break;
                        case R.id.group_recovery:
                            mPager.setCurrentItem(2);
                            break;
                        default:
                            break;
                        }
                    }
                });

        mPager.setEnabled(false);
        mPager.setPageMarginDrawable(getResources().getDrawable(
                R.drawable.default_divider));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Positions other than 0 to 2 leave the buttons unchanged; with three pages none
                // occur.
                switch (position) {
                case 0:
                    mRg_indicator.check(R.id.group_encyclopedia);
                    break;
                case 1:
                    mRg_indicator.check(R.id.group_heal);
                    break;
                case 2:
                    mRg_indicator.check(R.id.group_recovery);
                    break;
                }
            }
        });
        // A limit of 3 covers both neighbours of any page, so all three lists are kept once they
        // have been created.
        mPager.setOffscreenPageLimit(3);
        // If the view is recreated on the same fragment instance, the existing adapter is reused
        // instead of a second one being built on the same FragmentManager.
        if (mPageAdapter == null) {
            mPageAdapter = new PagerAdapter(getFragmentManager());
        }
        // The adapter runs transactions on the activity's FragmentManager, which is still running
        // the one that adds this fragment (MainActivity's pager measures the new view at once):
        // setting it now would re-enter executePendingTransactions. So it is set afterwards.
        mPager.post(new Runnable() {

            @Override
            public void run() {
                mPager.setAdapter(mPageAdapter);
                // Selects the first list explicitly once the adapter is attached.
                mPager.setCurrentItem(0);
            }
        });
    }

    /**
     * FragmentPagerAdapter keeps each page fragment in the given manager, tagged by pager id and
     * position, and calls getItem only when no such fragment exists yet.
     */
    class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
            case 0:
                return BoneEncyclopediaFragment.newInstance();
            case 1:
                return BoneHealFragment.newInstance();
            // Covers position 2, the last of the three pages.
            default:
                return OperationRecoveryFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must match the three buttons and the cases in getItem and onPageSelected.
            return 3;
        }
    }
}
