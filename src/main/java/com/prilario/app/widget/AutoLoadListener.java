package com.prilario.app.widget;

import android.widget.AbsListView;

/**
 * Scroll listener for lists and grids that asks for the next page: when a scroll comes to rest
 * with the last item on screen, callBack.execute() runs once.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

	public interface AutoLoadCallBack {
		void execute();
	}

	private AutoLoadCallBack callBack;

	public AutoLoadListener(AutoLoadCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			callBack.execute();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
