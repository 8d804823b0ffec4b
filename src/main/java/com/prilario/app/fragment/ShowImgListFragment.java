/*
 * Shows a scrolling grid of image posts (poster avatar, name, location or a fixed label, theme,
 * praise count) and pages in more posts from a ShowAction as the user scrolls. The list mList is
 * shared by the seeding constructor, insertTop, the adapter and the background loader, and each
 * change to it is followed by notifyDataSetChanged so the grid redraws. Reaching the scroll
 * trigger runs callBack, which starts a LoadmoreTask unless one is already running; the task
 * fetches the next hot and local windows off the main thread and appends them on the main thread.
 * onCreateView must run initData before initView so the adapter and ShowAction exist before the
 * grid uses them, and two loading listeners resize each image view once its bitmap arrives.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.ImgInfoList;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.ui.DetailImageActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.UserDetailActivity;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.widget.AutoLoadListener;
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

/**
 * The lint check is suppressed because of the constructor that takes arguments; when the system
 * recreates the fragment it uses the empty constructor, so the list starts empty and both offsets
 * start at zero.
 */
@SuppressLint("ValidFragment")
public class ShowImgListFragment extends Fragment {

	private static final String TAG = "ShowImgListFragment";

	private FragmentActivity mActivity;

	private GridView gridView_;
	private MyAdapter myAdapter;

	// 图片缓存器
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener displayListener = new DisplayListener();
	private ImageLoadingListener avatarDisplayListener = new AvatarDisplayListener();
	DisplayImageOptions options, avatarOptions;

	private ShowAction showAction;

	// 热门图片的起始位置 (after those passed to the constructor)
	private int hotStart = 0;
	// 本地图片的起始位置 (after those passed to the constructor)
	private int localStart = 0;
	// 一次热门图片个数
	private int hotCount = 5;
	// 一次本地个数
	private int locationCount = 5;

	/**
	 * Backing list for the adapter; row positions index straight into it, with seeded hot pictures
	 * placed before seeded local ones.
	 */
	private List<ImgInfo> mList = new ArrayList<ImgInfo>();

	public ShowImgListFragment() {

	}

