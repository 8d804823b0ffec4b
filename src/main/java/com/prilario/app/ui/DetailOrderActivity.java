/*
 * Shows the details of one order whose id arrives as the "orderID" intent extra, and lets the user
 * act on it according to its status. onCreate must run initData, then initView, then loadData,
 * then registerComponent: the adapter has to exist before the list is bound, and the views have to
 * exist before LoadTask toggles them. LoadTask fetches the order through EcAction, fills the
 * views, and wires the bottom buttons for the status it finds. DeleteTask and FinishTask change
 * the order on the server and redraw only the status area. The payment broadcast receiver switches
 * the screen to the awaiting-shipment state without reloading.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.R;
import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.Order;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.payment.alipay.PayUtil;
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
 * The activity listens for clicks on the back and refresh views only; the order action buttons get
 * their own anonymous listeners, created each time a status is drawn.
 */
public class DetailOrderActivity extends Activity implements OnClickListener{

	private TextView title_;
	private ImageButton back_;
	private ImageView refresh_;
	private TextView name_;
	private TextView phone_;
	private TextView statue_;
	private TextView address_;
	private TextView date_;
	private TextView id_;
	private TextView paytype_;
	private ListView product_list_;
	private TextView total_;
	private TextView price_;
	private TextView postage_;
	private TextView discount_;
	private RelativeLayout button_layout_1;
	private RelativeLayout button_layout_2;
	private Button button_1_;
	private Button button_2_;
	private Button opt_;
	private LinearLayout bottom_;
	private ScrollView main_;
	private ProgressBar progress_;
	private RelativeLayout refresh_layout_;
	
	/**
	 * A single adapter is created in initData and bound once in initView, so every load adds its
	 * items into this same instance.
	 */
	private MyAdapter myAdapter;
	/**
	 * Holds -1 when the intent carries no "orderID" extra, and that -1 is passed unchanged to
	 * every EcAction call.
	 */
	private int orderID;
	/**
	 * Stays null until LoadTask succeeds; after that DeleteTask and FinishTask update its status
	 * so it matches what the screen shows.
	 */
	private Order order;
	private EcAction ecAction;
	/**
	 * A non-cancelable wait dialog built once in initView. DeleteTask and FinishTask show it
	 * before their request and dismiss it in onPostExecute on every outcome.
	 */
	private AlertDialog ad;
	private PayUtil payUtil;
	
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options;
	/**
	 * One listener serves every row, so its record of URIs already shown lasts for the life of the
	 * activity rather than for a single row.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_order);
		initData();
		initView();
		loadData();
		// The receiver is registered here and unregistered in onDestroy, so pay broadcasts are
		// handled even while the activity is paused.
		registerComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics page name is this screen's and is the same as the one passed in onPause;
		// start and end must stay paired.
		MobclickAgent.onPageStart("DetailOrderActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DetailOrderActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterComponent();
	}

	private void initData(){
		// The second argument, -1, is used when the extra is missing.
		orderID = getIntent().getIntExtra("orderID", -1);
		ecAction = new EcAction(this);
		myAdapter = new MyAdapter();
		payUtil = new PayUtil(this);
	}
	
	private void initView(){
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		opt_ = (Button) findViewById(R.id.title_opt);
		name_ = (TextView) findViewById(R.id.detail_order_contact_name);
		phone_ = (TextView) findViewById(R.id.detail_order_contact_phone);
		statue_ = (TextView) findViewById(R.id.detail_order_statue);
		address_ = (TextView) findViewById(R.id.detail_order_contact_address);
		date_ = (TextView) findViewById(R.id.detail_order_date);
		id_ = (TextView) findViewById(R.id.detail_order_id);
		paytype_ = (TextView) findViewById(R.id.detail_order_paytype);
		product_list_ = (ListView) findViewById(R.id.detail_order_productlist);
		total_ = (TextView) findViewById(R.id.detail_order_total);
		price_ = (TextView) findViewById(R.id.detail_order_productprice);
		postage_ = (TextView) findViewById(R.id.detail_order_postage);
		discount_ = (TextView) findViewById(R.id.detail_order_discount);
		button_layout_1 = (RelativeLayout) findViewById(R.id.detail_order_opt_layout1);
		button_layout_2 = (RelativeLayout) findViewById(R.id.detail_order_opt_layout2);
		button_1_ = (Button) findViewById(R.id.detail_order_opt_button1);
		button_2_ = (Button) findViewById(R.id.detail_order_opt_button2);
		bottom_ = (LinearLayout) findViewById(R.id.detail_order_bottom);
		progress_ = (ProgressBar) findViewById(R.id.load_progress);
		refresh_layout_ = (RelativeLayout) findViewById(R.id.layout_refresh);
		refresh_ = (ImageView) findViewById(R.id.layout_refresh_button);
		main_ = (ScrollView) findViewById(R.id.detail_order_content);
		
		// The title bar shows "order details", and the right-hand title button reads "customer
		// service"; that button is given no click listener in this class.
		title_.setText("订单详情");
		opt_.setText("客服");
		
		back_.setOnClickListener(this);
		refresh_.setOnClickListener(this);
		
		// The default image is used while loading, for an empty URI and on failure. Loaded images
		// are cached in both memory and disk so recycled rows can redisplay them quickly.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_default)
		.showImageForEmptyUri(R.drawable.img_default)
		.showImageOnFail(R.drawable.img_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		product_list_.setAdapter(myAdapter);
		
		ad = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.wait))
		.setMessage("正在提交...").create();
		ad.setCancelable(false);
	}
	
	private void loadData(){
		// THREAD_POOL_EXECUTOR lets this load run alongside the other tasks here instead of
		// queuing behind them on the serial default executor.
		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_button:
			// Refresh starts a fresh LoadTask, which first hides everything except the progress
			// bar.
			new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		default:
			break;
		}
		
	}
	
	private void registerComponent(){
	  // Only the "PAY_SUCCESSED" action passes this filter, and payBroadcastReceiver checks the
	  // action again before acting.
	  IntentFilter chatMessageFilter = new IntentFilter();  
	  chatMessageFilter.addAction("PAY_SUCCESSED");  
	  registerReceiver(payBroadcastReceiver, chatMessageFilter); 
	}
	
	private void unregisterComponent(){
	  if (payBroadcastReceiver != null)  
	    unregisterReceiver(payBroadcastReceiver);  
	}
	
	/**
	 * Caches the five child views of one inflated row; it is stored as the row's tag so a recycled
	 * row skips the findViewById lookups.
	 */
	class ViewHolder{
		private ImageView pic_;
		private TextView name_;
		private TextView price_;
		private TextView num_;
		private TextView details_;
	}
	
