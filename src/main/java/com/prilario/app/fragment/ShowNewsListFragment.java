/*
 * Shows a scrolling feed of user news items (avatar, name, action text, first picture and its age)
 * and pages more items in from the server when the list asks to load more. Items passed to the
 * constructor seed the shared list mList, and pageIndex starts at their count. onLoadMore runs a
 * LoadTask off the main thread, and on success appends the page through MyAdapter and advances
 * pageIndex. The two image listeners size and fade in the row images once each image finishes
 * loading. Tapping a row's avatar or picture opens the matching detail screen.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.Picture;
import com.prilario.app.entity.UserNews;
import com.prilario.app.ui.DetailImageActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.UserDetailActivity;
import com.prilario.app.util.DateUtil;
import com.prilario.app.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ShowNewsListFragment extends BaseListFragment {
	private static final String TAG = "ShowNewsListFragment";
	/**
	 * Built in initData and used by LoadTask to fetch each page of news.
	 */
	private ShowAction showAction;
	private MyAdapter myAdapter;
	/**
	 * Backing list shared by the constructor, MyAdapter and LoadTask; rows are read from it by
	 * position.
	 */
	private List<UserNews> mList = new ArrayList<UserNews>();
	/**
	 * pageIndex starts after the items passed in through the constructor: with the first 10 given,
	 * the first load-more request asks for the range 10..20; with none, 0..10.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	/**
	 * One shared loader and one instance of each listener serve every row, so each listener's
	 * displayedImages set spans the whole list.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener displayListener = new DisplayListener();
	private ImageLoadingListener avatarDisplayListener = new AvatarDisplayListener();
	DisplayImageOptions options, avatarOptions;

	/**
	 * Copies the given items rather than keeping the caller's list; a null list leaves the feed
	 * empty and pageIndex at 0.
	 */
	public ShowNewsListFragment(List<UserNews> list) {
		if (list != null)
			mList.addAll(list);
		pageIndex = mList.size();
	}

	public ShowNewsListFragment() {
		super();
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("MainScreen"); // 手动统计页面("MainScreen"为页面名称，可自定义)

	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends the analytics page started in onResume under the same page name, so the two calls
		// stay paired.
		MobclickAgent.onPageEnd("MainScreen");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// initData must run before loadData: it creates myAdapter, which would still be null when
		// setAdapter is called otherwise.
		listview.setXListViewListener(this);
		initData();
		initView(view);
		loadData();
		return view;
	}

	private void initView(View view) {
	}

	private void loadData() {

		listview.setAdapter(myAdapter);
	}

	/**
	 * Both option sets cache in memory and on disk and show one placeholder for loading, empty URI
	 * and failure: a generic image for pictures and a portrait for avatars.
	 */
	private void initData() {
		showAction = new ShowAction(getActivity());
		myAdapter = new MyAdapter();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisc(true).build();

		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// A new task is started on each call; the thread-pool executor lets it run beside other
		// AsyncTasks instead of waiting in the serial queue.
		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class LoadTask extends AsyncTask<String, String, JsonResult<List<UserNews>>> {

		@Override
		protected JsonResult<List<UserNews>> doInBackground(String... params) {
			// Only a NullPointerException is caught here; the resulting null result is reported in
			// onPostExecute as there being no more items.
			JsonResult<List<UserNews>> result = null;
			try {
				result = showAction.getNews(MyApplication.userID,
						pageIndex, pageIndex + pageSize);
			} catch (NullPointerException e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JsonResult<List<UserNews>> result) {
			super.onPostExecute(result);
			// The task can finish after the fragment has left its activity; returning early avoids
			// building a toast with a null context.
			if (getActivity() == null) return;
			// The load-more footer is stopped first, so it is reset on success and on failure
			// alike.
			listview.stopLoadMore();
			if (result == null) {
				Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT).show();
			} else {
				int ret = result.getRet();
				if (ret == Constants.SUCCESS) {
					List<UserNews> list = result.getData();
					myAdapter.appendToList(list);
					// The index moves by a full pageSize however many items arrived: from 10 the
					// next request becomes 20..30 even if only 4 items came back.
					pageIndex = pageIndex + pageSize;
				}else {
					Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	class MyAdapter extends BaseAdapter {

		public void appendToList(List<UserNews> info) {
			// A null page is ignored and nothing is redrawn.
			if (info != null) {
				mList.addAll(info);
				notifyDataSetChanged();
			}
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserNews userNews;
			ViewHolder holder;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// only when there is no convertView to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_news, null);
				holder.avatar_ = (ImageView) convertView
						.findViewById(R.id.item_news_avatar);
				holder.name_ = (TextView) convertView
						.findViewById(R.id.item_news_username);
				holder.type_ = (TextView) convertView
						.findViewById(R.id.item_news_type);
				holder.pic_ = (ImageView) convertView
						.findViewById(R.id.item_news_pic);
				holder.time_ = (TextView) convertView
						.findViewById(R.id.item_news_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			userNews = mList.get(position);
			holder.name_.setText(userNews.getUserName());
			// Type 0 shows the published text and type 1 the liked text.
			if(userNews.getType()==0){
				holder.type_.setText("发布了");
			}else if(userNews.getType()==1){
				holder.type_.setText("赞了");
			}
			// The time, the picture and the picture's click target all come from the first entry
			// of getPics, so each item needs at least one picture.
			holder.time_.setText(DateUtil.lastTimeFormat(userNews.getPics()
					.get(0).getCreateTime()));
			imageLoader.displayImage(userNews.getPics().get(0).getPicURL(),
					holder.pic_, options, displayListener);
			imageLoader.displayImage(userNews.getUserPic(),
					holder.avatar_,avatarOptions,avatarDisplayListener);
			// The avatar opens a user detail screen only for other users; on the viewer's own item
			// the listener is cleared, so a recycled row cannot keep a previous user's click
			// handler.
			if(Integer.valueOf(MyApplication.userID)!=userNews.getUserID()){
			holder.avatar_.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								UserDetailActivity.class);
						intent.putExtra("userID", String.valueOf(userNews.getUserID()));
						intent.putExtra("userName", userNews.getUserName());
						startActivity(intent);
					}
				});
			} else {
				holder.avatar_.setOnClickListener(null);
			}
			// A fresh listener is set on every bind so it captures this row's userNews rather than
			// the recycled row's item.
			holder.pic_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DetailImageActivity.class);
					intent.putExtra("picID", userNews.getPics().get(0).getPicID());
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		private ImageView avatar_;
		private TextView name_;
		private TextView type_;
		private ImageView pic_;
		private TextView time_;
	}

	class AvatarDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Holds the URIs already faded in, so an avatar fades only the first time it is shown and
		 * not again when its row scrolls back into view.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (getActivity() == null) return;
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Loaded avatars are shown as a 36 dp square with 10 dp margins on every side,
				// converted to pixels for the current screen.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 36), DensityUtil.dip2px(getActivity(), 36));
				layoutParams.setMargins(DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 10),
						DensityUtil.dip2px(getActivity(), 10));
				imageView.setLayoutParams(layoutParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {

					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 36), DensityUtil.dip2px(getActivity(), 36));
				layoutParams.setMargins(DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 10),
						DensityUtil.dip2px(getActivity(), 10));
				imageView
						.setLayoutParams(layoutParams);
				// With no bitmap, the same size and margins are kept and the default portrait is
				// shown.
				imageView.setImageResource(R.drawable.pic_portrait_default);
			}
		}
	}

	/**
	 * Handles the main news picture the same way AvatarDisplayListener handles avatars, with its
	 * own record of URIs already faded in.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (getActivity() == null) return;
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Pictures fill the row's width at a fixed height of 180 dp on the img_bg
				// background color.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(
								getActivity(), 180));
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));
				// A loaded picture is fitted whole inside the box, while the default image below
				// is cropped to fill it.
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {

					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(
								getActivity(), 180));
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.img_default);
			}
		}
	}

}