	/**
	 * Seeds the grid and moves both offsets past the seeded items, so 3 hot and 4 local pictures
	 * make the first load ask from hotStart 3 and localStart 4.
	 */
	public ShowImgListFragment(ImgInfoList imgInfoList) {
		mActivity = getActivity();
		if (imgInfoList != null) {
			mList.addAll(imgInfoList.getHotPics());
			mList.addAll(imgInfoList.getLocationPics());
			hotStart = imgInfoList.getHotPics().size();
			localStart = imgInfoList.getLocationPics().size();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the "MainScreen" page span opened in onResume; the two calls are kept paired
		// across the pause/resume cycle.
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null root the inflated view gets no layout params from a parent; the container
		// decides its size.
		View view = inflater.inflate(R.layout.list_gridview, null);
		// initData must come first: it creates myAdapter, which initView hands to the grid.
		initData();
		initView(view);
		return view;
	}

	private void initView(View view) {
		gridView_ = (GridView) view.findViewById(R.id.gridview);
		gridView_.setAdapter(myAdapter);

		// 滑动自动加载
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
		gridView_.setOnScrollListener(autoLoadListener);
	}

	private void initData() {
		mActivity = getActivity();
		myAdapter = new MyAdapter();
		// Photo options use the same default drawable while loading, for an empty URI and on
		// failure, and cache results in memory and on disc.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)
				.showImageForEmptyUri(R.drawable.img_default)
				.showImageOnFail(R.drawable.img_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// Avatar options follow the same pattern with the portrait placeholder.
		this.avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
		// ShowAction is built with the activity fetched in initData, so it needs the fragment to
		// be attached at that point.
		showAction = new ShowAction(mActivity);
	}

	public MyAdapter getMyAdapter() {
		return myAdapter;
	}

	/**
	 * Puts the new item first and shifts the rest down, so [A,B,C] plus X becomes [X,A,B,C]. A
	 * null item is ignored.
	 */
	public void insertTop(ImgInfo imgInfo) {
		if (imgInfo != null) {
			mList.add(0, imgInfo);
			myAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The isLoadMore check stops a second task from starting while one is loading; the flag is set
	 * in onPreExecute on the main thread, the same thread that runs this callback.
	 */
	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
			if (!isLoadMore) {
				new LoadmoreTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	// 上拉加载更多
	private boolean isLoadMore = false;

	/**
	 * Fetches the next page in the background and merges hot pictures before local ones into one
	 * list; null means the request failed.
	 */
	class LoadmoreTask extends AsyncTask<String, String, List<ImgInfo>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoadMore = true;
		}

		@Override
		protected List<ImgInfo> doInBackground(String... params) {
			List<ImgInfo> imgs = null;
			try {
				// Asks for the windows that start at the current offsets; the offsets move only
				// after a non-empty result comes back.
				JsonResult<ImgInfoList> jsonResult = showAction.getImgs(
						MyApplication.userID, hotStart, hotStart + hotCount,
						localStart, localStart + locationCount);
				imgs = new ArrayList<ImgInfo>();
				// Each sublist is added only when present, so a reply with neither gives an empty
				// list rather than null.
				if (jsonResult.getData().getHotPics() != null) {
					imgs.addAll(jsonResult.getData().getHotPics());
				}
				if (jsonResult.getData().getLocationPics() != null) {
					imgs.addAll(jsonResult.getData().getLocationPics());
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				// A null reply or null data ends here, and onPostExecute treats it like an empty
				// page.
				imgs = null;
			}

			return imgs;
		}

		@Override
		protected void onPostExecute(List<ImgInfo> result) {
			super.onPostExecute(result);
			// Returns early when the fragment is detached, because the toast and adapter need a
			// live activity.
			if (getActivity() == null) return;
			isLoadMore = false;
			if (result != null) {
				if (result.size() != 0) {
					myAdapter.appendToList(result);
					// Both offsets advance by the full page size however many items arrived, e.g.
					// hotStart 5 becomes 10 even if only 2 hot pictures came back.
					hotStart = hotStart + hotCount;
					localStart = localStart + locationCount;
				} else {
					// An empty page and a failed request both show the same short toast.
					Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Sizes each loaded photo to full width and 215dp high, and fades it in only the first time
	 * its URI is shown.
	 */
	class DisplayListener extends SimpleImageLoadingListener {
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// dip2px and getResources both need the fragment to be attached.
			if (getActivity() == null) return;
			if (loadedImage != null) {// 如果有图像则设置图像的边界
				ImageView imageView = (ImageView) view;

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, DensityUtil
								.dip2px(getActivity(), 215));
				imageView.setLayoutParams(p);
				imageView
						.setBackgroundColor(getResources().getColor(R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// 初始化动画效果
					FadeInBitmapDisplayer.animate(imageView, 500);// 500毫秒的时间渐显效果。
					displayedImages.add(imageUri);// 记录已显示的uri，防止重复使用渐显效果
				}
			} else {//设置默认布局图像
				ImageView imageView = (ImageView) view;

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, DensityUtil
								.dip2px(getActivity(), 215));
				imageView.setLayoutParams(p);
				imageView
						.setBackgroundColor(getResources().getColor(R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.img_default);
			}
		}
	}

	/**
	 * Loaded avatars are sized 36 by 45dp and fade in once per URI; a failed load falls back to a
	 * 36dp square placeholder.
	 */
	class AvatarDisplayListener extends SimpleImageLoadingListener {
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (getActivity() == null) return;
			if (loadedImage != null) {// 如果有图像则设置图像的边界
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 36), DensityUtil
								.dip2px(getActivity(), 45));
				imageView.setLayoutParams(p);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// 初始化动画效果
					FadeInBitmapDisplayer.animate(imageView, 500);// 500毫秒的时间渐显效果。
					displayedImages.add(imageUri);// 记录已显示的uri，防止重复使用渐显效果
				}
			} else {//设置默认布局图像
				ImageView imageView = (ImageView) view;

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(getActivity(), 36), DensityUtil
								.dip2px(getActivity(), 36));
				imageView.setLayoutParams(p);
				imageView.setImageResource(R.drawable.pic_portrait_default);
			}
		}
	}

	/**
	 * Holds one row's child views so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		private ImageView avatar_;
		private TextView name_;
		private TextView reason_;
		private ImageView photo_;
		private TextView theme_;
		private TextView praise_;
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		/**
		 * A null list adds nothing but still redraws the grid.
		 */
		public void appendToList(List<ImgInfo> list) {
			if (list != null) {
				mList.addAll(list);
			}
			notifyDataSetChanged();
		}

		/**
		 * Replaces the whole content, with null leaving the grid empty.
		 */
		public void refresh(List<ImgInfo> list) {
			mList.clear();
			if (list != null) {
				mList.addAll(list);
			}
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
			ViewHolder holder;
			// A fresh row is inflated and its holder stored as the tag; a recycled row reuses the
			// holder from its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_show_img, null);
				holder.avatar_ = (ImageView) convertView
						.findViewById(R.id.item_img_avator);
				holder.name_ = (TextView) convertView
						.findViewById(R.id.item_img_usrname);
				holder.reason_ = (TextView) convertView
						.findViewById(R.id.item_img_reason);
				holder.photo_ = (ImageView) convertView
						.findViewById(R.id.item_img_photo);
				holder.theme_ = (TextView) convertView
						.findViewById(R.id.item_img_theme);
				holder.praise_ = (TextView) convertView
						.findViewById(R.id.item_img_praise);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ImgInfo imgInfo = mList.get(position);
			holder.name_.setText(imgInfo.getUserName());
			// A post with no location shows a fixed label in its place.
			if (imgInfo.getLocation() == null) {
				holder.reason_.setText("最热图片");
			} else {
				holder.reason_.setText(imgInfo.getLocation());
			}
			holder.theme_.setText(imgInfo.getTheme());
			// Appending "" turns the count into text; setText with a bare int would look it up as
			// a string resource id.
			holder.praise_.setText(imgInfo.getPraiseNum() + "");

			// Only flags 0 and 1 change the selected state; any other value keeps what the
			// recycled view last showed.
			if (imgInfo.getPraiseFlag() == 0) {
				holder.praise_.setSelected(false);
			} else if (imgInfo.getPraiseFlag() == 1) {
				holder.praise_.setSelected(true);
			}

			// A new listener is made on every bind so it captures this row's imgInfo and position.
			holder.praise_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (imgInfo.getPraiseFlag() == 0) {// 未点赞
						v.setSelected(true);
						// The flag and count change locally before the server call, so a count of
						// 7 shows 8 at once.
						mList.get(position).setPraiseFlag(1);
						mList.get(position).setPraiseNum(
								imgInfo.getPraiseNum() + 1);
						((TextView) v).setText(mList.get(position)
								.getPraiseNum() + "");

						// The praise request runs on a plain thread and its result is not read, so
						// the local toggle stands whatever the server replies.
						new Thread() {
							@Override
							public void run() {
								showAction.praise(imgInfo.getPicID(),
										MyApplication.userID, 1);
							}
						}.start();
					} else if (imgInfo.getPraiseFlag() == 1) {
						v.setSelected(false);
						mList.get(position).setPraiseFlag(0);
						mList.get(position).setPraiseNum(
								imgInfo.getPraiseNum() - 1);
						((TextView) v).setText(mList.get(position)
								.getPraiseNum() + "");

						// Passes 0 to clear the praise, matching the new flag, just as 1 is sent
						// when setting it.
						new Thread() {
							@Override
							public void run() {
								showAction.praise(imgInfo.getPicID(),
										MyApplication.userID, 0);
							}
						}.start();

					}
				}
			});

			imageLoader.displayImage(imgInfo.getPicURL(), holder.photo_,
					options, displayListener);
			imageLoader.displayImage(imgInfo.getUserPic(), holder.avatar_,
					avatarOptions, avatarDisplayListener);
			holder.avatar_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// MyApplication.userID is parsed with Integer.valueOf and unboxed for the
					// compare, so a non-numeric id throws here.
					if (imgInfo.getUserID() != Integer
							.valueOf(MyApplication.userID)) {
						// Another user's avatar opens their detail page with the id as a string;
						// the user's own avatar casts the host to MainActivity and switches its
						// content to 4.
						Intent intent = new Intent(getActivity(),
								UserDetailActivity.class);
						intent.putExtra("userID",
								String.valueOf(imgInfo.getUserID()));
						intent.putExtra("userName", imgInfo.getUserName());
						startActivity(intent);
					} else {
						((MainActivity) getActivity()).switchContent(4);
					}

				}
			});
			holder.photo_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DetailImageActivity.class);
					// The detail screen receives only the picture id and loads the rest itself.
					intent.putExtra("picID", imgInfo.getPicID());
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

}
