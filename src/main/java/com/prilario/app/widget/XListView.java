package com.prilario.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a footer that loads more: when a scroll comes to rest with the footer on
 * screen, or the footer is tapped, the footer shows that it is loading and the listener's
 * onLoadMore runs; stopLoadMore puts the footer back.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private TextView mFooter;
	private boolean mLoading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(padding, padding, padding, padding);
		mFooter.setText("查看更多");
		mFooter.setOnClickListener(this);
		// The footer goes in before any adapter, as older ListViews require.
		addFooterView(mFooter);
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText("查看更多");
	}

	private void startLoadMore() {
		if (mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooter.setText("正在加载...");
		mListener.onLoadMore();
	}

	@Override
	public void onClick(View v) {
		startLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