	class MyAdapter extends BaseAdapter{
		
		/**
		 * Only ever grows: appendToList adds items and nothing removes them.
		 */
		List<OrderItem> mList = new ArrayList<OrderItem>();
		
		/**
		 * A null list is ignored. Otherwise the items are appended, and notifyDataSetChanged makes
		 * the ListView redraw.
		 */
		public void appendToList(List<OrderItem> list) {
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
			// The position doubles as the item id; no stable id comes from OrderItem.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no row to recycle, so one is inflated and given a
			// new holder. Otherwise the holder comes from the recycled row's tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(DetailOrderActivity.this).inflate(R.layout.item_details_order_products, null);
				
				holder.pic_ = (ImageView) convertView.findViewById(R.id.item_detail_products_pic);
				holder.name_ = (TextView) convertView.findViewById(R.id.item_detail_products_name);
				holder.price_ = (TextView) convertView.findViewById(R.id.item_detail_products_price);
				holder.num_ = (TextView) convertView.findViewById(R.id.item_detail_products_num);
				holder.details_ = (TextView) convertView.findViewById(R.id.item_detail_products_details);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			int num = mList.get(position).getProductNum();
			holder.name_.setText(mList.get(position).getProductName());
			// The unit price and quantity are shown separately, with no line total; for example,
			// price 12.5 and quantity 3 display as "¥12.5" and "×3".
			holder.price_.setText("¥"+mList.get(position).getUnitPrice());
			holder.num_.setText("×"+num);
			// Item activity names are joined with a trailing space each; an item with none (or a
			// null list, caught) shows no details.
			holder.details_.setText("");
			try{
				if(mList.get(position).getActivitys().size() != 0){
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<mList.get(position).getActivitys().size();i++){
						sb.append(mList.get(position).getActivitys().get(i).getName()+" ");
					}
					holder.details_.setText(sb.toString());
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			// The image loads asynchronously; DisplayListener then resizes the view and fades it
			// in the first time a URI is shown.
			imageLoader.displayImage(mList.get(position).getProductPic(),holder.pic_,options,displayListener);
			
			return convertView;
		}
	}

	/**
	 * Loads the order off the UI thread and switches between three screen states. Progress alone
	 * is visible while the load runs; content and bottom bar appear on success; the refresh layout
	 * appears on a null or non-success result.
	 */
	class LoadTask extends AsyncTask<String, String, JsonResult<Order>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_.setVisibility(View.VISIBLE);
			refresh_layout_.setVisibility(View.GONE);
			main_.setVisibility(View.GONE);
			bottom_.setVisibility(View.GONE);
		}
		
