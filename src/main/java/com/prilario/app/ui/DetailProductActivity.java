/*
 * Shows one product's details and lets the user buy it, add it to the cart, share it or try it on
 * with a photo. onCreate reads the product id from the launching intent, builds the views and
 * popup menus, then MyTask fetches the product off the main thread and either fills the views or
 * shows a retry layout. The two bottom buttons set BUYTYPE and open a quantity menu. Its confirm
 * button either starts the order screen with a single ProductOrder or runs AddCartTask. The try-on
 * menu starts the camera or a picture picker, and onActivityResult turns the chosen picture into a
 * file path that it passes with the product id to the photo screen.
 */
package com.prilario.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.R;
import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.Activitys;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.ProductOrder;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.widget.AddAndSubView;
import com.prilario.app.widget.SharePopMenu;
import com.prilario.app.widget.SlideShowView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener, so one switch in onClick routes taps from the title bar,
 * the detail rows, the bottom buttons, the refresh button and both buttons of the picture menu.
 */
public class DetailProductActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "DetailProductActivity";

	private ImageView back_;// 返回键
	private TextView title_;// 标题
	private Button shoppingcart_;

	private ImageView pic_;// 商品图片
	private TextView name_;// 商品名称
	private TextView details_;// 商品属性：型号、类型、材质、颜色、适合人群
	private TextView share_;// 分享
	private TextView price_;// 现价
	private TextView oldprice_;// 原价
	private TextView postage_;// 邮费
	private TextView sales_;// 月销
	private TextView local_;// 发货地
	private TextView description_;// 描述
	private TextView comments_;// 评论

	private Button add_to_cart_;
	private Button buy_;

	private ScrollView content_;
	private ProgressBar progress_;
	private LinearLayout bottom_;
	private RelativeLayout refresh_;
	private ImageView refresh_button_;
	private TextView show_;// 晒图
	private TextView try_;// 在线试戴

	private AlertDialog ad;

	/**
	 * Starts as a fresh instance so taps made before loading finishes have an object to read.
	 * MyTask's background step replaces it with the fetched product; if the fetch throws
	 * NullPointerException, the field keeps its old value.
	 */
	private Glasses glasses;
	/**
	 * Read from the "productID" extra, or 0 if the extra is absent. The same id goes to the detail
	 * fetch, the cart request and the comments, show and photo screens.
	 */
	private int productId;
	private EcAction ecAction;

	// 滑动图片
	private SlideShowView slideShowView_;

	/** 图片加载第一种方法，使用DisplayImageOptions实例 **/
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener displayListener = new DisplayListener();
	/**
	 * Attached to every slide-show picture that MyTask creates; it also supplies the share menu's
	 * image.
	 */
	private ImageLoadingListener picsListDisplayListener = new PicsListDisplayListener();
	DisplayImageOptions options;

	private PopupWindow menu_;
	/**
	 * One third of the display height in pixels, for example 640 on a 1920-pixel-high screen. The
	 * picture menu is this height minus 50dp.
	 */
	private int menu_height;

	private Button order_ok_;
	/**
	 * Set by the buy or add-to-cart button just before showMenu, so the confirm button in the
	 * quantity menu always acts for the last button pressed.
	 */
	private int BUYTYPE = 0;// 0:直接购买，1：加入购物车

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int SELECT_PICTURE = 0;
	final int SELECT_CAMER = 1;
	private PopupWindow pic_menu_;
	private ImageButton menu_camera_;
	private ImageButton menu_pic_;
	private String path;
	/**
	 * Holds the file name the camera is told to write to. onActivityResult rebuilds the photo's
	 * path from it.
	 */
	private String picname;

	private SharePopMenu sharePopMenu;
	/**
	 * Only the first successful picture load updates the share menu; the listener then clears this
	 * flag.
	 */
	private boolean isFirstPic = true;

	/**
	 * Filled by MyTask when a load succeeds and handed whole to the slide show.
	 */
	private List<ImageView> picsList = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_product);
		// The camera's file name survives the screen being recreated while the camera is open.
		if (savedInstanceState != null)
			picname = savedInstanceState.getString("picname");

		// initData must come first, because initView uses sharePopMenu and menu_height. loadData
		// comes last, because MyTask's onPreExecute changes the views that initView looks up.
		initData();
		initView();
		loadData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picname", picname);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared image loader's pending work when the screen goes away.
		imageLoader.stop();
	}

	private void initData() {
		WindowManager wm = this.getWindowManager();
		menu_height = wm.getDefaultDisplay().getHeight() / 3;

		// An id of 0 means the extra was missing; it is still sent to the server as is.
		productId = getIntent().getIntExtra("productID", 0);
		glasses = new Glasses();
		ecAction = new EcAction(this);

		/** 构造DisplayImageOptions实例，该实例包含图片加载的一些配置信息 **/
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default)// 加载中显示的图片
				.showImageForEmptyUri(R.drawable.img_default)// 图片URI为空时显示的图片
				.showImageOnFail(R.drawable.img_default)// 加载失败显示的图片
				.cacheInMemory(true) // 开启内存缓存功能
				.cacheOnDisc(true).build();// 开启硬盘缓存功能

		// Only constructed here; initView then calls its initmenu, and PicsListDisplayListener
		// later supplies its picture.
		sharePopMenu = new SharePopMenu(this);

	}

	private void initView() {
		back_ = (ImageView) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		shoppingcart_ = (Button) findViewById(R.id.title_opt);

		pic_ = (ImageView) findViewById(R.id.detail_product_pic);
		name_ = (TextView) findViewById(R.id.detail_product_name);
		details_ = (TextView) findViewById(R.id.detail_product_details);
		share_ = (TextView) findViewById(R.id.detail_product_share);
		price_ = (TextView) findViewById(R.id.detail_product_price);
		oldprice_ = (TextView) findViewById(R.id.detail_product_oldprice);
		postage_ = (TextView) findViewById(R.id.detail_product_postage);
		sales_ = (TextView) findViewById(R.id.detail_product_sales);
		local_ = (TextView) findViewById(R.id.detail_product_local);
		description_ = (TextView) findViewById(R.id.detail_product_description);
		comments_ = (TextView) findViewById(R.id.detail_product_comments);
		add_to_cart_ = (Button) findViewById(R.id.detail_product_addtocart);
		buy_ = (Button) findViewById(R.id.detail_product_buy);
		content_ = (ScrollView) findViewById(R.id.detail_product_content);
		progress_ = (ProgressBar) findViewById(R.id.load_progress);
		refresh_ = (RelativeLayout) findViewById(R.id.layout_refresh);
		refresh_button_ = (ImageView) findViewById(R.id.layout_refresh_button);
		bottom_ = (LinearLayout) findViewById(R.id.detail_product_bottom_bar);
		slideShowView_ = (SlideShowView) findViewById(R.id.detail_product_pics);
		show_ = (TextView) findViewById(R.id.detail_product_show);
		try_ = (TextView) findViewById(R.id.detail_product_try);

		sharePopMenu.initmenu();
		initmenu();
		initPicmenu();

		title_.setText("商品详情");
		shoppingcart_.setText("购物车");

		// Until MyTask finishes, only the progress bar is visible.
		content_.setVisibility(View.GONE);
		refresh_.setVisibility(View.GONE);
		bottom_.setVisibility(View.GONE);
		progress_.setVisibility(View.VISIBLE);

		back_.setOnClickListener(this);
		shoppingcart_.setOnClickListener(this);

		refresh_button_.setOnClickListener(this);

		description_.setOnClickListener(this);
		comments_.setOnClickListener(this);
		add_to_cart_.setOnClickListener(this);
		buy_.setOnClickListener(this);
		show_.setOnClickListener(this);
		try_.setOnClickListener(this);
		share_.setOnClickListener(this);

		// Not cancelable, so the user cannot dismiss it while a cart request runs. AddCartTask
		// shows it before the request and dismisses it in onPostExecute.
		ad = new AlertDialog.Builder(DetailProductActivity.this)
				.setTitle(getResources().getString(R.string.wait))
				.setMessage("正在提交...").create();
		ad.setCancelable(false);
	}

	private void loadData() {
		// Runs on the thread pool so the fetch does not wait behind other AsyncTasks on the
		// default serial executor.
		new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:// 返回
			finish();
			break;
		case R.id.title_opt: {
			// 跳转到购物车列表
			Intent intent_cart = new Intent(DetailProductActivity.this,
					CartListActivity.class);
			startActivity(intent_cart);
			break;
		}
		case R.id.detail_product_share:
			sharePopMenu.showMenu(R.id.base_line);
			break;
		case R.id.detail_product_description: {
			// 跳转到商品详情页面
			Intent intent = new Intent(DetailProductActivity.this,
					DetailProductMoreActivity.class);
			// Passes the description HTML held by the current glasses object to the
			// full-description screen.
			intent.putExtra("descHtml", glasses.getDescHtml());
			startActivity(intent);
			break;
		}
		case R.id.detail_product_comments:
			Intent getCommentIntent = new Intent(this,
					DetailProductCommentsActivity.class);
			getCommentIntent.putExtra("productID", productId);
			startActivity(getCommentIntent);
			break;
		case R.id.detail_product_show: {
			// 跳转到晒图页面
			Intent getShowIntent = new Intent(this,
					TryGlassesListActivity.class);
			getShowIntent.putExtra("productID", productId);
			startActivity(getShowIntent);
			break;
		}
		case R.id.detail_product_try:
			// 显示试戴选项
			showPicMenu();
			break;
		case R.id.detail_product_addtocart:
			// 加入购物车
			BUYTYPE = 1;
			showMenu();
			break;
		case R.id.detail_product_buy:
			// 直接购买
			BUYTYPE = 0;
			showMenu();
			break;
		case R.id.img_camera: {
			Intent intent_camera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定调用相机拍照后照片的储存路径
			// 图片名
			// The file name uses the hour in 24-hour form, so shots twelve hours apart on the same
			// day get different names.
			picname = "P_"
					+ DateFormat.format("yyyyMMdd_kkmmss",
							Calendar.getInstance(Locale.CHINA))
					+ ".jpg";

			Uri imageUri = Uri.fromFile(new File(MyApplication.IMAGE, picname));
			// The camera writes the full-size photo to this file. With EXTRA_OUTPUT set, the
			// result intent may carry no data, so the SELECT_CAMER branch rebuilds the path from
			// picname rather than reading the intent.
			intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent_camera, SELECT_CAMER);
			break;
		}
		case R.id.img_pic: {
			Intent intent_pic = new Intent(Intent.ACTION_GET_CONTENT);
			intent_pic.addCategory(Intent.CATEGORY_OPENABLE);
			// Restricts the picker to JPEG content.
			intent_pic.setType("image/jpeg");
			startActivityForResult(intent_pic, SELECT_PICTURE);
			break;
		}
		case R.id.layout_refresh_button:
			// 点击重新加载按钮
			loadData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		menu_.dismiss();

		// A cancelled picker or camera does nothing beyond closing the menu.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri uri = data.getData();
				Log.d(TAG, "uri = " + uri);
				// Can be "" when the URI cannot be resolved to a file path; the value is passed on
				// as is.
				path = getAbsoluteImagePath(uri);
				Intent intent = new Intent(DetailProductActivity.this,
						PhotoOperateActivity.class);
				intent.putExtra("path", path);
				intent.putExtra("productID", productId);
				startActivity(intent);
			} else if (requestCode == SELECT_CAMER) {
				// The camera writes to the file named in onClick; picname is kept in the saved
				// state, so this path holds even if the screen was recreated meanwhile.
				path = MyApplication.IMAGE + "/" + picname;
				Intent intent = new Intent(DetailProductActivity.this,
						PhotoOperateActivity.class);
				intent.putExtra("path", path);
				intent.putExtra("productID", productId);
				startActivity(intent);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String result = "";

		// The SDK check comes first and && stops at the first false test, so the DocumentsContract
		// calls only run on KitKat or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)
				&& DocumentsContract.getDocumentId(uri).contains(":")) {
			// 文档类型的 URI，按 id 在媒体库中查询文件路径; a document id without a colon (the
			// downloads provider's) is no media id, and is queried as below.
			String wholeID = DocumentsContract.getDocumentId(uri);

			// 使用':'分割
			String id = wholeID.split(":")[1];

			String[] column = {MediaStore.Images.Media.DATA};

			// where id=?
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					column, sel, new String[]{id}, null);

			String filePath = "";

			int columnIndex = cursor.getColumnIndex(column[0]);

			// With no matching row, filePath stays "".
			if (cursor.moveToFirst())
				filePath = cursor.getString(columnIndex);

			cursor.close();

			result = filePath;
		}
		else{

			// Other content URIs are queried directly for the DATA column; with no such column
			// or no row the path stays "".
			Cursor cursor = managedQuery(uri,proj, null, null, null);

		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

		// getColumnIndex returns -1 when the provider has no DATA column; the read is then
		// skipped.
		if (column_index != -1 && cursor.moveToFirst())
			result = cursor.getString(column_index);

		}
		return result;
	}

	private void initmenu() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_product_detail, null);

		// Full width and 200dp high, anchored later below base_line.
		menu_ = new PopupWindow(layout, LinearLayout.LayoutParams.FILL_PARENT,
				DensityUtil.dip2px(this, 200));
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		menu_.setBackgroundDrawable(new BitmapDrawable());
		menu_.setOutsideTouchable(true);
		menu_.setFocusable(true);

		final AddAndSubView addAndSubView = new AddAndSubView(this, 1);
		LinearLayout menu_addandsub_ = (LinearLayout) layout
				.findViewById(R.id.menu_addandsub);
		menu_addandsub_.addView(addAndSubView);

		order_ok_ = (Button) layout.findViewById(R.id.menu_order_ok);

		order_ok_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Direct purchase: the current product and the chosen quantity go as a one-element
				// ProductOrder list, passed as a Parcelable list extra.
				if (BUYTYPE == 0) {
					// 立即购买
					menu_.dismiss();

					Intent intent = new Intent(DetailProductActivity.this,
							DetailProductsOrderActivity.class);
					int num = addAndSubView.getNum();
					Log.d(TAG, "num = " + num);
					ArrayList<ProductOrder> productOrders = new ArrayList<ProductOrder>();
					ProductOrder productOrder = new ProductOrder();
					productOrder.setGlasses(glasses);
					productOrder.setNum(num);
					productOrders.add(productOrder);
					intent.putParcelableArrayListExtra("productOrders",
							productOrders);
					startActivity(intent);
				} else if (BUYTYPE == 1) {
					// 加入购物车
					menu_.dismiss();
					// The chosen quantity becomes the task's single Integer argument, read back as
					// params[0].
					new AddCartTask()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									addAndSubView.getNum());
				}
			}
		});
	}

	private void showMenu() {
		menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);

	}

	private void initPicmenu() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_img, null);

		pic_menu_ = new PopupWindow(layout, LinearLayout.LayoutParams.FILL_PARENT,
				menu_height - DensityUtil.dip2px(this, 50));
		pic_menu_.setBackgroundDrawable(new BitmapDrawable());
		pic_menu_.setOutsideTouchable(true);
		pic_menu_.setFocusable(true);

		menu_camera_ = (ImageButton) layout.findViewById(R.id.img_camera);
		menu_pic_ = (ImageButton) layout.findViewById(R.id.img_pic);

		menu_camera_.setOnClickListener(this);
		menu_pic_.setOnClickListener(this);
	}

	private void showPicMenu() {
		pic_menu_.showAsDropDown(findViewById(R.id.detail_product_bottom_bar),
				0, 0);

	}

	/**
	 * Takes no input, since its String parameters are unused, and yields the fetched product or
	 * null. onPostExecute's parameter shadows the glasses field.
	 */
	class MyTask extends AsyncTask<String, String, Glasses> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			content_.setVisibility(View.GONE);
			refresh_.setVisibility(View.GONE);
			bottom_.setVisibility(View.GONE);
			progress_.setVisibility(View.VISIBLE);
		}

		@Override
		protected Glasses doInBackground(String... params) {

			try {
				// If getProductDetail returns null, the chained getData() throws the
				// NullPointerException caught below, and the task yields null, which shows the
				// retry layout.
				glasses = ecAction.getProductDetail(productId).getData();
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}

			return glasses;
		}

		@Override
		protected void onPostExecute(Glasses glasses) {
			super.onPostExecute(glasses);

			// A null result hides the content and bottom bar and shows the refresh layout, so the
			// user can retry.
			if (glasses == null) {
				content_.setVisibility(View.GONE);
				refresh_.setVisibility(View.VISIBLE);
				bottom_.setVisibility(View.GONE);
				progress_.setVisibility(View.GONE);
			} else {
				content_.setVisibility(View.VISIBLE);
				refresh_.setVisibility(View.GONE);
				bottom_.setVisibility(View.VISIBLE);
				progress_.setVisibility(View.GONE);

				name_.setText(glasses.getName());

				details_.setText("型号：" + glasses.getModel() + " "
						+ glasses.getCategory() + " " + glasses.getMaterial()
						+ " " + glasses.getColor() + " " + glasses.getCrowd());

				price_.setText("¥" + glasses.getPrice() + "");
				oldprice_.setText("原价：" + glasses.getOriginalPrice());

				List<Activitys> activitys = new ArrayList<Activitys>();
				// The default postage text is replaced by the name of any activity whose type is
				// 2. If several match, the last one wins: for types [1, 2, 2], the third
				// activity's name is shown.
				postage_.setText("邮费¥15");
				if (glasses.getActivity() != null) {
					activitys = glasses.getActivity();
					for (int i = 0; i < activitys.size(); i++) {
						if (activitys.get(i).getType() == 2) {
							postage_.setText(activitys.get(i).getName());
						}
					}
				}
				sales_.setText("月销 " + glasses.getSales());
				local_.setText(glasses.getShipAddress());

				// One ImageView per picture URL. Each loads asynchronously through
				// picsListDisplayListener, and the slide show receives the views before their
				// images arrive.
				for (int i = 0; i < glasses.getPics().length; i++) {
					ImageView imageView = new ImageView(DetailProductActivity.this);
					imageLoader.displayImage(glasses.getPics()[i], imageView, options, 
							 picsListDisplayListener);
					picsList.add(imageView);
				}
				slideShowView_.setView(DetailProductActivity.this, picsList);

			}

		}
	}

	/**
	 * Adds the product to the cart for MyApplication.userID with the chosen quantity, showing the
	 * blocking dialog while the request runs.
	 */
	class AddCartTask extends
			AsyncTask<Integer, String, JsonResult<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}

		@Override
		protected JsonResult<String> doInBackground(Integer... params) {

			JsonResult<String> result = null;

			int productNum = params[0];

			try {
				result = ecAction.addCartItem(productId, productNum, MyApplication.userID);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();

			String resultStr = null;

			// A null result (when the request threw NullPointerException) and a non-SUCCESS ret
			// both produce the failure toast.
			if (result != null) {
				if (result.getRet() == Constants.SUCCESS)
					resultStr = "添加购物车成功";
				else
					resultStr = "操作失败";
			} else
				resultStr = "操作失败";

			Toast.makeText(DetailProductActivity.this, resultStr,
					Toast.LENGTH_SHORT).show();

		}

	}

	/** 图片加载，第三个参数。这个是用来对加载并显示之后的图片进行一些后续处理的 **/

	class PicsListDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Remembers which URIs have already been displayed, so only the first display of each URI
		 * fades in and repeat loads appear at once. The list is synchronized because it is read
		 * and appended inside loader callbacks.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // 是否第一次显示
                boolean firstDisplay = !displayedImages.contains(imageUri);
                
                if (firstDisplay) {
                        // 图片淡入效果
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                }
				
                if(isFirstPic){
                	// Hands the first picture that loads, with its URI and the product model in
                	// the share text, to the share menu. This reads the glasses field that MyTask
                	// set.
                	sharePopMenu.setMenu(loadedImage, imageUri, glasses.getModel() + "在线试戴一下，你也可以想明星一样有范儿！");
                	isFirstPic = false;
				}
            } else {
                ((ImageView) view).setImageResource(R.drawable.img_default);
            }
		}

	}

	class DisplayListener extends SimpleImageLoadingListener {

		/**
		 * Same first-display bookkeeping as in PicsListDisplayListener, but kept separately for
		 * this listener.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Both branches set the same full-width, 220dp-high layout, so the view keeps its
				// size whether or not the image loaded.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						DensityUtil.dip2px(DetailProductActivity.this, 220));
				imageView.setLayoutParams(lp);
				
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // 是否第一次显示
                boolean firstDisplay = !displayedImages.contains(imageUri); 
                if (firstDisplay) {
                        // 图片淡入效果
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                }
				
				
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						DensityUtil.dip2px(DetailProductActivity.this, 220));
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.img_default);
			}
		}

	}

}
