/*
 * Lists the orders passed to the constructor. Each row shows the id, a status label and colour, up
 * to four product thumbnails in a grid, the creation date, the price and the payment type. The
 * fields listview, view and mInflater come from OrderBaseListFragment, whose onCreateView must run
 * first. This class then registers itself as the list listener, computes the thumbnail side pic_w
 * from the screen width, and attaches MyAdapter. Each row binds a nested PicAdapter whose
 * thumbnails load through the shared ImageLoader and DisplayListener. A tap on a row, or a touch
 * lifted on its grid, opens DetailOrderActivity with the order id.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilario.app.entity.Order;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.ui.DetailOrderActivity;
import com.prilario.app.ui.R;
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

/**
 * A fragment the system recreates goes through the no-argument constructor, which leaves
 * ordersList empty.
 */
@SuppressLint("ValidFragment")
public class OrderListFragment extends OrderBaseListFragment {

	/**
	 * Filled once by the constructor; copying with addAll means later changes to the caller's list
	 * are not seen here.
	 */
	private ArrayList<Order> ordersList = new ArrayList<Order>();

	private MyAdapter myAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ImageLoadingListener displayListener = new DisplayListener();
	/**
	 * Thumbnail side in pixels: a quarter of the screen width left after 50dp.
	 */
	int pic_w;

	public OrderListFragment() {
	}

