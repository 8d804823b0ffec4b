/*
 * Lists the new comments stored locally by NewCommentService under a title reading 新评论, loading
 * them once in onCreate. initData must run first, because initView attaches the adapter that
 * loadData then fills; the back button finishes the activity. Each row shows the commenter's name,
 * avatar and text, and a tap opens DetailImageActivity for that comment's picID. Avatars load
 * through the image loader with a default portrait, fading in only the first time each URI is
 * shown.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilario.app.db.service.NewCommentService;
import com.prilario.app.entity.NewComment;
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

public class NewCommentListActivity extends Activity implements View.OnClickListener {
	private NewCommentService newCommentService;
	private ListView listview_;
	private ImageButton back_;
	private TextView title_;
	private NewCommentListAdapter newCommentListAdapter;
	/**
	 * Shared loader instance; each row's avatar is displayed through it with options and
	 * displayListener.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener displayListener = new DisplayListener();
	/**
	 * The default portrait stands in while loading, for an empty URI and on failure; images are
	 * cached in memory and on disc.
	 */
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcommentlist);
		initData();
		initView();
		loadData();
	}

	private void initData() {
		newCommentService = new NewCommentService(NewCommentListActivity.this);
		newCommentListAdapter = new NewCommentListAdapter();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** 友盟统计使用 */
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and page end use the same name, so each resume opens a page span that the
		// next pause closes.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	/** 友盟统计使用 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	private void initView() {
		listview_ = (ListView) findViewById(R.id.activity_newcommentlist_listview);
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		title_.setText("新评论");
		listview_.setAdapter(newCommentListAdapter);
		back_.setOnClickListener(this);
	}

	private void loadData() {
		// Rows load once per creation; a null list from the service adds nothing.
		newCommentListAdapter.appendToList(newCommentService.queryList());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		}
	}

	class NewCommentListAdapter extends BaseAdapter {
		/**
		 * Only grows: appendToList adds to the end, and nothing here removes rows.
		 */
		List<NewComment> mList = new ArrayList<NewComment>();

		public void appendToList(List<NewComment> list) {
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
			// A row's id is its position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are inflated only when no recycled view is passed in; the holder stored as the
			// view's tag keeps the three child views, so recycled rows skip findViewById.
			ViewHolder holder;
			// 将item_newcomment.xml的界面转换view对象
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NewCommentListActivity.this)
						.inflate(R.layout.item_newcomment, null);
				holder.pic_ = (ImageView) convertView
						.findViewById(R.id.item_newcomment_avatar);
				holder.name_ = (TextView) convertView
						.findViewById(R.id.item_newcomment_name);
				holder.content_ = (TextView) convertView
						.findViewById(R.id.item_comment_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name_.setText(mList.get(position).getUserName());

			imageLoader.displayImage(mList.get(position).getUserPic(),
					holder.pic_, options, displayListener);

			// When the content is null the text is cleared, so a recycled row keeps no other
			// row's comment text.
			holder.content_.setText("");
			if (mList.get(position).getCommentContent() != null) {
				// An isReply of 1 prefixes the text with 回复：; any other value shows the text as it
				// is.
				if (mList.get(position).getIsReply() == 1) {
					holder.content_.setText("回复："
							+ mList.get(position).getCommentContent());
				} else {
					holder.content_.setText(mList.get(position)
							.getCommentContent());
				}
			}
			// A new listener is set on every bind, so a tap uses this row's position and not the
			// position the recycled view was first made for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							NewCommentListActivity.this,
							DetailImageActivity.class);
					intent.putExtra("picID", mList.get(position).getPicID());
					Log.d("last",
							"picID = " + mList.get(position).getPicID());
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	class ViewHolder {
		private ImageView pic_;
		private TextView name_;
		private TextView content_;
	}

	class DisplayListener extends SimpleImageLoadingListener {

		/**
		 * URIs already shown once; they are kept for the activity's life, so an avatar fades in
		 * only on its first display.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Either way the avatar gets a 36 dp square with centre crop.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(

				DensityUtil.dip2px(NewCommentListActivity.this, 36),
						DensityUtil.dip2px(NewCommentListActivity.this, 36));
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// 动画加载
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(

				DensityUtil.dip2px(NewCommentListActivity.this, 36),
						DensityUtil.dip2px(NewCommentListActivity.this, 36));
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A load that completes without a bitmap falls back to the default portrait.
				imageView.setImageResource(R.drawable.pic_portrait_default);
			}

		}
	}

}
