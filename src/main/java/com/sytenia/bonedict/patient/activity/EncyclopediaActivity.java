/*
 * Shows three orthopedic information pages in a NoSlideViewPager, chosen through a RadioGroup of
 * tabs. Each of the two controls drives the other: checking a tab sets the pager page, and
 * selecting a page checks the matching tab. PagerAdapter creates the fragment for each position
 * and records it in mListFragments. The count of 3 pages is shared by the switch cases, the title
 * array, the offscreen limit and getCount.
 */
package com.sytenia.bonedict.patient.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.widget.RadioGroup;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.NoSlideViewPager;
import com.sytenia.bonedict.patient.fragment.BoneEncyclopediaFragment;
import com.sytenia.bonedict.patient.fragment.BoneHealFragment;
import com.sytenia.bonedict.patient.fragment.OperationRecoveryFragment;

/**
 * 骨科小百科
 */
@InjectLayer(R.layout.activity_orthopedic_guide_layout)
public class EncyclopediaActivity extends BaseActivity {
    private static final String TAG = "OrthopedicsGuideActivity";
    /**
     * This array is indexed by page position in getPageTitle, so it needs one entry for each of
     * the getCount() pages.
     */
    private final int[] FRAGMENT_TITLES = { R.string.recent_conference,
            R.string.attention_conference, R.string.held_conference };
    @InjectView(R.id.view_pager)
    private NoSlideViewPager mPager;
    @InjectView(R.id.encyclopedia_group)
    private RadioGroup mRg_indicator;
    private PagerAdapter mPageAdapter;

    private Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @InjectInit
    private void initViews() {

        // Tab ids map to page positions 0, 1 and 2. Ids that are not listed are ignored.
        mRg_indicator
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
        // This listener checks the tab for the page back, which in turn fires the tab listener.
        // The round trip ends because re-checking the checked id and selecting the current page
        // both do nothing.
        mPager.setOnPageChangeListener(new ViewPagerListener());
        // A limit of 3 covers every page, so switching tabs never tears down a neighbouring
        // fragment's view.
        mPager.setOffscreenPageLimit(3);
        // An existing adapter is reused if one is already set.
        if (mPageAdapter == null) {
            mPageAdapter = new PagerAdapter(getSupportFragmentManager());
        }
        mPager.setAdapter(mPageAdapter);
        // Start page
        mPager.setCurrentItem(0);
    }

    private SparseArray<Fragment> mListFragments;

    class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The SparseArray is created lazily with room for three fragments. append with a key
            // that is already present replaces the old value.
            if (mListFragments == null) {
                mListFragments = new SparseArray<Fragment>(3);
            }
            // Positions 0 to 2 each build a new fragment through its newInstance factory.
            switch (position) {

            case 0:
                mCurrentFragment = BoneEncyclopediaFragment.newInstance();
                break;
            case 1:
                mCurrentFragment = BoneHealFragment.newInstance();
                break;
            case 2:
                mCurrentFragment = OperationRecoveryFragment.newInstance();
                break;
            default:
                break;
            }
            mListFragments.append(position, mCurrentFragment);
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            // This must match the three switch cases, the title array and the three tabs.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(FRAGMENT_TITLES[position]);
        }
    }

    class ViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Selecting a page, whether by swipe or by setCurrentItem, checks the matching tab so that
         * the indicator stays in sync.
         */
        @Override
        public void onPageSelected(int position) {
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
    }

}
