/*
 * Shows a paged list of orthopedics guide articles fetched through EncyclpediaManager and opens an
 * article's detail screen when a row is tapped. fetchData requests COUNT_PAGE items starting from
 * the cursor mStartId. Its success callback clears the rows for a first page, appends the new
 * items, moves the cursor to the last item's id and turns load-more on or off. onRefresh resets
 * the cursor before fetching, and onLoadMore keeps it. onResume refreshes when the static flag
 * isRequestRefresh is set.
 */
package com.sytenia.bonedict.patient.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.xlist.XListView;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideModel;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的收藏页面
 */
@InjectLayer(R.layout.activity_myfavorites)
public class MyFavoritesActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Public and static so it can be raised from outside this activity; a successful fetch clears
     * it again.
     */
    public static boolean isRequestRefresh = false;
    /**
     * Paging cursor: null means the next fetch is a first page; otherwise it holds the tbId of the
     * last item already shown.
     */
    private String mStartId;
    private static final int COUNT_PAGE = 10;
    @InjectView(R.id.myFavorites_listView)
    private XListView mListView;

    @InjectView(R.id.myFavorites_emptyView)
    private View mEmptyView;

    private List<OrthorpedicsGuideModel> mListInfos;
    private InfoAdapter mAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        if (isRequestRefresh) {
            onRefresh();
        }
    }

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_myFavorites));
        mListInfos = new ArrayList<>();
        mAdapter = new InfoAdapter();
        mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        fetchData();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Click positions run one ahead of mListInfos indices, so position 1 opens the
                // first article.
                EncyclopediaArticleDetailActivity.launch(mContext,mListInfos.get(position-1).getTextbookGid(),true);
            }
        });
        // Tapping the empty view retries from the first page.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });
    }

    private void fetchData() {
        // The cursor is copied so the callback decides between first page and next page by the
        // value that was sent, not by whatever mStartId holds when the reply arrives.
        final String startId = mStartId;
        LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(null,startId, COUNT_PAGE,0,"1", new Callback<OrthorpedicsGuideEntity>() {
            @Override
            public void success(OrthorpedicsGuideEntity orthorpedicsGuideEntity, Response response) {
                LoadingDialog.dismiss(mContext);
                mListView.stopRefresh();
                mListView.stopLoadMore();
                isRequestRefresh = false;
                // A first page replaces the rows, here where the adapter is told of it below.
                if (startId == null) {
                    mListInfos.clear();
                }
                List<OrthorpedicsGuideModel> infos = orthorpedicsGuideEntity.getResult_data();
                int size = infos == null ? 0 : infos.size();
                if (infos != null && size > 0) {
                    mEmptyView.setVisibility(View.GONE);
                    // A short page means the end was reached: 7 items against a COUNT_PAGE of 10
                    // turns pull-to-load off, while a full 10 keeps it on.
                    if (size < COUNT_PAGE) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                    // The next request starts from this page's last tbId.
                    mStartId = infos.get(size - 1).getTbId();
                    mListInfos.addAll(infos);
                } else {
                    // An empty reply shows the empty view only while no cursor is set, so an empty
                    // later page leaves the existing rows visible.
                    if (mStartId == null) mEmptyView.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                // On failure the rows and cursor stay unchanged, so a retry asks for the same
                // page.
                LoadingDialog.showInViewWithoutIndicator(mContext, error.getMessage(), 2f);
            }
        });

    }

    @Override
    public void onRefresh() {
        // Resetting the cursor makes the response replace the list instead of appending to it.
        mStartId = null;
        fetchData();
    }

    @Override
    public void onLoadMore() {
        // Fetches with the current cursor, so the new items are appended after the rows already
        // shown.
        fetchData();
    }

    class InfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses the row view and its cached ViewHolder when the list passes one back, and
         * inflates a new row only when view is null.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(mContext, R.layout.orthopedics_guide_list_layout, null);
                viewHolder.imageView = ((ImageView) view.findViewById(R.id.imageview));
                viewHolder.content = ((TextView) view.findViewById(R.id.content));
                viewHolder.name = ((TextView) view.findViewById(R.id.author));
                viewHolder.time = ((TextView) view.findViewById(R.id.time));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            OrthorpedicsGuideModel infoItem = mListInfos.get(position);
            ImageUtils.setImage(infoItem.getPic(), viewHolder.imageView);
            viewHolder.content.setText(infoItem.getTitle());
            viewHolder.name.setText(infoItem.getAuthor());
            String time= infoItem.getPublish();
            try {
                // Keeps characters 5 to 15 of the publish string, eleven in all; a null or shorter
                // string throws, and the catch shows the raw value instead.
                time=time.substring(5,16);
                viewHolder.time.setText(time);
            }catch (Exception e){
                e.printStackTrace();
                viewHolder.time.setText(infoItem.getPublish());
            }
            return view;
        }
    }

    class ViewHolder {
        ImageView imageView;
        TextView content;
        TextView name;
        TextView time;
    }
}
