/*
 * The state is currentItem plus offset, a pixel shift of about half an item or less. scrollBy is
 * where both touch and the Scroller turn the wheel: it steps currentItem by one whole item each
 * time offset passes half an itemHeight, and clamps at the ends. A released touch starts the
 * Scroller for the distance to a target item, and computeScroll feeds its steps back through
 * scrollBy. onDraw paints the current item between two lines in the middle, with its neighbours
 * above and below, all shifted up by offset.
 */
package com.prilario.app.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.prilario.app.widget.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: a column of items with the current one in the middle row. Dragging or flinging
 * turns the wheel, which settles on an item; every change of the current item, by touch or by
 * setCurrentItem, is reported to the changing listeners.
 */
public class WheelView extends View {

	private static final int SCROLL_DURATION = 400;
	/** How far a fling carries, in pixels per pixel/second of release speed. */
	private static final float FLING_FACTOR = 0.15f;

	private WheelViewAdapter adapter;
	private int currentItem = 0;
	/**
	 * The number of rows onMeasure asks height for. onDraw paints one extra row beyond each end,
	 * so with 5 it draws rows -3 to 3 around the current item.
	 */
	private int visibleItems = 5;
	/** How far the wheel is turned past the current item, towards the next ones, in pixels. */
	private float offset = 0;
	private int itemHeight;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private Scroller scroller;
	private int lastScrollY;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		// Rows are 2.2 times the text size; for example, 36px text gives 79px rows.
		itemHeight = (int) (textSize * 2.2f);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * A new adapter leaves currentItem unchanged, even if it is past the end of the new items.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		scroller.forceFinished(true);
		offset = 0;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		offset = 0;
		changeItem(index);
		invalidate();
	}

	/**
	 * Listeners hear of a change only when the index differs, in the order they were added.
	 */
	private void changeItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Turns the wheel by dy pixels (positive towards the next items); it stops at both ends. */
	private void scrollBy(float dy) {
		int count = itemsCount();
		int item = currentItem;
		offset += dy;
		// Example with itemHeight 80: an offset of 100 at item 2 becomes item 3 with offset 20.
		while (offset > itemHeight / 2f && item < count - 1) {
			item++;
			offset -= itemHeight;
		}
		while (offset < -itemHeight / 2f && item > 0) {
			item--;
			offset += itemHeight;
		}
		// The wheel cannot be pulled back past the first item or forward past the last, so offset
		// is reset there.
		if ((item <= 0 && offset < 0) || (item >= count - 1 && offset > 0)) {
			offset = 0;
		}
		changeItem(item);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			// Keeps parents such as a ScrollView from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy(lastTouchY - event.getY());
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			int items = 0;
			if (Math.abs(velocity) > minFlingVelocity) {
				// An upward fling has negative velocity and so moves to later items; -2000 px/s
				// with 79px rows gives 300/79 = 3.8, rounded to 4 items.
				items = Math.round(-velocity * FLING_FACTOR / itemHeight);
			}
			// Settles on an item: the one the fling reaches, or the nearest one.
			int target = Math.max(0, Math.min(itemsCount() - 1, currentItem + items));
			// The distance is measured from the current position, so offset is subtracted: a
			// target one item later, with itemHeight 80 and offset 20, gives 60.
			int distance = Math.round((target - currentItem) * itemHeight - offset);
			// Reset because the Scroller starts at 0, and computeScroll turns the wheel by the
			// change in its y since the last step.
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollBy(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				// Clears any rounding left over when the settling scroll ends.
				offset = 0;
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Asks for visibleItems rows, within what the parent allows.
		int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = itemsCount();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// The shift from a row's centre to the text baseline, so the text sits vertically centred
		// on its row.
		float baseline = -(fm.ascent + fm.descent) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f,
					centerY + i * itemHeight - offset + baseline, textPaint);
		}
	}
}
