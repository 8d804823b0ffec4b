/*
 * Shows a list of new fans read from a local service. Each row gives the fan's name and avatar and
 * opens that user's detail screen on tap. onCreate runs initData, initView and loadData in that
 * order, because the adapter and image options must exist before the list view is bound and rows
 * are drawn. The adapter holds the rows, and the shared image loader fetches each avatar with the
 * options built in initData. One DisplayListener, shared by all rows, sizes every result and fades
 * in each URI only the first time it loads.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilario.app.db.service.NewFansService;
import com.prilario.app.entity.NewFans;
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

public class NewFansListActivity extends Activity implements View.OnClickListener {

	private ListView listview_;
	private ImageButton back_;
	private TextView title_;
	private NewFansService newFansService;
	private NewFansListAdapter newFansListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfanslist);
		initData();
		initView();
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

	private void initData() {
		newFansService = new NewFansService(this);
		newFansListAdapter = new NewFansListAdapter();
		// The options are set here, before getView first calls displayImage. A missing, empty or
		// failed avatar URI all fall back to the default portrait, and loaded images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	private void initView() {
		listview_ = (ListView) findViewById(R.id.activity_newfanslist_listview);
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		title_.setText("新粉丝");
		listview_.setAdapter(newFansListAdapter);
		back_.setOnClickListener(this);
	}

	private void loadData() {
		// The whole list is fetched once, on the main thread, when the screen is created; a null
		// result leaves the list empty.
		newFansListAdapter.appendToList(newFansService.queryList());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}

	class NewFansListAdapter extends BaseAdapter {
		/**
		 * Rows keep their arrival order, and appendToList adds without replacing, so appending the
		 * same list twice shows each fan twice.
		 */
		List<NewFans> mList = new ArrayList<NewFans>();

		public void appendToList(List<NewFans> list) {
			if (list != null) {
				mList.addAll(list);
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A row is inflated, with its views cached in a ViewHolder tag, only when the list
			// offers no old row; otherwise the cached views are reused and refilled below.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NewFansListActivity.this)
						.inflate(R.layout.item_newfans, null);
				holder.pic_ = (ImageView) convertView
						.findViewById(R.id.item_newfans_avatar);
				holder.name_ = (TextView) convertView
						.findViewById(R.id.item_newfans_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name_.setText(mList.get(position).getUserName());
			imageLoader.displayImage(mList.get(position).getUserPic(),
					holder.pic_, options, displayListener);
			// A new listener is set on every bind so that a recycled row opens the fan now shown
			// at this position, not the one it held before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NewFansListActivity.this,
							UserDetailActivity.class);
					// The id is sent as a String, so a user id of 42 arrives as "42".
					intent.putExtra("userID",
							String.valueOf(mList.get(position).getUserID()));
					intent.putExtra("userName", mList.get(position)
							.getUserName());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		private ImageView pic_;
		private TextView name_;
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ImageLoadingListener displayListener = new DisplayListener();

	class DisplayListener extends SimpleImageLoadingListener {
		/**
		 * Holds the URIs already faded in. It lives as long as the activity and is never cleared,
		 * so when a row scrolls back into view its avatar shows without the fade.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Both branches force the avatar to a 36 dp square with centre crop; dip2px turns
				// 36 dp into pixels for the device's density.
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(NewFansListActivity.this, 36),
						DensityUtil.dip2px(NewFansListActivity.this, 36));
				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A URI gets the 500 ms fade only on its first successful load in this screen;
				// later loads of the same URI show at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				// A load that completes with no bitmap shows the default portrait at the same
				// size.
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(NewFansListActivity.this, 36),
						DensityUtil.dip2px(NewFansListActivity.this, 36));
				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView
						.setImageResource(R.drawable.pic_portrait_default);
			}
		}
	}
}
