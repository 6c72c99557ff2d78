/*
 * Extends ListView with a header whose height follows vertical drags at the top of the list, and a
 * clickable footer. onTouchEvent tracks raw y between moves and feeds a damped delta into the
 * header height. On release it starts a refresh if the header was pulled past mHeaderHeight, then
 * animates the header back through resetHeaderHeight. mPullRefreshing and mPullLoading block
 * repeat callbacks until stopRefresh or stopLoadMore clear them. The header height lives in the
 * layout params of mHeaderContent, so every change goes through the get/set helpers.
 */
package com.sytenia.bonedict.patient.custom.xlist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytenia.bonedict.patient.R;

/**
 * 带下拉刷新头和“加载更多”尾的ListView。
 * 头部是列表的第0项（不可点击），所以条目位置比数据下标大1。在列表顶部向下拖动展开头部，
 * 拖过头部高度后松手即回调onRefresh，直到stopRefresh收起。
 * 尾部默认隐藏，setPullLoadEnable(true)后显示，点击它回调onLoadMore，直到stopLoadMore。
 */
public class XListView extends ListView {

    /**
     * Each callback fires once per cycle; the list then stays in that state until the matching
     * stop method is called.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // 手指拖动距离与头部展开高度之比
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Full header height; pulling past it switches the hint to release_to_refresh, and releasing
     * there starts a refresh.
     */
    private static final int HEADER_HEIGHT_DP = 60;
    private static final long RESET_DURATION = 200;

    private IXListViewListener mListener;
    /**
     * -1 marks that no gesture is being tracked.
     */
    private float mLastY = -1;

    private final View mHeaderContent;
    private final TextView mHeaderHint;
    private final View mHeaderProgress;
    private final int mHeaderHeight;
    /**
     * Kept so that a new drag or a new reset can cancel a fold still in progress.
     */
    private ValueAnimator mHeaderAnimator;
    private boolean mPullRefreshing = false;

    private final View mFooterContent;
    private final TextView mFooterHint;
    private final View mFooterProgress;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels: at density 2 the header is 120 px.
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);

        View header = View.inflate(context, R.layout.header_list_refresh, null);
        mHeaderContent = header.findViewById(R.id.head_view);
        mHeaderHint = (TextView) header.findViewById(R.id.state_tv);
        mHeaderProgress = header.findViewById(R.id.refreshing_icon);
        // Added as a non-selectable row with no data, so it occupies position 0 and ignores
        // clicks.
        addHeaderView(header, null, false);

        View footer = View.inflate(context, R.layout.footer_list_load_more, null);
        mFooterContent = footer.findViewById(R.id.loadmore_view);
        mFooterHint = (TextView) footer.findViewById(R.id.loadstate_tv);
        mFooterProgress = footer.findViewById(R.id.loading_icon);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Only the content is hidden, so the footer row stays in the list until
        // setPullLoadEnable(true) shows it.
        mFooterContent.setVisibility(GONE);
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooterContent.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        // Calls made while not refreshing do nothing.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgress.setVisibility(GONE);
            mHeaderHint.setText(R.string.pull_to_refresh);
            // With mPullRefreshing now false, this folds the header to 0.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterProgress.setVisibility(GONE);
            mFooterHint.setText(R.string.listView_footer_hint_normal);
        }
    }

    private void startRefresh() {
        mPullRefreshing = true;
        mHeaderProgress.setVisibility(VISIBLE);
        mHeaderHint.setText(R.string.refreshing);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Footer clicks while disabled or already loading are ignored.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterProgress.setVisibility(VISIBLE);
        mFooterHint.setText(R.string.loading);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderVisibleHeight() {
        // The layout height doubles as the visible height; setHeaderVisibleHeight keeps it at 0 or
        // more.
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        if (mHeaderAnimator != null) {
            // Cancelled so a running fold does not fight the finger.
            mHeaderAnimator.cancel();
        }
        setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) delta);
        if (!mPullRefreshing) {
            mHeaderHint.setText(getHeaderVisibleHeight() > mHeaderHeight
                    ? R.string.release_to_refresh : R.string.pull_to_refresh);
        }
        // Pins the list to its first row while the header grows, so the header stays in view.
        setSelection(0);
    }

    /**
     * Folds the header back: fully while idle, to its own height while refreshing.
     */
    private void resetHeaderHeight() {
        int from = getHeaderVisibleHeight();
        // While refreshing, a header pulled to 200 px folds to 120 (with a 120 px header), and one
        // at 80 px stays at 80; when idle it folds to 0.
        int to = mPullRefreshing ? Math.min(from, mHeaderHeight) : 0;
        if (from == to) {
            return;
        }
        if (mHeaderAnimator != null) {
            mHeaderAnimator.cancel();
        }
        mHeaderAnimator = ValueAnimator.ofInt(from, to);
        mHeaderAnimator.setDuration(RESET_DURATION);
        mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        mHeaderAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The down event may have gone to a row, so the first move can be the first event seen here.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used so the delta is not skewed as the growing header
                // moves the list under the finger.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header changes only when the top of the list is shown; a closed header opens
                // only on a downward drag, but an open one also shrinks on upward drags.
                if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    // Damping: a 90 px drag grows the header by 50 px.
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only from idle and only past full height; resetHeaderHeight
                    // then folds to that height or to 0.
                    if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                break;
            default:
                break;
        }
        // The list still handles every event, so ordinary scrolling and row clicks keep working.
        return super.onTouchEvent(ev);
    }
}
