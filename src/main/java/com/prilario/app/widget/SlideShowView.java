/*
 * setView is the only entry point. It replaces the children with a new ViewPager and a row of
 * dots, one per image view, and starts the Runnable next on the view's Handler. Each run of next
 * moves the pager one page forward, wrapping from the last page to the first, and posts itself
 * again; detaching from the window removes it. The pager's page listener recolours the dots, so
 * timed turns and swipes are marked the same way.
 */
package com.prilario.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide show of a product's pictures: the given image views in a pager that turns to the next
 * one every few seconds and can be swiped, with a row of dots marking the current picture.
 */
public class SlideShowView extends FrameLayout {

	private static final int INTERVAL = 4000;

	private ViewPager pager;
	private LinearLayout dots;
	/**
	 * The list passed to setView is kept as it is, and the adapter shows these same image views as
	 * its pages.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private Handler handler = new Handler();

	private Runnable next = new Runnable() {
		@Override
		public void run() {
			// With one picture or none there is nothing to turn to, but the timer keeps running.
			if (views.size() > 1) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % views.size());
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public SlideShowView(Context context) {
		super(context);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(Context context, List<ImageView> views) {
		this.views = views;
		// Clearing the children and any pending turn first lets setView be called again without
		// starting a second timer.
		removeAllViews();
		handler.removeCallbacks(next);

		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics());
		dots = new LinearLayout(context);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < views.size(); i++) {
			View dot = new View(context);
			ShapeDrawable circle = new ShapeDrawable(new OvalShape());
			circle.getPaint().setColor(Color.LTGRAY);
			dot.setBackgroundDrawable(circle);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Half a dot of margin on each side and a full dot above and below, so a 6dp dot gets
			// 3dp and 6dp.
			lp.setMargins(size / 2, size, size / 2, size);
			dots.addView(dot, lp);
		}
		addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markDot(position);
			}
		});
		pager.setAdapter(new PicsAdapter());
		// The first dot is marked here, since the pager starts on page 0.
		markDot(0);
		handler.postDelayed(next, INTERVAL);
	}

	/**
	 * Each dot's own ShapeDrawable is recoloured in place, so the dot must be invalidated to show
	 * the new colour.
	 */
	private void markDot(int position) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			((ShapeDrawable) dots.getChildAt(i).getBackground()).getPaint().setColor(
					i == position ? Color.WHITE : Color.LTGRAY);
			dots.getChildAt(i).invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(next);
	}

	class PicsAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = views.get(position);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
