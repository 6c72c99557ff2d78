/*
 * Shows a pull-to-refresh list of guide articles under an auto-scrolling banner pager, and leaves
 * the actual requests to subclasses through fetchData and loadMore. A full fetch, on first load or
 * on pull-down, replaces mListInfos, refreshes InfoAdapter and rebuilds the banners from flagged
 * items. The footer button calls loadMore, which appends to the same list. The banner pager, its
 * dots and its title all read mBanners and count, and page positions map onto banners by modulo.
 * Tapping a list row or a banner opens the article detail screen with that item's textbook gid.
 */
package com.sytenia.bonedict.patient.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectPause;
import com.android.pc.ioc.inject.InjectResume;
import com.android.pc.util.Handler_Inject;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.EncyclopediaArticleDetailActivity;
import com.sytenia.bonedict.patient.custom.AutoScrollViewPager;
import com.sytenia.bonedict.patient.custom.SwipeRefreshLayout;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideModel;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EncyclopediaBaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    protected View mRootView;
    private InfoAdapter mInfoAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;


 
    /**
     * Header pager that shows the banners. It is sized to 16:9 in initHeaderView and auto-scrolls
     * only while the fragment is resumed.
     */
    private AutoScrollViewPager mPosterPager;
 
    /**
     * Last selected pager position, stored raw and not reduced modulo the banner count, so a
     * rebuilt adapter reopens at the same page.
     */
    private int mCurrentPosterIndex = 0;
 

 
    private RelativeLayout mIndicatorLayout;
    private TextView mBannerTitle;
    private LinearLayout mPointerLayout;
 
    private ListView mListView;
    private List<OrthorpedicsGuideModel> mBanners = new ArrayList<>();
    /**
     * Protected so subclasses can read the last loaded item as a paging cursor. List rows map to
     * it with an offset of one for the header.
     */
    protected List<OrthorpedicsGuideModel> mListInfos = new ArrayList<>();

    private TextView mLoadMore;

    private ProgressBar mProgressBar;
    private LayoutInflater inflater;

    /**
     * One dot per banner, rebuilt by initPoints. count mirrors their number and is the divisor in
     * every position-to-banner mapping.
     */
    private List<ImageView> points = new ArrayList<>();
    private int count = 0;

 
    /**
     * Nothing here assigns it, so 0 modulo count marks the first dot as current whenever the dots
     * are rebuilt.
     */
    private int index = 0;
    /**
     * Handed to the pager as its auto-scroll interval.
     */
    private static final int DELAY_TIME = 4000;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored because initHeaderView, reached through initViews below, inflates the header with
        // it.
        this.inflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_orthopedics_guide_layout, null);
        Handler_Inject.injectFragment(this, mRootView);
        initViews();
        return mRootView;
    }

    @InjectResume
    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll runs only between onResume and onPause, so a hidden fragment does not keep
        // paging.
        mPosterPager.startAutoScroll();
    }

    @InjectPause
    @Override
    public void onPause() {
        super.onPause();
        mPosterPager.stopAutoScroll();
    }

    /**
     * Banners are the loaded items whose selected flag is "1". They are rebuilt only after a full
     * fetch, never after loadMore. With no match the poster, its banners and dots are left as they
     * were, since the poster's pages and listener index mBanners.
     */
    private void initBanners() {
        List<OrthorpedicsGuideModel> banners = new ArrayList<>();
        for (OrthorpedicsGuideModel orthorpedicsGuideModel : mListInfos) {
            if (TextUtils.equals("1", orthorpedicsGuideModel.getSelected())) {
                banners.add(orthorpedicsGuideModel);
            }
        }

        if (banners.size() > 0) {
            mBanners = banners;
            initPoints();
            initPoster();
        }
    }

    protected void initViews() {
        //init list view
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(android.R.color.white,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mListView = (ListView) mRootView.findViewById(R.id.listview);
        // The header and footer are added before setAdapter, which ListView on older Android
        // releases requires. The header takes position 0, which the item click listener offsets.
        mListView.addHeaderView(initHeaderView());
        mListView.addFooterView(initFooterView());
        mInfoAdapter = new InfoAdapter();
        mListView.setAdapter(mInfoAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // The first load starts as soon as the views exist and uses the same fetchData path as
        // pull-to-refresh.
        initData();

    }

    private void initData() {
        fetchData(new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                // The spinner is cleared on both success and failure, so a failed request does not
                // leave the refresh indicator running.
                mSwipeRefreshLayout.setRefreshing(false);
                // The list is replaced, not appended to, so a refresh after several loadMore pages
                // drops back to the first page.
                mListInfos.clear();
                List<OrthorpedicsGuideModel> list = orthorpedicsGuideEntity.getResult_data();
                    mListInfos.addAll(list);
                mInfoAdapter.notifyDataSetChanged();
                // Banners are derived only after the list is filled, because they are picked from
                // mListInfos.
                initBanners();
            }

            @Override
            public void failure(RetrofitError error) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private View initFooterView() {
        // The footer holds the load-more button and a progress bar, and loadMore swaps their
        // visibility while a page is pending.
        View rootView = View.inflate(getActivity(), R.layout.load_more_layout, null);
        mLoadMore = (TextView) rootView.findViewById(R.id.load_more);
        mLoadMore.setOnClickListener(this);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        return rootView;
    }
    private View initHeaderView() {
        // Uses the inflater stored in onCreateView, so it must run after that assignment.
        View headerView = inflater.inflate(R.layout.orthopedics_guide_list_header_layout, null);
        int width = AndTools.getScreenWidth(getActivity());
        mPosterPager = (AutoScrollViewPager) headerView.findViewById(R.id.poster_pager);
        // The banner height follows a 16:9 ratio of the screen width with integer division. For
        // example, a width of 1080 px gives 1080 * 9 / 16 = 607 px.
        int height = width * 9 / 16;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPosterPager.getLayoutParams();
        layoutParams.height = height;
        mPosterPager.setLayoutParams(layoutParams);
        mIndicatorLayout = (RelativeLayout) headerView.findViewById(R.id.indicator_layout);
        mPointerLayout = (LinearLayout) headerView.findViewById(R.id.pointer_layout);
        mBannerTitle = (TextView) headerView.findViewById(R.id.indicator_text);
        return headerView;
    }

    private void initPoints() {
        // count is refreshed here, before initPoster builds the adapter that divides by it.
        count = mBanners.size();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(8, 15, 8, 15);
        // Old dots are removed first, so a refresh with fewer banners leaves no stale dots behind.
        mPointerLayout.removeAllViews();
        points.clear();
        for (int i = 0; i < count; i ++) {
            ImageView point = new ImageView(getActivity());
            if (i == index % count) {
                point.setBackgroundResource(R.mipmap.feature_point_cur);
            } else {
                point.setBackgroundResource(R.mipmap.feature_point);
            }

            point.setLayoutParams(lp);
            points.add(point);
            mPointerLayout.addView(point);
        }


    }

    private void initPoster() {

        // A new adapter is set on each rebuild so the pager picks up the new mBanners, then the
        // pager returns to the last selected position.
        mPosterPager.setAdapter(new PosterPagerAdapter());
        mPosterPager.setCurrentItem(mCurrentPosterIndex);
        mPosterPager.setInterval(DELAY_TIME);
        mPosterPager.setOnPageChangeListener(new PosterPageChange());
        mPosterPager.setSlideBorderMode(1);
        // Holding the pager pauses auto-scroll, and moving or lifting the finger restarts it.
        // Returning false leaves the event to the pager, so manual swiping still works.
        mPosterPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosterPager.stopAutoScroll();
                        break;
                    case MotionEvent.ACTION_UP:
                        mPosterPager.startAutoScroll();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mPosterPager.startAutoScroll();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Shows the cover placeholder while an image loads and when the uri is empty. It caches
     * results in memory and on disc, so images that reappear in recycled rows and pages can be
     * served from cache.
     */
    private final DisplayImageOptions mPosterImageOption = new DisplayImageOptions.Builder()
            .showStubImage(R.mipmap.bg_h_cover)
            .showImageForEmptyUri(R.mipmap.bg_h_cover)
            .cacheInMemory()
            .cacheOnDisc()
            .build();

    /**
     * Resolves the id to a URL and hands it to the image loader. Only the completion callback has
     * work: it switches the view to FIT_XY so the loaded bitmap fills its bounds.
     */
    private void displayImage(String urlId, final ImageView imageView) {
        String url = imageUrlOf(urlId);
        ImageLoader.getInstance().displayImage(url, imageView, mPosterImageOption, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
    private String imageUrlOf(String urlId){
        // The base host comes from the bonedict.server system property, with a built-in fallback.
        // The id is appended as the gid query parameter, so id 42 ends in
        // /SDpic/common/picSelect?gid=42.
        return System.getProperty("bonedict.server", "http://upload.images.example") + "/SDpic/common/picSelect?gid=" + urlId;
    }

    @Override
    public void onRefresh() {
        // Handles the result the same way as initData: the list is replaced and the banners are
        // rebuilt.
        fetchData(new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                mSwipeRefreshLayout.setRefreshing(false);
                mListInfos.clear();
                mListInfos.addAll(orthorpedicsGuideEntity.getResult_data());

                mInfoAdapter.notifyDataSetChanged();
                initBanners();
            }

            @Override
            public void failure(RetrofitError error) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The base versions of fetchData and loadMore request nothing and never invoke the callback.
     * Subclasses override both to issue the request and forward its result.
     */
    protected void fetchData(Callback<OrthorpedicsGuideEntity> callback) {
    }

    protected void loadMore(Callback<OrthorpedicsGuideEntity> callback) {
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.load_more:
                loadMore();
                break;

            default:break;
        }
    }

    private void loadMore() {
        // The button stays hidden behind the progress bar until the callback runs, so it cannot be
        // tapped again while a page is pending.
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadMore.setVisibility(View.GONE);
        loadMore(new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                mProgressBar.setVisibility(View.GONE);
                mLoadMore.setVisibility(View.VISIBLE);
                List<OrthorpedicsGuideModel> list = orthorpedicsGuideEntity.getResult_data();
                // New items are appended without rebuilding the banners, as initBanners describes.
                mListInfos.addAll(list);
                // An empty page: nothing follows the last item, and the footer says so.
                mLoadMore.setText(list.isEmpty() ? R.string.listView_footer_noMore
                        : R.string.listView_footer_hint_normal);

                mInfoAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                mProgressBar.setVisibility(View.GONE);
                mLoadMore.setVisibility(View.VISIBLE);
            }
        });
    }

    final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position 0 is the header view
            if (position >= 1 && position <= mListInfos.size()) {
                // The upper bound excludes the footer, which sits at position mListInfos.size() +
                // 1. With 10 items, rows 1 to 10 map to indices 0 to 9.
                String gid = mListInfos.get(position - 1).getTextbookGid();
                EncyclopediaArticleDetailActivity.launch(getActivity(), gid, false);
            }
        }
    };

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        ImageView imageView;
        TextView content;
        TextView name;
        TextView time;
    }


    /**
     * Rows map one-to-one onto mListInfos. ListView adds the header and footer itself, so getCount
     * leaves them out.
     */
    class InfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mListInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View rawView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View view = rawView;
            if (view == null ) {
                viewHolder = new ViewHolder();
                view = View.inflate(getActivity(), R.layout.orthopedics_guide_list_layout, null);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageview);
                viewHolder.content = (TextView) view.findViewById(R.id.content);
                viewHolder.name = (TextView) view.findViewById(R.id.author);
                viewHolder.time = (TextView) view.findViewById(R.id.time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            OrthorpedicsGuideModel infoItem = mListInfos.get(position);
            // The image is requested again on every bind, recycled rows included, so the row shows
            // this item's picture rather than the previous one.
            displayImage(infoItem.getPic(), viewHolder.imageView);
            viewHolder.content.setText(infoItem.getTitle());
            viewHolder.name.setText(infoItem.getAuthor());
            String time = infoItem.getPublish();
            // Shows characters 5 to 15 of the publish string, which is 11 characters. A string
            // shorter than 16 characters throws here and is shown whole in the catch branch.
            try {
                viewHolder.time.setText(time.substring(5, 16));
            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.time.setText(time);
            }
            return view;
        }
    }

    /**
     * Keeps the dots and the title in step with the pager: every dot is reset, then the dot at
     * position % count is marked and that banner's title is shown.
     */
    class PosterPageChange implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Saved so initPoster can restore the same page after the banners are rebuilt.
            mCurrentPosterIndex = position;
            for (int i = 0; i < count; i ++) {
                points.get(i).setBackgroundResource(R.mipmap.feature_point);
            }
            // For example, with 3 banners, position 7 marks dot 1 (7 % 3 = 1).
            points.get(position % count).setBackgroundResource(R.mipmap.feature_point_cur);
            mBannerTitle.setText(mBanners.get(position % count).getTitle());
        }
    }
 
    /**
     * Reports Integer.MAX_VALUE pages so swiping appears endless. Each page position is reduced
     * modulo count to pick a banner.
     */
    class PosterPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);

            // The banner index is computed once here and fixed into the click listener, so a tap
            // opens the banner this page shows.
            displayImage(mBanners.get(position % count).getPic(), imageView);
            container.addView(imageView);
            imageView.setOnClickListener(new PosterClickListener(position % count));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are the plain ImageViews added in instantiateItem, so removing the object
            // removes the page.
            container.removeView((ImageView)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Stops auto-scroll before opening the banner's article. onResume restarts it when the
     * fragment comes back.
     */
    class PosterClickListener implements View.OnClickListener {
        private int position;
        private final String detail = "#p=detail";
        public PosterClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            mPosterPager.stopAutoScroll();
            OrthorpedicsGuideModel banner = mBanners.get(position);
            String gid = banner.getTextbookGid();
            EncyclopediaArticleDetailActivity.launch(getActivity(), gid, false);
        }
    }

}
