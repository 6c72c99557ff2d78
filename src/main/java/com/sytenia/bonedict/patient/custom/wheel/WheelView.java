/*
 * Draws a vertical picker from a WheelAdapter and turns drags and flings into a pixel scroll
 * offset. That offset, position, is the only scroll state. scrollToPosition clamps it, derives
 * currentItem by rounding and notifies changing listeners, and onDraw lays the rows out relative
 * to it. During a drag the offset moves with the finger. On release a Scroller fling starts, which
 * computeScroll steps frame by frame, or justify is called, which snaps to the nearest row. Once
 * the wheel rests on a row, justify ends the scroll session that ACTION_DOWN began.
 */
package com.sytenia.bonedict.patient.custom.wheel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.sytenia.bonedict.patient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical selection wheel: shows visibleItems entries of its adapter, the middle one being the
 * current item (on the shape_wheel_item_current band, larger, followed by the label). Dragging or
 * flinging scrolls it; it always comes to rest on the nearest item.
 */
public class WheelView extends View {

	/**
	 * onMeasure makes the view visibleItems * itemHeight tall, plus padding.
	 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/**
	 * Length in milliseconds of the snap animation that justify starts.
	 */
	private static final int JUSTIFY_DURATION = 200;
	private static final int ITEM_COLOR = 0xFF999999;
	private static final int CURRENT_ITEM_COLOR = 0xFF333333;

	private WheelAdapter adapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	/**
	 * Derived from position by scrollToPosition, so the two must only change together through that
	 * method.
	 */
	private int currentItem = 0;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final TextPaint itemPaint;
	private final TextPaint currentPaint;
	private final Drawable centerDrawable;
	/**
	 * Row pitch in pixels, twice the current-item text size: 20 px text gives 40 px rows.
	 */
	private final int itemHeight;
	/**
	 * Space between the number and the label, and on each side in onMeasure: half the current text
	 * size.
	 */
	private final int gap;

	// Scroll position in pixels: item i sits in the middle when position == i * itemHeight.
	private int position = 0;
	private final Scroller scroller;
	/**
	 * Obtained on the first touch event of a gesture and recycled on up or cancel.
	 */
	private VelocityTracker velocityTracker;
	private final int minimumFlingVelocity;
	private final int maximumFlingVelocity;
	/**
	 * Finger y of the last applied drag step; it moves only by whole applied deltas, so sub-pixel
	 * movement carries over.
	 */
	private float lastY;
	/**
	 * Set on ACTION_DOWN and cleared by justify once resting on a row, so each gesture sends one
	 * started/finished pair.
	 */
	private boolean isScrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		float itemSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.wheelView_text_size), res.getDisplayMetrics());
		float currentSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				res.getInteger(R.integer.wheelView_text_current_size), res.getDisplayMetrics());
		itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(itemSize);
		itemPaint.setColor(ITEM_COLOR);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		currentPaint.setTextSize(currentSize);
		currentPaint.setColor(CURRENT_ITEM_COLOR);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		centerDrawable = res.getDrawable(R.drawable.shape_wheel_item_current);
		itemHeight = (int) (currentSize * 2);
		gap = (int) (currentSize / 2);

		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the item at once (clamped to the adapter's range); changing listeners hear of it.
	 */
	public void setCurrentItem(int index) {
		// With no items there is no valid index to move to.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Stops a running fling or snap so computeScroll does not overwrite the new offset.
		scroller.forceFinished(true);
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		scrollToPosition(index * itemHeight);
	}

	private int getMaxPosition() {
		return (adapter.getItemsCount() - 1) * itemHeight;
	}

	private void scrollToPosition(int newPosition) {
		position = Math.max(0, Math.min(newPosition, getMaxPosition()));
		// Rounds to the nearest row: with itemHeight 40, position 59 gives (59+20)/40 = 1 and
		// position 60 gives 2, so the item switches halfway between rows.
		int index = (position + itemHeight / 2) / itemHeight;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		// Redraws even when the item is unchanged, because the offset within the row has moved.
		invalidate();
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Scrolls to the middle of the current item, or reports the end of scrolling when already there.
	 */
	private void justify() {
		int target = currentItem * itemHeight;
		if (target != position) {
			// computeScroll steps this animation and calls justify again when it ends; that second
			// call finds target == position and reports the end of scrolling.
			scroller.startScroll(0, position, 0, target - position, JUSTIFY_DURATION);
			invalidate();
		} else if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public void computeScroll() {
		// True while the Scroller is still animating, including its final frame;
		// scrollToPosition's invalidate asks for the next frame.
		if (scroller.computeScrollOffset()) {
			scrollToPosition(scroller.getCurrY());
			if (scroller.isFinished()) {
				// A fling may stop between rows, so this snaps it; after a snap it ends the scroll
				// session instead.
				justify();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without items the wheel does not take the touch at all.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			startScrolling();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up gives a positive delta, which advances to later items.
			int delta = (int) (lastY - event.getY());
			if (delta != 0) {
				scrollToPosition(position + delta);
				// Example: lastY 100.0 and event y 97.6 give delta 2 and lastY 98.0, so 0.4 px
				// carries into the next move.
				lastY -= delta;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second, capped at the platform's maximum fling speed.
			velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A cancel never flings, and a slow release snaps straight to the nearest row.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minimumFlingVelocity) {
				// The velocity is negated because an upward finger (negative y velocity) must
				// increase position; bounds 0 to getMaxPosition keep the fling inside the list.
				scroller.fling(0, position, 0, -velocity, 0, 0, 0, getMaxPosition());
				invalidate();
			} else {
				justify();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemsWidth = adapter == null ? 0
				: (int) Math.ceil(currentPaint.measureText("0") * adapter.getMaximumLength());
		int labelWidth = label == null ? 0 : (int) Math.ceil(currentPaint.measureText(label)) + gap;
		// The number is centred, so the label's room is kept on both sides.
		int width = itemsWidth + 2 * labelWidth + 2 * gap + getPaddingLeft() + getPaddingRight();
		int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Vertical middle of the content area, where the current row and its band are drawn.
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
		centerDrawable.draw(canvas);
		if (adapter == null) {
			return;
		}

		int middle = position / itemHeight;
		// One extra row on each side covers rows that are partly scrolled into view: visibleItems
		// 5 and middle 10 draw rows 7 to 13.
		int first = Math.max(0, middle - visibleItems / 2 - 1);
		int last = Math.min(adapter.getItemsCount() - 1, middle + visibleItems / 2 + 1);
		for (int i = first; i <= last; i++) {
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			TextPaint paint = i == currentItem ? currentPaint : itemPaint;
			// Row i is offset from the centre by i * itemHeight - position; subtracting half of
			// ascent + descent centres the glyphs on that line.
			float y = centerY + i * itemHeight - position - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centerX, y, paint);
		}

		String current = adapter.getItem(currentItem);
		if (label != null && current != null) {
			// Starts right after the current number plus gap; half the label width is added
			// because the paint centre-aligns text.
			float x = centerX + currentPaint.measureText(current) / 2 + gap + currentPaint.measureText(label) / 2;
			canvas.drawText(label, x, centerY - (currentPaint.descent() + currentPaint.ascent()) / 2, currentPaint);
		}
	}
}
