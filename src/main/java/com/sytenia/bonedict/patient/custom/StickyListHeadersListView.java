/*
 * Each ListView row is a WrapperView built by SectionAdapter, which places a group header above
 * the first item of each group. A second header view, for the group at the top, is a direct child
 * of this FrameLayout drawn over the list. Every scroll callback runs updateStickyHeader. It finds
 * the group of the first visible row, asks the adapter for a header only when that group differs
 * from mStickyHeaderPosition, and shifts the header up as the next group's first row approaches.
 * The data observer resets mStickyHeaderPosition to -1, so the next scroll fetches the header
 * again.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 带分组头的列表：StickyListHeadersAdapter里headerId相同的相邻条目为一组，每组第一条上方显示该组的头；
 * 列表向上滚动后，当前组的头固定在顶部，下一组的头到达时把它推上去。
 * 外层是FrameLayout，里面是真正的ListView和固定在顶部的头（固定的头是真实的子View，可以点击）。
 * 条目位置与不带分组头时相同（addHeaderView加的头仍占前面的位置）。
 */
public class StickyListHeadersListView extends FrameLayout {

    private final ListView mList;
    private StickyListHeadersAdapter mAdapter;
    private View mStickyHeader;
    /**
     * Adapter position of the group start whose header mStickyHeader shows; -1 means none and
     * forces the next update to fetch one.
     */
    private int mStickyHeaderPosition = -1;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Header contents may have changed with the data: ask the adapter again.
            mStickyHeaderPosition = -1;
        }

        @Override
        public void onInvalidated() {
            mStickyHeaderPosition = -1;
        }
    };

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new ListView(context);
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader();
            }
        });
    }

    public void addHeaderView(View v) {
        mList.addHeaderView(v);
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        // The old adapter is unregistered so its later changes no longer reset the cache.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mStickyHeaderPosition = -1;
        // A fresh SectionAdapter each time; it reads mAdapter directly, so it always wraps the
        // adapter set last.
        mList.setAdapter(new SectionAdapter());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    private boolean isSectionStart(int position) {
        // Position 0 always starts a group; otherwise the ids of neighbours are compared. E.g. ids
        // [1, 1, 2, 2] start groups at 0 and 2.
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    private int sectionStartOf(int position) {
        // Walks back one row at a time and ends at 0 at the latest, since position 0 always starts
        // a group; the cost grows with the length of the group.
        while (!isSectionStart(position)) {
            position--;
        }
        return position;
    }

    /**
     * Shows the header of the first visible item's group at the top once that group's own header has
     * scrolled (partly) out of sight; hides it while the group's first row is fully shown.
     */
    private void updateStickyHeader() {
        // ListView positions include views added by addHeaderView, so their count is subtracted.
        // With one such view and first visible position 3, the adapter position is 2; while the
        // added view itself is on top, first is negative and the sticky header is hidden.
        int first = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
        View firstChild = mList.getChildAt(0);
        if (mAdapter == null || firstChild == null || first < 0 || first >= mAdapter.getCount()
                || (isSectionStart(first) && firstChild.getTop() >= 0)) {
            if (mStickyHeader != null) {
                mStickyHeader.setVisibility(View.GONE);
            }
            return;
        }
        int section = sectionStartOf(first);
        if (section != mStickyHeaderPosition || mStickyHeader == null) {
            // The current sticky view is offered for reuse; the adapter may fill it or return a
            // different view.
            View header = mAdapter.getHeaderView(section, mStickyHeader, this);
            // A different view means the old one was not reused, so it is swapped out of this
            // layout.
            if (header != mStickyHeader) {
                if (mStickyHeader != null) {
                    removeView(mStickyHeader);
                }
                // Clickable, so taps on it never reach the row underneath.
                header.setClickable(true);
                addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Added while the list lays out, so this pass would leave it unmeasured: size it now.
                header.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                header.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + header.getMeasuredWidth(), getPaddingTop() + header.getMeasuredHeight());
                mStickyHeader = header;
            }
            mStickyHeaderPosition = section;
        }
        mStickyHeader.setVisibility(View.VISIBLE);
        // The next group's header pushes this one up as it arrives.
        int offset = 0;
        // Starts at 1 because child 0 is the first row itself; stops at the first later row that
        // starts a group.
        for (int i = 1; i < mList.getChildCount(); i++) {
            int position = first + i;
            if (position >= mAdapter.getCount()) {
                break;
            }
            if (isSectionStart(position)) {
                // E.g. a 50 px header and the next group's row at top 30 give -20, so the header
                // slides up by the overlap; a row lower than the header height gives a positive
                // value, which min clamps to 0.
                offset = Math.min(0, mList.getChildAt(i).getTop() - mStickyHeader.getHeight());
                break;
            }
        }
        mStickyHeader.setTranslationY(offset);
    }

    /**
     * Puts the group header above the first row of each group; other rows are the adapter's own.
     */
    private class SectionAdapter implements ListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any WrapperView can be reused: its former item and header are passed back to the
            // adapter as convertView.
            WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(getContext());
            View item = mAdapter.getView(position, wrapper.mItem, wrapper);
            View header = null;
            if (isSectionStart(position)) {
                // Rows that do not start a group keep header null, so update drops any header a
                // recycled wrapper still held.
                header = mAdapter.getHeaderView(position, wrapper.mHeader, wrapper);
                // Clickable, so a tap on the header is consumed by it rather than reported as a
                // click on the row.
                header.setClickable(true);
            }
            wrapper.update(header, item);
            return wrapper;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers that ListView registers go straight to the wrapped adapter, so one
            // notifyDataSetChanged both refreshes the list and resets the sticky cache.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * One list row: the group header (if any) above the item.
     */
    private static class WrapperView extends LinearLayout {
        private View mHeader;
        private View mItem;

        WrapperView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void update(View header, View item) {
            // When the views are the same as last time there is nothing to rebuild, which spares a
            // relayout each time a recycled row is bound again.
            if (header == mHeader && item == mItem) {
                return;
            }
            removeAllViews();
            if (header != null) {
                addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ViewGroup.LayoutParams lp = item.getLayoutParams();
            // The item keeps its own height, whether fixed, MATCH_PARENT or WRAP_CONTENT, while
            // its width is forced to fill the row.
            int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            mHeader = header;
            mItem = item;
        }

        /**
         * ListView fires item clicks only on rows without focusable children; a header's buttons
         * must not take the row's click away, so only the item counts.
         */
        @Override
        public boolean hasFocusable() {
            return mItem != null && mItem.hasFocusable();
        }

        @Override
        public boolean hasExplicitFocusable() {
            return mItem != null && mItem.hasExplicitFocusable();
        }
    }
}
