/*
 * Confirms an order for the products passed in as the "productOrders" parcelable list: it lists
 * them, works out subtotal, one discount and postage, shows the saved contact, and submits the
 * order. onCreate runs initData first, because initView reads productOrders and the "user_contact"
 * preferences. It runs initView before loadData, which attaches MyAdapter to the list view found
 * there. Tapping either contact row opens ContactInfoActivity with request code 1, after which
 * setContact rereads the preferences. The confirm button needs a saved contact and a checked
 * payment button; MyTask then submits in the background and, on success, moves on to
 * OrderCheckActivity.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.Activitys;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.Order;
import com.prilario.app.entity.ProductOrder;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.widget.MyListView;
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

public class DetailProductsOrderActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = "DetailProductsOrderActivity";
	private ImageButton back_;
	private TextView title_;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by every row's image load, so each product picture fades in only the first time its
	 * URL is shown here.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();
	LayoutInflater mInflater;
	DisplayImageOptions options;
	private MyListView product_list_;
	private TextView postage_,contact_address_,contact_name_,contact_phone_,activity_,total_,product_total_;
	private Button order_ok_;
	private RadioButton payment_zfb_,payment_wx_;
	private AlertDialog ad;
	private MyAdapter myAdapter;
	private EcAction ecAction;
	private LinearLayout contact_input_,contact_info_;
	private int addressID = -1;
	/**
	 * Set only by setContact; the confirm button refuses to submit while it is false.
	 */
	private boolean hasAddress = false;
	/**
	 * -1 until a payment button is found checked at confirmation; 0 for payment_zfb_, 1 for
	 * payment_wx_, then passed to submitOrder.
	 */
	private int paymentType = -1;
	/**
	 * The empty list is replaced in initData by the intent's list; that extra must be present,
	 * since its size is read right away.
	 */
	private ArrayList<ProductOrder> productOrders = new ArrayList<ProductOrder>();
	/**
	 * Holds the contact that setContact shows and the "addressID" that MyTask sends with the
	 * order.
	 */
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_products_order);
		initData();
		initView();
		loadData();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DetailProductsOrderActivity");
		MobclickAgent.onResume(DetailProductsOrderActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DetailProductsOrderActivity");
        MobclickAgent.onPause(DetailProductsOrderActivity.this);
	}
	private void loadData() {
		myAdapter = new MyAdapter();
		product_list_.setAdapter(myAdapter);
		
	}
	private void initData() {
		productOrders = getIntent().getParcelableArrayListExtra("productOrders");
		Log.d(TAG, "productOrders.size = "+productOrders.size());
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.img_default)  
        .showImageForEmptyUri(R.drawable.img_default)  
        .showImageOnFail(R.drawable.img_default)
        .cacheInMemory(true).cacheOnDisc(true).build();  
		share = getSharedPreferences("user_contact", Activity.MODE_PRIVATE);
        editor = share.edit();
		ecAction = new EcAction(DetailProductsOrderActivity.this);
	}
	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		contact_input_ = (LinearLayout) findViewById(R.id.detail_product_order_contact_input);
		contact_info_ = (LinearLayout) findViewById(R.id.detail_product_order_contact_info);
		contact_name_ = (TextView) findViewById(R.id.detail_product_order_contact_name);
		contact_phone_ = (TextView) findViewById(R.id.detail_product_order_contact_phone);
		contact_address_ = (TextView) findViewById(R.id.detail_product_order_contact_address);
		product_list_ = (MyListView) findViewById(R.id.detail_product_order_productslist);
		payment_zfb_ = (RadioButton) findViewById(R.id.detail_product_order_payment_zfb);
		payment_wx_ = (RadioButton) findViewById(R.id.detail_product_order_payment_wx);
		activity_ = (TextView) findViewById(R.id.detail_product_order_activity);
		postage_ = (TextView) findViewById(R.id.detail_product_order_postage);
		product_total_ = (TextView) findViewById(R.id.detail_product_order_products_total);
		total_ = (TextView) findViewById(R.id.detail_product_order_total);
		order_ok_ = (Button) findViewById(R.id.detail_product_order_ok);
		// MyTask shows this dialog before submitting and dismisses it when the result arrives;
		// making it non-cancelable keeps the user from dismissing it mid-request.
		ad = new AlertDialog.Builder(DetailProductsOrderActivity.this).setTitle(getResources().getString(R.string.wait)).setMessage("正在提交...").create();
		ad.setCancelable(false);
		title_.setText("确认订单");
		// Postage starts at 15 and becomes 0 as soon as any product carries a type-2 activity.
		float product_total = 0, total = 0,postage = 15;
		String activityName = "无";
		boolean haveActivity = false;
		String[] activityParam = null;
		// Only the first matching discount activity (type 3, subtype 3 or 4) of each product is
		// kept (its postage activity is still seen after it), and a later product's discount
		// overwrites an earlier one's name and parameters; the discount is then applied once to
		// the whole order total.
		for(int i=0;i<productOrders.size();i++){
			float price = productOrders.get(i).getGlasses().getPrice();
			product_total = product_total + price * productOrders.get(i).getNum();
			// The subtotal is added before this try, so a product whose activity list is null
			// still counts; the caught NullPointerException skips only its activities.
			try {
				List<Activitys> activitysList = productOrders.get(i).getGlasses().getActivity();
				boolean discounted = false;
				for(int j=0;j<activitysList.size();j++){
					if(activitysList.get(j).getType() == 3){//商品折扣
						if(!discounted && (activitysList.get(j).getSubType() == 3 || activitysList.get(j).getSubType() == 4)){//满XX折.满XX减XX
							activityName = activitysList.get(j).getName();
							// The parameter is read as "threshold-value", for example "100-20" or
							// "200-0.8", and parsed after the loop.
							activityParam = activitysList.get(j).getParam().split("-");
							haveActivity = true;
							discounted = true;
						}
					}else if(activitysList.get(j).getType() == 2){//邮费
						postage_.setText(activitysList.get(j).getName());
						postage = 0;
					}
				}
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
		}
		// With parameters "100-20" and a subtotal of 150, 150 > 100 and 20 > 1, so 20 is
		// subtracted to give 130, plus postage 15 = 145. With "200-0.8" and a subtotal of 250, 0.8
		// ≤ 1 is used as a multiplier, giving 200. The threshold is strict and parsed as a whole
		// number, and a subtotal at or below it keeps the full price.
		if(haveActivity){
			if(product_total > Integer.valueOf(activityParam[0])){
				activity_.setText(activityName);
				if(Float.valueOf(activityParam[1]) > 1){
					total = product_total - Float.valueOf(activityParam[1]);
				}else{
					total = product_total * Float.valueOf(activityParam[1]);
				}
				
			}else{
				total = product_total;
			}
		}else{
			activity_.setText("无");
			total = product_total;
		}
		// Postage is added after the discount, so it is never discounted.
		total = total + postage;
		product_total_.setText("¥"+product_total);
		postage_.setText("¥"+postage);
		total_.setText("合计：¥"+total);
		setContact();
		contact_input_.setOnClickListener(this);
		contact_info_.setOnClickListener(this);
		back_.setOnClickListener(this);
		order_ok_.setOnClickListener(this);
		
	}
	/**
	 * The presence of the "contactName" key alone decides which contact row shows and whether
	 * submission is allowed; missing phone or address keys show as empty text.
	 */
	private void setContact(){
		if(share.contains("contactName")){
			contact_input_.setVisibility(View.GONE);
			contact_info_.setVisibility(View.VISIBLE);
			hasAddress = true;
			contact_name_.setText("联系人："+share.getString("contactName", ""));
			contact_phone_.setText(share.getString("contactPhone", ""));
			contact_address_.setText(share.getString("contactProvince", "") + share.getString("contactCity", "")+ share.getString("contactAddress", ""));
		}else{
			hasAddress = false;
			contact_input_.setVisibility(View.VISIBLE);
			contact_info_.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.detail_product_order_contact_input:
		case R.id.detail_product_order_contact_info:
		{
			Intent intent = new Intent(DetailProductsOrderActivity.this, ContactInfoActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.detail_product_order_ok:
			if(hasAddress){
				// Payment is read from the radio buttons only at this moment, testing payment_zfb_
				// before payment_wx_.
				if(payment_zfb_.isChecked()){
					paymentType = 0;
				}else if(payment_wx_.isChecked()){
					paymentType = 1;
				}
				if(paymentType == -1){
					Toast.makeText(DetailProductsOrderActivity.this, "请选择支付方式",Toast.LENGTH_SHORT).show();
					break;
				}
				// THREAD_POOL_EXECUTOR runs the task on the shared pool instead of AsyncTask's
				// default serial executor, so it does not wait behind other queued tasks.
				new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				Toast.makeText(DetailProductsOrderActivity.this, "请完善订单",Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with result code 1 refreshes the contact; a cancelled or other result
		// leaves the current rows as they were.
		if(requestCode == 1 && resultCode == 1){
			setContact();
		}
	}
	/**
	 * Caches a row's child views on the row via setTag, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		private ImageView pic_;
		private TextView name_,price_,num_,details_;
	}
	/**
	 * Rows map one-to-one onto productOrders indices, and the row id is simply the position.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return productOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return productOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when the list has none to recycle; otherwise its holder is
			// taken back from the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_details_order_products, null);
				holder.pic_ = (ImageView) convertView.findViewById(R.id.item_detail_products_pic);
				holder.name_ = (TextView) convertView.findViewById(R.id.item_detail_products_name);
				holder.price_ = (TextView) convertView.findViewById(R.id.item_detail_products_price);
				holder.num_ = (TextView) convertView.findViewById(R.id.item_detail_products_num);
				holder.details_ = (TextView) convertView.findViewById(R.id.item_detail_products_details);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Glasses glasses = productOrders.get(position).getGlasses();
			int num = productOrders.get(position).getNum();
			Log.d(TAG, "num = "+num);
			holder.name_.setText(glasses.getName());
			holder.price_.setText("¥"+glasses.getPrice());
			holder.num_.setText("×"+num);
			// Every type-3 activity overwrites the text, so the last one in the list is shown; a
			// product without one shows none. The list comes through the intent's parcel, which
			// always makes one.
			holder.details_.setText("");
			for(int i=0;i<glasses.getActivity().size();i++){
				if(glasses.getActivity().get(i).getType() == 3){//商品折扣
					holder.details_.setText(glasses.getActivity().get(i).getName());
				}
			}
			imageLoader.displayImage(glasses.getPicURL(), holder.pic_, options, displayListener);	
			return convertView;
		}
		
	}
	/**
	 * Both outcomes give the picture the same fixed 60 dp square with margins of 20 dp on the left
	 * and 10 dp elsewhere, converted to pixels by DensityUtil, so rows keep one size whether or
	 * not the image loads.
	 */
	class DisplayListener extends SimpleImageLoadingListener {  
		  
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());  
  
        @Override  
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
            if (loadedImage != null) {  
                ImageView imageView = (ImageView) view;
                LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(DetailProductsOrderActivity.this, 60), 
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 60));
                lp.setMargins(DensityUtil.dip2px(DetailProductsOrderActivity.this, 20),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10));
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The synchronized list records URIs already faded in, so a recycled row showing
                // the same picture again is not re-animated.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {  
                    FadeInBitmapDisplayer.animate(imageView, 500);  
                    displayedImages.add(imageUri);  
                }  
            }else{
            	// A null bitmap keeps the same frame but shows the default drawable instead.
            	ImageView imageView = (ImageView) view;
            	LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(DetailProductsOrderActivity.this, 60), 
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 60));
            	lp.setMargins(DensityUtil.dip2px(DetailProductsOrderActivity.this, 20),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10),
                		DensityUtil.dip2px(DetailProductsOrderActivity.this, 10));
            	imageView.setLayoutParams(lp);
            	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            	imageView.setImageResource(R.drawable.img_default);
            }
        }  
    }  
	/**
	 * Submits the order off the UI thread and turns the reply into navigation or a failure Toast,
	 * with the dialog ad shown for the duration of the request.
	 */
	class MyTask extends AsyncTask<String, String, JsonResult<Order>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}
		@Override
		protected JsonResult<Order> doInBackground(String... params) {
			JsonResult<Order> jsonResult = null;
			StringBuffer products;
			try {
				// Builds "id|num" pairs joined by commas, with no trailing comma: products 5 ×2
				// and 9 ×1 give "5|2,9|1".
				products = new StringBuffer();
				for(int i=0;i<productOrders.size();i++){
					products.append(productOrders.get(i).getGlasses().getId()+"|"+productOrders.get(i).getNum());
					if(i != productOrders.size()-1){
						products.append(",");
					}else{
						break;
					}
				}
				// The address sent is the stored "addressID" preference, or an empty string when
				// that key is absent.
				jsonResult = ecAction.submitOrder(MyApplication.userID, share.getString("addressID", ""), products.toString(), paymentType);//提交订单 获得id 金额 支付方式
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return jsonResult;
		
		}
		@Override
		protected void onPostExecute(JsonResult<Order> result) {
			super.onPostExecute(result);
			ad.dismiss();
			if(result == null){
				Toast.makeText(DetailProductsOrderActivity.this, "提交失败",Toast.LENGTH_SHORT).show();
			}else{
				// On success the order's id, price and pay type are handed to OrderCheckActivity,
				// and finish removes this screen so Back does not return to the submitted order.
				if(result.getRet() == Constants.SUCCESS){
					Intent intent = new Intent(DetailProductsOrderActivity.this, OrderCheckActivity.class);
					intent.putExtra("orderID", result.getData().getId());
					intent.putExtra("price", result.getData().getPrice());
					intent.putExtra("payType", result.getData().getPayType());
					startActivity(intent);
					finish();
				}else{
					Toast.makeText(DetailProductsOrderActivity.this, "提交失败",Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
}
