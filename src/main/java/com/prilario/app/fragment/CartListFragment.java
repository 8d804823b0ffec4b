/*
 * Shows the user's cart as a paged list inside CartListActivity, with a checkbox, image, name,
 * count, price and delete button on each row. Rows start from the items passed to the constructor,
 * and each load-more callback runs LoadMoreTask, which fetches the next page through EcAction and
 * appends it. Checking or unchecking a row keeps selectList and the activity's running total in
 * step. The activity can force every row checked or unchecked through MyAdapter.setAllCheck.
 * DeleteTask asks the server first and removes the row, with any selected price, only on success.
 */
package com.prilario.app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.ui.CartListActivity;
import com.prilario.app.ui.R;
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
 * The lint suppression covers the constructor that takes a cart list; when Android recreates the
 * fragment it uses the no-argument one, so mList starts empty and start at 0.
 */
@SuppressLint("ValidFragment")
public class CartListFragment extends BaseListFragment {

	/**
	 * Created in initData and used by both background tasks for the cart requests.
	 */
	private EcAction ecAction;
	
	public MyAdapter myAdapter;
	
	/**
	 * Backing rows for the adapter; the positions used by getView, removeItem and DeleteTask all
	 * index into this list.
	 */
	public List<OrderItem> mList = new ArrayList<OrderItem>();
	
	/**
	 * Items whose checkbox is ticked; contains and remove compare by OrderItem's equals, and every
	 * add or remove here is paired with a matching change to the activity's total.
	 */
	public List<OrderItem> selectList = new ArrayList<OrderItem>();
	
	DisplayImageOptions options;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * One listener shared by every row, so its record of already-shown images spans the whole
	 * list.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();

    /**
     * Next offset to request; starts after the items that came from the constructor's cartList
     * (10 when it held a full first page), so paging begins with the second page.
     */
    private int start = 0;

    /**
     * Added to start after each successful page, whatever number of items the page returned.
     */
    private int pageSize = 10;

    public CartListFragment() {

    }

	public CartListFragment(List<OrderItem> cartList) {
		super();
		if(cartList != null){
			mList.addAll(cartList);
		}
		// For example, a cartList of 10 items makes the first load-more request offset 10; a null
		// cartList leaves start at 0.
		start = mList.size();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with onPageEnd in onPause so each visible period is reported once.
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen"); //统计页面
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		listview.setXListViewListener(this);
		// initData must run before loadData, because it creates the adapter that loadData
		// attaches.
		initData();
		initView(view);
		loadData();
		return view;
	}

