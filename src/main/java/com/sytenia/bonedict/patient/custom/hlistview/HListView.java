/*
 * Children sit in one row in content coordinates, and scrolling changes the view's scroll offset
 * through mViewHelper rather than moving the children. fillChildren rebuilds every child when the
 * adapter is set or reports a change. onMeasure sums the children's widths, and onLayout stores
 * the total in mContentWidth, which bounds every scroll. onInterceptTouchEvent takes a gesture
 * from the children once it moves sideways past the slop; onTouchEvent then drags, starts a fling
 * run by mScroller and mFlingRunnable, or maps a tap to an item.
 */
package com.sytenia.bonedict.patient.custom.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Horizontal list: the adapter's views side by side, left to right, scrolled sideways by dragging
 * or flinging. A tap on an item is reported to the OnItemClickListener. Every item has a view of
 * its own (no recycling), which suits the short lists it shows.
 */
public class HListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Any data change rebuilds every child view, not just the changed ones.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	private final ViewHelperFactory.ViewHelperDefault mViewHelper;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mDownX;
	private float mLastX;
	private boolean mIsBeingDragged = false;
	private int mContentWidth = 0;

	/**
	 * Advances the fling one frame at a time and stops reposting once the scroller reports it is
	 * finished.
	 */
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollToClamped(mScroller.getCurrX());
				mViewHelper.postOnAnimation(this);
			}
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewHelper = ViewHelperFactory.create(this);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Clearing here keeps the new adapter from being handed the old adapter's views as
		// convertView.
		removeAllViewsInLayout();
		fillChildren();
	}

	/**
	 * Asks the adapter for every item again, handing each the view it gave last time at that place.
	 */
	private void fillChildren() {
		// The current children are saved before removal so each can be offered again to the item
		// at the same index.
		int oldCount = getChildCount();
		View[] old = new View[oldCount];
		for (int i = 0; i < oldCount; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Old view i is offered only to item i; when the count shrinks, the extra old views
			// are dropped.
			View child = mAdapter.getView(i, i < oldCount ? old[i] : null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			addViewInLayout(child, i, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int totalWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Children without a fixed width are measured at their natural width, so the total can
			// exceed the view and be scrolled.
			int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			totalWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// resolveSize caps the wanted width at the parent's limit, while the content keeps its
		// full width beyond it.
		setMeasuredDimension(resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// E.g. 10 px padding on each side and children of 300 and 400 px: x ends at 710 and the
		// content width is 720.
		mContentWidth = x + getPaddingRight();
		// Fewer or narrower items than before may leave the old scroll offset past the end.
		scrollToClamped(getScrollX());
	}

	private void scrollToClamped(int x) {
		// E.g. content 900 and view 400 give max 500, so 600 becomes 500 and -20 becomes 0;
		// content narrower than the view cannot scroll.
		int max = Math.max(0, mContentWidth - getWidth());
		mViewHelper.setScrollX(Math.max(0, Math.min(x, max)));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastX = mDownX;
			// A touch during a fling stops it and takes over the drag.
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
				// mLastX restarts here, so the first drag step measures from this point, not from
				// the down point, and the content does not jump by the slop distance.
				mLastX = ev.getX();
				// Stops a scrolling parent from taking the gesture back once the sideways drag has
				// begun.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// One tracker per gesture, created on the first event and recycled in endTouch.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastX = mDownX;
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
				mIsBeingDragged = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mIsBeingDragged) {
				// A finger moving 30 px left gives mLastX - x = 30, which raises the scroll offset
				// by 30 and brings items further right into view.
				scrollToClamped(getScrollX() + (int) (mLastX - x));
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinimumVelocity) {
					// Negated because a finger moving right means the scroll offset must fall; the
					// bounds are 0 and the same maximum scrollToClamped uses.
					mScroller.fling(getScrollX(), 0, -velocity, 0, 0, Math.max(0, mContentWidth - getWidth()), 0, 0);
					mViewHelper.postOnAnimation(mFlingRunnable);
				}
			} else {
				// Adding the scroll offset turns the touch point into content coordinates, the
				// same space as the child bounds.
				performClickAt(ev.getX() + getScrollX());
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		default:
			break;
		}
		return true;
	}

	private void endTouch() {
		mIsBeingDragged = false;
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * Reports a click on the item under x (in content coordinates), if there is one.
	 */
	private void performClickAt(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A tap in the padding matches no child and reports nothing.
			if (x >= child.getLeft() && x < child.getRight()) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return;
			}
		}
	}
}