		@Override
		protected JsonResult<Order> doInBackground(String... params) {
			JsonResult<Order> result = null;
			try{
				// Only a NullPointerException is caught here; it leaves result null, which
				// onPostExecute treats the same as a failed request.
				result = ecAction.getOrderDetail(orderID);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JsonResult<Order> result) {
			super.onPostExecute(result);
			if(result != null){
				// Any ret other than Constants.SUCCESS takes the same path as a null result and
				// shows the refresh layout.
				if(result.getRet() == Constants.SUCCESS){
					progress_.setVisibility(View.GONE);
					refresh_layout_.setVisibility(View.GONE);
					main_.setVisibility(View.VISIBLE);
					bottom_.setVisibility(View.VISIBLE);
					order = result.getData();
					// The address is dereferenced without a check, so a successful result must
					// carry an address.
					name_.setText(order.getAddress().getName());
					phone_.setText(order.getAddress().getPhone());
					// Province, city and detail are concatenated with no separator.
					address_.setText(order.getAddress().getProvince()+order.getAddress().getCity()+order.getAddress().getDetail());
					date_.setText(DateUtil.dateFormat(order.getCreateTime()));
					id_.setText(String.valueOf(order.getId()));
					// Type 1 shows the WeChat wallet label; type 0 and every unknown value fall
					// back to the Alipay label.
					switch (order.getPayType()) {
					case 0:
						paytype_.setText("支付宝");
						break;
					case 1:
						paytype_.setText("微信钱包");
						break;
					default:
						paytype_.setText("支付宝");
						break;
					}
					myAdapter.appendToList(order.getItems());
					// Price is the amount payable (discounted goods plus express fee); the goods
					// amount is price minus fee plus discount, e.g. price 105, fee 10, discount 5
					// shows goods ¥100.
					total_.setText("¥"+order.getPrice());
					price_.setText("¥"+(order.getPrice()-order.getExpressFee()+order.getDiscount()));
					postage_.setText("¥"+order.getExpressFee());
					discount_.setText("¥"+order.getDiscount());
					// The status selects the bottom bar. -1 disables the single button as invalid;
					// 0 shows pay and cancel; 1 shows cancel only; 2 offers confirm receipt
					// through FinishTask; 3 disables it as complete. Any other value leaves the
					// buttons as the layout defines them.
					switch (order.getStatus()) {
					case -1:
						//无效订单
						statue_.setText("已取消");
						statue_.setTextColor(getResources().getColor(R.color.text_gray));
						button_layout_1.setVisibility(View.GONE);
						button_2_.setEnabled(false);
						button_2_.setTextColor(getResources().getColor(R.color.text_gray));
						button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
						button_2_.setText("无效订单");
						break;
					case 0:
						//待支付
						statue_.setText("待支付");
						button_1_.setText("去支付");
						button_1_.setBackgroundColor(Color.RED);
						button_1_.setTextColor(Color.WHITE);
						button_2_.setText("取消订单");
						button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
						button_2_.setTextColor(Color.BLACK);
						button_layout_1.setVisibility(View.VISIBLE);
						// A new listener replaces any earlier one each time this status is drawn,
						// so the button never stacks handlers.
						button_1_.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Payment starts only for pay type 0; for any other type the
								// button does nothing. The amount passed is the amount payable.
								if(order.getPayType() == 0){
									// orderID is passed as both the first and fourth argument, and
									// the amount is the order price turned into a string with
									// String.valueOf.
									payUtil.pay(String.valueOf(orderID), "user_token", String.valueOf(order.getPrice()), String.valueOf(orderID), "TRADE_SUCCESS");
								}
							}
						});
						button_2_.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						});
						break;
					case 1:
						//待发货
						statue_.setText("待发货");
						// Only the cancel button remains here, so the first button's layout is
						// hidden.
						button_layout_1.setVisibility(View.GONE);
						button_2_.setText("取消订单");
						button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
						button_2_.setTextColor(Color.BLACK);
						button_2_.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						});
						break;
					case 2:
						//待签收
						statue_.setText("待签收");
						button_layout_1.setVisibility(View.GONE);
						button_2_.setText("已签收");
						button_2_.setBackgroundColor(getResources().getColor(R.color.dark_orange));
						// Only the background changes here; the text color stays whatever it was
						// before.
						button_2_.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								new FinishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						});
						break;
					case 3:
						//已完成
						statue_.setText("已完成");
						statue_.setTextColor(getResources().getColor(R.color.text_gray));
						button_layout_1.setVisibility(View.GONE);
						button_2_.setEnabled(false);
						button_2_.setTextColor(Color.BLACK);
						button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
						button_2_.setText("交易完成");
						break;
					default:
						break;
					}
				}else{
					progress_.setVisibility(View.GONE);
					refresh_layout_.setVisibility(View.VISIBLE);
					main_.setVisibility(View.GONE);
					bottom_.setVisibility(View.GONE);
				}
			}else{
				progress_.setVisibility(View.GONE);
				refresh_layout_.setVisibility(View.VISIBLE);
				main_.setVisibility(View.GONE);
				bottom_.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Cancels the order on the server. On success it sets the local order to status -1 and redraws
	 * exactly as LoadTask does for -1, so no reload is needed. A null or non-success result only
	 * shows the failure toast.
	 */
	class DeleteTask extends AsyncTask<String, String, JsonResult<String>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}
		
		@Override
		protected JsonResult<String> doInBackground(String... params) {
			JsonResult<String> result = null;
			try{
				result = ecAction.deleteOrder(orderID);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();
			if(result != null){
				if(result.getRet() == Constants.SUCCESS){
					Toast.makeText(DetailOrderActivity.this, "取消订单成功", Toast.LENGTH_SHORT).show();
					// Updating the local order keeps it in step with the status shown on screen.
					order.setStatus(-1);
					statue_.setText("已取消");
					statue_.setTextColor(getResources().getColor(R.color.text_gray));
					button_layout_1.setVisibility(View.GONE);
					button_2_.setEnabled(false);
					button_2_.setTextColor(getResources().getColor(R.color.text_gray));
					button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
					button_2_.setText("无效订单");
				}else{
					Toast.makeText(DetailOrderActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(DetailOrderActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Marks the order as received by calling finishTrade with the order id and
	 * MyApplication.userID. On success it redraws the status-3 state and records status 3 on the
	 * local order; any other outcome shows the failure toast.
	 */
	class FinishTask extends AsyncTask<String, String, JsonResult<String>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}
		
		@Override
		protected JsonResult<String> doInBackground(String... params) {
			JsonResult<String> result = null;
			try{
				result = ecAction.finishTrade(orderID,MyApplication.userID);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();
			if(result != null){
				if(result.getRet() == Constants.SUCCESS){
					statue_.setText("已完成");
					statue_.setTextColor(getResources().getColor(R.color.text_gray));
					button_layout_1.setVisibility(View.GONE);
					button_2_.setEnabled(false);
					button_2_.setTextColor(Color.BLACK);
					button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
					button_2_.setText("交易完成");
					order.setStatus(3);
				}else{
					Toast.makeText(DetailOrderActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(DetailOrderActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Gives every product image a 60dp square with a 20dp left margin and 10dp on the other sides,
	 * scaled CENTER_INSIDE. Each URI fades in over 500 ms only the first time it is displayed.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		 /**
		  * A synchronized list, so the contains/add check is safe if callbacks arrive on different
		  * threads; the lookup is linear in the number of URIs already shown.
		  */
		 final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		 @Override
		 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		  if (loadedImage != null) {
		   ImageView imageView = (ImageView) view;
		   LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(DetailOrderActivity.this, 60),DensityUtil.dip2px(DetailOrderActivity.this, 60));
		   lp.setMargins(DensityUtil.dip2px(DetailOrderActivity.this, 20), DensityUtil.dip2px(DetailOrderActivity.this, 10), DensityUtil.dip2px(DetailOrderActivity.this, 10), DensityUtil.dip2px(DetailOrderActivity.this, 10));
		   imageView.setLayoutParams(lp);
		   imageView.setScaleType(ScaleType.CENTER_INSIDE);
		   boolean firstDisplay = !displayedImages.contains(imageUri);
		   // Recording the URI after the animation means a recycled row that shows the same image
		   // again appears without fading.
		   if (firstDisplay) {
		    FadeInBitmapDisplayer.animate(imageView, 500);
		    displayedImages.add(imageUri);
		   }
		  }else{
			  ImageView imageView = (ImageView) view;
			  LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(DetailOrderActivity.this, 60),DensityUtil.dip2px(DetailOrderActivity.this, 60));
			  lp.setMargins(DensityUtil.dip2px(DetailOrderActivity.this, 20), DensityUtil.dip2px(DetailOrderActivity.this, 10), DensityUtil.dip2px(DetailOrderActivity.this, 10), DensityUtil.dip2px(DetailOrderActivity.this, 10));
			  imageView.setLayoutParams(lp);
			  imageView.setScaleType(ScaleType.CENTER_INSIDE);
			  imageView.setImageResource(R.drawable.img_default);
		  }
		 }

	}
	
	/**
	 * On the pay-success broadcast, redraws the status-1 (awaiting shipment) state and wires
	 * cancel to DeleteTask. Unlike DeleteTask and FinishTask, it leaves the local order's status
	 * field unchanged.
	 */
	private BroadcastReceiver payBroadcastReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            if(intent.getAction().equals("PAY_SUCCESSED")){
    			statue_.setText("待发货");
    			button_layout_1.setVisibility(View.GONE);
    			button_2_.setText("取消订单");
    			button_2_.setBackgroundColor(getResources().getColor(R.color.gray_bg));
    			button_2_.setTextColor(Color.BLACK);
    			button_2_.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				}
    			});
            }
        }  
    };
}