	/**
	 * A null list leaves the fragment with no orders.
	 */
	public OrderListFragment(List<Order> list) {
		if (list != null) {
			ordersList.addAll(list);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must come first, because it creates listview and view, which are used below.
		super.onCreateView(inflater, container, savedInstanceState);

		listview.setXListViewListener(this);

		initData();
		initView(view);
		loadData();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	private void initData() {
		myAdapter = new MyAdapter();
		myAdapter.appendToList(ordersList);
		
		WindowManager wm=getActivity().getWindowManager();
		// Example: on a 1080px-wide screen where dip2px(50) returns 150, pic_w = (1080 - 150) / 4
		// = 232.
		pic_w=(wm.getDefaultDisplay().getWidth()-DensityUtil.dip2px(getActivity(), 50))/4;
	}

	private void initView(View view) {

	}

	private void loadData() {
		listview.setAdapter(myAdapter);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// The list ends with the constructor's orders, so load-more stops at once without adding
		// rows.
		listview.stopLoadMore();

	}

	/**
	 * On success, fades each URI in only on its first display across every row and grid of this
	 * fragment. On a null bitmap, shows the default image at the pic_w square.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				
				int h=pic_w;
				int w=loadedImage.getWidth()*h/loadedImage.getHeight();
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w, h);
				
				// displayedImages is never cleared, so scrolling back to a thumbnail does not
				// animate it again.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				// On failure the view keeps the grid cell's pic_w square (a grid child takes
				// AbsListView params, which have no margins; the cell's 2px padding stands in).
				int h=pic_w;
				
				AbsListView.LayoutParams lp=new AbsListView.LayoutParams(h, h);
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.img_default);
			}

		}
	}

	/**
	 * Holds the orders for the outer list. appendToList adds after the existing rows and ignores
	 * null.
	 */
	class MyAdapter extends BaseAdapter {

		List<Order> mList = new ArrayList<Order>();

		public void appendToList(List<Order> list) {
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
			// Row views are inflated once through the base class's mInflater and then reused
			// through the ViewHolder tag.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.order_list_item, null);
				holder.id_ = (TextView) convertView
						.findViewById(R.id.order_list_item_id);
				holder.statue_ = (TextView) convertView
						.findViewById(R.id.order_list_item_statue);
				holder.pics_ = (GridView) convertView
						.findViewById(R.id.order_list_item_pics);
				holder.picnum_ = (TextView) convertView
						.findViewById(R.id.order_list_item_pic_num);
				holder.date_ = (TextView) convertView
						.findViewById(R.id.order_list_item_date);
				holder.price_ = (TextView) convertView
						.findViewById(R.id.order_list_item_price);
				holder.paytype_ = (TextView) convertView
						.findViewById(R.id.order_list_item_paytype);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.id_.setText(String.valueOf(mList.get(position).getId()));
			// Codes -1 through 4 each set a label and colour: -1 is grey, 0 is red, the rest are
			// black. Any other code leaves the text and colour from the view's previous bind.
			switch (mList.get(position).getStatus()) {
			case -1:
				holder.statue_.setText("已取消");
				holder.statue_.setTextColor(getResources().getColor(R.color.text_gray));
				break;
			case 0:
				holder.statue_.setText("待支付");
				holder.statue_.setTextColor(Color.RED);
				break;
			case 1:
				holder.statue_.setText("待发货");
				holder.statue_.setTextColor(Color.BLACK);
				break;
			case 2:
				holder.statue_.setText("已发货");
				holder.statue_.setTextColor(Color.BLACK);
				break;
			case 3:
				holder.statue_.setText("已完成");
				holder.statue_.setTextColor(Color.BLACK);
				break;
			case 4:
				holder.statue_.setText("申请退换");
				holder.statue_.setTextColor(Color.BLACK);
				break;

			default:
				break;
			}

			List<OrderItem> orderItems=new ArrayList<OrderItem>(mList.get(position).getItems());
			// Only the first four items are shown. This removes the extra ones from a copy, so
			// the order keeps all its items and every bind shows picnum_ while it has more
			// than four.
			if (orderItems.size() > 4) {
				// Removes from the end back to index 4: with six items it removes index 5 and then
				// index 4, leaving indices 0 to 3.
				for (int i = orderItems.size() - 1; i >= 4; i--) {
					orderItems.remove(i);
				}
				// A new PicAdapter is built on every bind, so a recycled row's grid always shows
				// this order's items.
				PicAdapter picAdapter = new PicAdapter(orderItems);
				holder.pics_.setAdapter(picAdapter);
				
				holder.picnum_.setVisibility(View.VISIBLE);
				
			} else {
				PicAdapter picAdapter = new PicAdapter(orderItems);
				holder.pics_.setAdapter(picAdapter);
				holder.picnum_.setVisibility(View.GONE);
			}


			holder.date_.setText(DateUtil.dateFormat(mList.get(position)
					.getCreateTime()));
			// The price is shown as given, with the yuan sign in front.
			holder.price_.setText("¥"+mList.get(position).getPrice());
			// Code 0 and code 1 each get a payment label; any other code leaves the previous
			// bind's text.
			switch (mList.get(position).getPayType()) {
			case 0:
				holder.paytype_.setText("(支付宝)");
				break;
			case 1:
				holder.paytype_.setText("(微信钱包)");
				break;

			default:
				break;
			}

			// Captures position and reads the order id when clicked.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DetailOrderActivity.class);
					intent.putExtra("orderID", mList.get(position).getId());
					startActivity(intent);
				}
			});
			
			// Always returns true, so the grid consumes every touch and never handles its own
			// scrolling or item clicks. Any gesture ending in ACTION_UP, a drag included, opens
			// the same detail screen as a row tap.
			holder.pics_.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						Intent intent = new Intent(getActivity(),
								DetailOrderActivity.class);
						intent.putExtra("orderID", mList.get(position).getId());
						startActivity(intent);
						break;
					}
					return true;
				}
			});

			return convertView;
		}
		
		/**
		 * Keeps the list it is given without copying it; here that is the trimmed copy made in
		 * getView.
		 */
		class PicAdapter extends BaseAdapter {
			private List<OrderItem> mList = new ArrayList<OrderItem>();

			public PicAdapter(List<OrderItem> list) {
				if (list != null) {
					mList=list;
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
				ImageView imageView;
				if (convertView == null) {
					// Each thumbnail is a pic_w square with centre crop and a 2px padding that
					// spaces the cells.
					imageView = new ImageView(getActivity());
					imageView.setLayoutParams(new AbsListView.LayoutParams(pic_w,
							pic_w));
					imageView.setAdjustViewBounds(false);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setPadding(2, 2, 2, 2);
				} else {
					imageView = (ImageView) convertView;
				}

				// The loader fills the view, and DisplayListener then handles the fade-in or the
				// failure image.
				imageLoader.displayImage(mList.get(position).getProductPic(),
						imageView, options, displayListener);

				return imageView;
			}
		}

		/**
		 * Caches the row's id, status, thumbnail grid, extra-items marker, date, price and payment
		 * views.
		 */
		class ViewHolder {

			private TextView id_;
			private TextView statue_;
			private GridView pics_;
			private TextView picnum_;
			private TextView date_;
			private TextView price_;
			private TextView paytype_;

		}

	}
}
