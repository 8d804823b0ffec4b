/*
 * Lists show pictures in a grid and fetches them page by page. onCreate lets initView, which
 * subclasses replace, set the layout, the list and the adapter; it then hooks the scroll listener
 * and asks for the first page. Each ImageTask fetches a page, advances pageIndex and hands the
 * page to showPage. isLoading and hasMore are shared between the scroll callback and the task:
 * they keep one scroll-driven request at a time and stop requests after a short page.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.widget.AutoLoadListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 晒图: the show pictures of every user tagged with the product in the int extra "productID",
 * three to a row, paged as the grid reaches its end; a picture opens its detail page.
 */
public class TryGlassesListActivity extends Activity implements View.OnClickListener {

	private ImageButton back_;
	protected TextView title_;
	protected AbsListView list_;
	private ProgressBar progress_;
	protected TextView empty_;

	private ShowAction showAction;
	private MyAdapter myAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private int productID;
	/**
	 * Paging: start of the next page; loading stops once a page comes back short.
	 */
	private int pageIndex = 0;
	/**
	 * A subclass may change this, but only in initView, before the first load, because pageIndex
	 * advances by the current pageSize.
	 */
	protected int pageSize = 12;
	private boolean isLoading = false;
	protected boolean hasMore = true;
	/**
	 * Side in pixels of each grid cell: a third of the screen width, for three columns.
	 */
	int w;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productID = getIntent().getIntExtra("productID", 0);
		showAction = new ShowAction(this);
		// Must come before the lookups and the first load, because it sets the layout in which
		// title_back and load_progress are found. A subclass may also set pageSize here, and the
		// first loadData reads that value.
		initView();
		back_ = (ImageButton) findViewById(R.id.title_back);
		progress_ = (ProgressBar) findViewById(R.id.load_progress);
		back_.setOnClickListener(this);
		list_.setOnScrollListener(new AutoLoadListener(callBack));
		// The first load skips the isLoading and hasMore check. Later loads come through the
		// scroll callback.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets the screen's layout and its list, its empty text and its adapter.
	 */
	protected void initView() {
		setContentView(R.layout.activity_tryglasses_list);
		myAdapter = new MyAdapter();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		w = dm.widthPixels / 3;
		title_ = (TextView) findViewById(R.id.title_text);
		list_ = (GridView) findViewById(R.id.tryglasses_list_grid);
		empty_ = (TextView) findViewById(R.id.tryglasses_list_empty);
		title_.setText("晒图");
		list_.setAdapter(myAdapter);
	}

	/**
	 * Shows a page of pictures.
	 */
	protected void showPage(List<ImgInfo> list) {
		myAdapter.appendToList(list);
	}

	protected void loadData() {
		new ImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

		@Override
		public void execute() {
			// The request is dropped while a task is in flight or after a short page, so reaching
			// the end of the list starts at most one request at a time.
			if (!isLoading && hasMore) {
				loadData();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}

	class ImageTask extends AsyncTask<String, String, List<ImgInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background call starts, so a scroll callback that
			// arrives in the meantime sees it.
			isLoading = true;
		}

		/**
		 * The last two arguments are pageIndex and pageIndex + pageSize. With pageSize 12, the
		 * first request passes 0 and 12 and the second passes 12 and 24.
		 */
		@Override
		protected List<ImgInfo> doInBackground(String... params) {
			// "-1" as the target user asks for the pictures of every user.
			JsonResult<List<ImgInfo>> jsonResult = showAction.getUserImgList(
					"-1", MyApplication.userID, productID, pageIndex,
					pageIndex + pageSize);
			if (jsonResult == null)
				return null;
			else
				return jsonResult.getData();
		}

		@Override
		protected void onPostExecute(List<ImgInfo> list) {
			super.onPostExecute(list);
			isLoading = false;
			progress_.setVisibility(View.GONE);
			// The empty view is attached only after a load finishes, so the empty text does not
			// show while the first page is on its way. From then on it shows whenever the adapter
			// is empty.
			list_.setEmptyView(empty_);
			// A failed load returns before pageIndex moves and leaves hasMore as it was, so the
			// next scroll to the end asks for the same page again. If pictures are already listed,
			// the failure text stays hidden.
			if (list == null) {
				empty_.setText("加载失败");
				return;
			}
			// Example: with pageSize 12 and 7 pictures back, hasMore becomes false and no further
			// page is asked for. Exactly 12 keeps paging, so a last full page leads to one more
			// request, which returns an empty list.
			if (list.size() < pageSize)
				hasMore = false;
			// Advances by pageSize, not by the number of pictures received, so the next request
			// starts right after this page's range.
			pageIndex = pageIndex + pageSize;
			// Subclasses replace showPage to filter or render the page differently.
			showPage(list);
		}
	}

	class MyAdapter extends BaseAdapter {
		List<ImgInfo> mList = new ArrayList<ImgInfo>();

		void appendToList(List<ImgInfo> list) {
			// Pages are appended and never replaced, so the list keeps growing for as long as the
			// activity lives.
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView iv;
			if (convertView == null) {
				iv = new ImageView(TryGlassesListActivity.this);
				// A square cell a third of the screen wide. It is set only on new views; reused
				// views keep it.
				iv.setLayoutParams(new AbsListView.LayoutParams(w, w));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(2, 2, 2, 2);
			} else {
				iv = (ImageView) convertView;
			}
			// A reused cell gets the new URL. The loader shows the default image while loading,
			// for an empty URL and on failure, and caches images in memory and on disc.
			imageLoader.displayImage(mList.get(position).getPicURL(), iv,
					options);
			// A new listener is set on each bind and captures this position, replacing the
			// listener a reused view carried, so a tap opens the picture now shown.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TryGlassesListActivity.this,
							DetailImageActivity.class);
					intent.putExtra("picID", mList.get(position).getPicID());
					startActivity(intent);
				}
			});
			return iv;
		}
	}
}