	private void initData() {
		// The default drawable covers loading, an empty URI and a failed load; images are cached
		// in memory and on disk.
		options = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.img_default)
	    .showImageForEmptyUri(R.drawable.img_default)
	    .showImageOnFail(R.drawable.img_default)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .build();
		ecAction = new EcAction(getActivity());
		myAdapter = new MyAdapter();
	}
	
	private void initView(View view) {
		
	}
	
	private void loadData() {
		// Attaching the adapter shows the constructor's items at once, without a request.
		listview.setAdapter(myAdapter);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// If a page fails, start is not advanced, so the next load-more asks for the same offset
		// again.
		new LoadMoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public MyAdapter getMyAdapter(){
		return myAdapter;
	}
	
	/**
	 * Returns the same list object the adapter edits, not a copy.
	 */
	public List<OrderItem> getSelectedList(){
		return selectList;
	}
	
	public class MyAdapter extends BaseAdapter{
		
		/**
		 * Only 1 or 0 force every row's checkbox in getView; 2 shows whether each row's item is
		 * selected.
		 */
		private int isAllCheck = 2;//默认有都有选中和没选中的商品，1,全部选中 0全部未选中 2有都有选中和没选中的商品
		
		/**
		 * A null page is ignored; otherwise the items are appended after the current rows.
		 */
		public void appToList(List<OrderItem> appList) {
			if(appList != null){
				mList.addAll(appList);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Only sets the forcing mode; selectList and the total then change through each row's
		 * checkbox listener as getView rebinds it.
		 */
		public void setAllCheck(boolean isCheck){
			if(isCheck){
				isAllCheck = 1;
			}else{
				isAllCheck = 0;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * If the row is selected, its line price is taken off the activity's total, e.g. unit
		 * price 12.5 with 2 items subtracts 25. The item is read from mList before it is removed,
		 * so the removal has to come last.
		 */
		public void removeItem(int location){
			if(selectList.contains(mList.get(location))){//如果点击删除的选项是选中的
				CartListActivity cartListActivity = (CartListActivity) getActivity();
				float subPrice;
				subPrice = mList.get(location).getUnitPrice();
				cartListActivity.subTotalPrice(subPrice*mList.get(location).getProductNum());
				selectList.remove(mList.get(location));
			}
			mList.remove(location);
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row's views through the holder so findViewById runs only when a
			// row is first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_cart_list, null);
				holder.check_ = (CheckBox) convertView.findViewById(R.id.item_cart_list_check);
				holder.pic_ = (ImageView) convertView.findViewById(R.id.item_cart_list_pic);
				holder.name_ = (TextView) convertView.findViewById(R.id.item_cart_list_name);
				holder.num_ = (TextView) convertView.findViewById(R.id.item_cart_list_num);
				holder.price_ = (TextView) convertView.findViewById(R.id.item_cart_list_price);
				holder.delete_ = (Button) convertView.findViewById(R.id.item_cart_list_delete);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name_.setText(mList.get(position).getProductName());
			holder.num_.setText("数量："+mList.get(position).getProductNum());
			holder.price_.setText("¥"+mList.get(position).getUnitPrice());
			
			imageLoader.displayImage(mList.get(position).getProductPic(), holder.pic_, options, displayListener);
			
			// The listener is replaced on every bind so it uses this row's position; setChecked
			// below runs after it, so it fires for this row's own item.
			holder.check_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking switches to per-item mode so later binds stop forcing all rows,
					// and clears the activity's select-all state. The price, e.g. 8.0 × 3 = 24, is
					// subtracted only if the item really was in selectList.
					if(!isChecked){
						isAllCheck = 2;
						float addPrice = mList.get(position).getUnitPrice() * mList.get(position).getProductNum();
						((CartListActivity)getActivity()).setAllCheck(false);
						if(selectList.remove(mList.get(position))){
							((CartListActivity)getActivity()).subTotalPrice(addPrice);
						}
					}else if(!selectList.contains(mList.get(position))){
						float addPrice = mList.get(position).getUnitPrice() * mList.get(position).getProductNum();
						selectList.add(mList.get(position));
						((CartListActivity)getActivity()).addTotalPrice(addPrice);
					}
				}
			});
			
			if(isAllCheck == 1){
				holder.check_.setChecked(true);
			}else if(isAllCheck == 0){
				holder.check_.setChecked(false);
			}else{
				holder.check_.setChecked(selectList.contains(mList.get(position)));
			}
			
			holder.delete_.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the position captured at bind time; DeleteTask reads mList at that
					// index when the request runs and again when it finishes.
					new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
				}
			});
			return convertView;
		}
		
	}
	
	class ViewHolder{
		private CheckBox check_;//checkbox
		private ImageView pic_;//图片
		private TextView name_;//名称
		private TextView num_;//数量
		private TextView price_;//价格
		private Button delete_;//删除
	}

	/**
	 * The String parameters are not used; the request takes start and pageSize from the fragment.
	 */
	class LoadMoreTask extends AsyncTask<String, String, JsonResult<List<OrderItem>>> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	    }

	    @Override
	    protected JsonResult<List<OrderItem>> doInBackground(String... params) {

	        JsonResult<List<OrderItem>> cartList = null;
	        try {
	            // A NullPointerException leaves the result null, which onPostExecute reports as a
	            // load failure.
	            cartList = ecAction.getCartList(start, pageSize,MyApplication.userID);
	        } catch (NullPointerException e) {
	            e.printStackTrace();
	        }

	        return cartList;
	    }

	    @Override
	    protected void onPostExecute(JsonResult<List<OrderItem>> listJsonResult) {
	        super.onPostExecute(listJsonResult);
	        // Stops here if the fragment is no longer attached, since the toasts below need an
	        // activity.
	        if (getActivity() == null) return;

	        // Ends the footer's loading state before the result is checked, so it stops on failure
	        // as well.
	        listview.stopLoadMore();
	
	        if (listJsonResult != null) {
	            if (listJsonResult.getRet() == Constants.SUCCESS) {
	                // For example, start 10 becomes 20 after a successful page, even if fewer than
	                // 10 items came back.
	                start += pageSize;
	                myAdapter.appToList(listJsonResult.getData());
	            } else {
	                Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
	            }
	        } else {
	            Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	
	class DeleteTask extends AsyncTask<Integer, String, JsonResult<String>> {

	    /**
	     * Set in doInBackground and read in onPostExecute to remove the matching row.
	     */
	    int position;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	        ((CartListActivity) getActivity()).showAlertDialog();

	    }

	    @Override
	    protected JsonResult<String> doInBackground(Integer... params) {

	        JsonResult<String> result = null;
	        position = params[0];

	        try {
	            // On success, onPostExecute removes the row through removeItem, which also adjusts
	            // the total for a selected item.
	            result = ecAction.deleteCartProduct(mList.get(position).getProductID(), MyApplication.userID);
	        } catch (NullPointerException e) {
	            e.printStackTrace();
	        }

	        return result;
	    }

	    @Override
	    protected void onPostExecute(JsonResult<String> result) {
	        super.onPostExecute(result);
	        if (getActivity() == null) return;

	        ((CartListActivity) getActivity()).dismissAlertDialog();

	        if (result != null) {
	            if (result.getRet() == Constants.SUCCESS) {
	            	myAdapter.removeItem(position);
	                return;
	            }
	        }
	        // Reached for a null result and for any result that is not a success.
	        Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * On each load, successful or not, the image view is resized to 60 dp square with 10 dp
	 * margins and placed right of the checkbox. A loaded image fades in only the first time its
	 * URI is shown.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

        /**
         * Records URIs that have already faded in, so a recycled row showing the same image skips
         * the animation; entries are never removed.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (getActivity() == null) return;
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        DensityUtil.dip2px(getActivity(), 60),
                        DensityUtil.dip2px(getActivity(), 60));
                lp.setMargins(DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10));
                lp.addRule(RelativeLayout.RIGHT_OF,R.id.item_cart_list_check);
                imageView.setLayoutParams(lp);
                // Scales the picture down to fit the 60 dp box without cropping.
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }else {
                ImageView imageView = (ImageView) view;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        DensityUtil.dip2px(getActivity(), 60),
                        DensityUtil.dip2px(getActivity(), 60));
                lp.setMargins(DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10),DensityUtil.dip2px(getActivity(), 10));
                lp.addRule(RelativeLayout.RIGHT_OF,R.id.item_cart_list_check);
                imageView.setLayoutParams(lp);
                imageView.setImageResource(R.drawable.img_default);
            }
        }
    }


}
