/*
 * Edits a user's profile: the Activity receives a UserDetail parcel in its intent, fills the name,
 * gender, description, region and avatar views from it, and lets the user change each of them. Two
 * popup menus, each one third of the screen high, serve the edits: one holds linked province and
 * city wheels fed by DataManager, and the other starts a camera or gallery request whose result
 * sets path and avatar_changed. Saving runs MyTask off the UI thread. MyTask uploads a new avatar
 * first when there is one, then sends every field to UserAction.updateUser. On success the updated
 * UserDetail is written to MyApplication and shared preferences and returned to the caller before
 * the screen closes.
 */
package com.prilario.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.PublishAction;
import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.util.BitmapUtil;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.util.sax.DataManager;
import com.prilario.app.widget.wheel.OnWheelChangedListener;
import com.prilario.app.widget.wheel.WheelView;
import com.prilario.app.widget.wheel.adapters.ArrayWheelAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Listens for clicks on the title buttons, the avatar and region rows and both image buttons in
 * the picture menu, and for changes on both wheels.
 */
public class UserInfoEditor extends Activity implements
		View.OnClickListener, OnWheelChangedListener {
	private ImageButton back_;
	private TextView title_;
	private Button save_;
	private ImageView avatar_;
	private EditText username_;
	private RadioButton male_;
	private RadioButton female_;
	private EditText desc_;
	private TextView province_;
	private TextView city_;

	private PublishAction publishAction;
	private UserAction userAction;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;

	private UserDetail userDetail;
	private AlertDialog ad;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ImageLoadingListener displayListener = new DisplayListener();

	private RelativeLayout pic_edit_;
	private LinearLayout local_edit_;

	private PopupWindow menu_;
	private WheelView province_wheel_;
	private WheelView city_wheel_;
	/**
	 * Current region: it starts from the parcel, onChanged overwrites it, and MyTask sends it.
	 */
	private String city = "";
	private String province = "";
	private DataManager dataManager;
	private ImageButton camera_;
	private ImageButton pic_;
	/**
	 * Set in initData before either popup is built, because both popups use it as their height.
	 */
	private int menu_height;

	private PopupWindow pic_menu_;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final int SELECT_PICTURE = 0;
	final int SELECT_CAMER = 1; // 拍照
	/**
	 * picname is set only when the camera is launched; path stays empty until a successful result
	 * arrives.
	 */
	private String picname, path = "";
	private Bitmap avatar_bmp = null;
	private boolean avatar_changed = false;
	/**
	 * Filled by the upload in doInBackground, read again in onPostExecute, then cleared there.
	 */
	private FileInfo fileInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_editor);
		// Order matters: initView needs userDetail and menu_height from initData, and setUpWheel
		// needs the wheels that initView creates through initmenu.
		initData();
		initView();
		setUpWheel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 友盟统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	private void initData() {
		// The extra must be present, since its getters are called at once with no null check.
		userDetail = getIntent().getParcelableExtra("userDetail");
		province = userDetail.getProvince();
		city = userDetail.getCity();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default)
				.showImageForEmptyUri(R.drawable.pic_portrait_default)
				.showImageOnFail(R.drawable.pic_portrait_default)
				.cacheInMemory(false).cacheOnDisc(true).build();
		WindowManager wm = this.getWindowManager();
		// One third of the display height, for example 1920 / 3 = 640 px.
		menu_height = wm.getDefaultDisplay().getHeight() / 3;

		dataManager = new DataManager(this);
		publishAction = new PublishAction(this);
		userAction = new UserAction(this);
		// The editor is kept so onPostExecute can store the new name and picture after a
		// successful save.
		share = getSharedPreferences("user_token", MODE_PRIVATE);
		editor = share.edit();
	}

	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		save_ = (Button) findViewById(R.id.title_opt);
		avatar_ = (ImageView) findViewById(R.id.activity_userinfo_avatar_pic);
		username_ = (EditText) findViewById(R.id.activity_userinfo_edit_username);
		male_ = (RadioButton) findViewById(R.id.activity_userinfo_edit_gender_male);
		female_ = (RadioButton) findViewById(R.id.activity_userinfo_edit_gender_female);
		desc_ = (EditText) findViewById(R.id.activity_userinfo_edit_desc);
		province_ = (TextView) findViewById(R.id.activity_userinfo_edit_province);
		city_ = (TextView) findViewById(R.id.activity_userinfo_edit_city);
		pic_edit_ = (RelativeLayout) findViewById(R.id.activity_userinfo_edit_avatar);
		local_edit_ = (LinearLayout) findViewById(R.id.activity_userinfo_edit_local);

		ad = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.wait))
				.setMessage("正在提交...").create();
		// Cannot be dismissed by the user; only onPostExecute closes it once the request ends.
		ad.setCancelable(false);

		initmenu();
		initPicmenu();

		title_.setText("编辑资料");
		save_.setText("保存");
		username_.setText(userDetail.getUserName());
		// 0 checks male and 1 checks female; any other value leaves the radios as laid out. MyTask
		// writes 0 back when male is checked and 1 otherwise.
		switch (userDetail.getSex()) {
		case 0:
			male_.setChecked(true);
			female_.setChecked(false);
			break;
		case 1:
			male_.setChecked(false);
			female_.setChecked(true);
			break;
		}
		province_.setText(province);
		city_.setText(city);
		if (userDetail.getDescription() != null)
			desc_.setText(userDetail.getDescription());
		imageLoader.displayImage(userDetail.getUserPic(), avatar_, options,
				displayListener);

		back_.setOnClickListener(this);
		save_.setOnClickListener(this);
		pic_edit_.setOnClickListener(this);
		local_edit_.setOnClickListener(this);
	}

	/**
	 * Result code handed to setResult on a successful save; the calling screen must match this
	 * value, not RESULT_OK.
	 */
	private int RETURNDATA_OK = 2;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_opt:
			// Only an exactly empty name is refused; a name of spaces passes.
			if (username_.getText().toString().equals("")) {
				Toast.makeText(UserInfoEditor.this, "用户名不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				// The thread pool lets this task run beside other AsyncTasks instead of waiting in
				// the serial default queue.
				new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.activity_userinfo_edit_avatar:
			showPicMenu();
			break;
		case R.id.activity_userinfo_edit_local:
			showMenu();
			break;
		case R.id.img_camera: // 调用相机
			Intent intent_camera = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// The name is kept in a field because the camera returns no path; onActivityResult
			// rebuilds the full path from it.
			picname = "P_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
					+ ".jpg";
			Uri imageUri = Uri.fromFile(new File(MyApplication.IMAGE, picname));
			// EXTRA_OUTPUT makes the camera write to this file, so the result intent's data is not
			// read for camera shots.
			intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent_camera, SELECT_CAMER);
			break;

		case R.id.img_pic:
			Intent intent_pic = new Intent(Intent.ACTION_GET_CONTENT);
			intent_pic.addCategory(Intent.CATEGORY_OPENABLE);
			intent_pic.setType("image/*");
			startActivityForResult(intent_pic, SELECT_PICTURE);

			break;

		default:
			break;
		}
	}

	private void setUpWheel() {
		province_wheel_.addChangingListener(this);
		city_wheel_.addChangingListener(this);
		// Must fill mProvinceDatas and mCitisDatasMap before the adapter below is built from them.
		dataManager.initProvinceDatas();
		province_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this,
				dataManager.mProvinceDatas));
		province_wheel_.setVisibleItems(5);
		city_wheel_.setVisibleItems(5);
		// Fills the city wheel for whichever province the wheel starts on.
		updateCities();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change rebuilds the city list and resets the city wheel to item 0 before the
		// city index is read below, so that index fits the new list.
		if (wheel == province_wheel_) {
			updateCities();
		}
		// Both fields are read from the wheels on every change, so moving either wheel updates
		// province and city together.
		province = dataManager.mProvinceDatas[province_wheel_.getCurrentItem()];
		city = dataManager.mCitisDatasMap.get(province)[city_wheel_
				.getCurrentItem()];
		province_.setText(province);
		city_.setText(city);
	}

	private void updateCities() {
		int pCurrent = province_wheel_.getCurrentItem();
		dataManager.mCurrentProviceName = dataManager.mProvinceDatas[pCurrent];
		String[] cities = dataManager.mCitisDatasMap
				.get(dataManager.mCurrentProviceName);
		if (cities == null) {
			// A province with no city list gets one empty entry, so the city wheel still has an
			// item.
			cities = new String[] { "" };
		}
		city_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		city_wheel_.setCurrentItem(0);
	}

	private void initmenu() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_local, null);
		menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, menu_height);
		// On older platform versions a PopupWindow closes on an outside touch or back only when it
		// has a background, so an empty drawable is set.
		menu_.setBackgroundDrawable(new BitmapDrawable());
		menu_.setOutsideTouchable(true);
		menu_.setFocusable(true);

		province_wheel_ = (WheelView) layout
				.findViewById(R.id.province_wheelview);
		city_wheel_ = (WheelView) layout.findViewById(R.id.city_wheelview);
	}

	private void showMenu() {
		// Drops the menu just below the base_line view.
		menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
	}

	private void initPicmenu() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_img, null);
		pic_menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				menu_height);
		pic_menu_.setBackgroundDrawable(new BitmapDrawable());
		pic_menu_.setOutsideTouchable(true);
		pic_menu_.setFocusable(true);

		camera_ = (ImageButton) layout.findViewById(R.id.img_camera);
		pic_ = (ImageButton) layout.findViewById(R.id.img_pic);

		camera_.setOnClickListener(this);
		pic_.setOnClickListener(this);
	}

	private void showPicMenu() {
		pic_menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
	}

	private boolean isImgPicker = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closed for every result, including a cancel, so the picture menu never stays open after
		// the camera or picker returns.
		pic_menu_.dismiss();
		// 必须判断返回码是否为RESULT_OK
		if (resultCode == RESULT_OK) {
			// Marked as changed before the path is checked; a save skips an empty path.
			avatar_changed = true;
			if (requestCode == SELECT_PICTURE) { // 本地图片
				// MyTask uses this flag to choose between copying into P_0.jpg and compressing
				// over the camera file.
				isImgPicker = true;
				Uri uri = data.getData();
				// Can be empty when no file path is found; the check below then skips the preview.
				path = getAbsoluteImagePath(uri);
			} else if (requestCode == SELECT_CAMER) { // 拍照
				isImgPicker = false;
				path = MyApplication.IMAGE + "/" + picname;
			}

			// Only a small thumbnail, 49dp on each side, is decoded for the preview; the full file
			// is read again at save time.
			if (!path.equals("")) {
				avatar_bmp = BitmapUtil.getImageThumbnail(path,
						DensityUtil.dip2px(this, 49), DensityUtil.dip2px(this,
								49));
				avatar_.setImageBitmap(avatar_bmp);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String getAbsoluteImagePath(Uri uri) {
		// Document URIs on API 19 and above carry an id such as "image:42", and the part after the
		// colon is the MediaStore _ID; other URIs, and a document id with no colon (a download's
		// "1234"), are queried directly for their DATA column.
		boolean isDocument = DocumentsContract.isDocumentUri(this, uri)
				&& DocumentsContract.getDocumentId(uri).contains(":");
		String imagePath = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& isDocument) {
			String wholeID = DocumentsContract.getDocumentId(uri);
			// For an id such as "image:42" this gives "42", which is matched against _ID.
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = this.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
					new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			// With no matching row imagePath stays empty.
			if (cursor.moveToFirst()) {
				imagePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			// The Activity manages this cursor's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			// No cursor, no path column or no row leaves the path empty.
			int column_index = cursor == null ? -1 : cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index != -1 && cursor.moveToFirst()) {
				imagePath = cursor.getString(column_index);
			}
		}

		// A provider may hold the row without a file path: then no preview is shown.
		return imagePath == null ? "" : imagePath;
	}

	/**
	 * Shows the wait dialog, uploads the avatar and updates the profile in the background, then
	 * applies or reports the outcome on the UI thread.
	 */
	class MyTask extends
			AsyncTask<String, String, JsonResult<String>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}

		@Override
		protected JsonResult<String> doInBackground(String... params) {
			JsonResult<String> result = null;
			// A pick whose file path could not be found leaves the avatar as it is.
			if (avatar_changed && !path.equals("")) {
				File file;
				if (isImgPicker) { // 相册图片
					// Gallery picks are compressed into the fixed file P_0.jpg, not over the
					// picked file. An old copy is deleted first unless it is the picked file
					// itself, which would remove the source before it is decoded.
					file = new File(MyApplication.IMAGE, "P_0.jpg");
					if (file.exists()) {
						if (!(MyApplication.IMAGE + "/" + "P_0.jpg")
								.equals(path))
							file.delete();
					}
				} else {
					// A camera shot is compressed into its own file.
					file = new File(path);
				}

				// The full image is decoded here and handed with the target file to
				// BitmapUtil.comp; the bitmap is recycled right after.
				Bitmap bmp = BitmapFactory.decodeFile(path);
				BitmapUtil.comp(bmp, file);

				if (bmp != null) {
					bmp.recycle();
				}

				File[] files = new File[] { file };
				try {
					// If the upload returns null, getData throws and the catch returns null, so
					// onPostExecute shows the failure toast and updateUser is never called.
					JsonResult<FileInfo> uploadResult = publishAction
							.uploadPhoto(files, 0);
					fileInfo = uploadResult.getData();

				} catch (NullPointerException e) {
					e.printStackTrace();
					return result;
				}
			}

			// Any state but male checked is sent as 1.
			int sex = 0;
			if (!male_.isChecked())
				sex = 1;

			try {
				// Stays empty when no new avatar was uploaded in this run.
				String newPicUrl = "";
				if (fileInfo != null) {
					newPicUrl = fileInfo.getRelativePath() + "/"
							+ fileInfo.getFileName();
				}

				// A NullPointerException inside this call is caught, so result stays null and the
				// failure toast shows.
				result = userAction.updateUser(MyApplication.userID, newPicUrl,
						username_.getText().toString(), sex, province, city,
						desc_.getText().toString());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();
			// Null covers both a failed avatar upload and a failed profile update.
			if (result == null) {

				Toast.makeText(UserInfoEditor.this, "更新失败", Toast.LENGTH_SHORT)
						.show();
			} else if (result.getRet() == Constants.SUCCESS) {

				Toast.makeText(UserInfoEditor.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
				if (fileInfo != null) {
					// The server gets the relative path plus file name, but the local copy stores
					// the full path.
					userDetail.setUserPic(fileInfo.getFullPath());
				}
				userDetail.setUserName(username_.getText().toString());
				int sex = 0;
				if (!male_.isChecked())
					sex = 1;
				userDetail.setSex(sex);
				userDetail.setProvince(province);
				userDetail.setCity(city);
				userDetail.setDescription(desc_.getText().toString());

				MyApplication.userPic = userDetail.getUserPic();
				MyApplication.userName = userDetail.getUserName();

				// Saved so the new name and picture outlast the process; commit writes at once on
				// the UI thread.
				editor.putString("userPic", MyApplication.userPic);
				editor.putString("userName", MyApplication.userName);
				editor.commit();

				Intent intent = new Intent();
				intent.putExtra("userDetail", userDetail);
				// setResult has to come before finish so the caller receives the updated parcel.
				setResult(RETURNDATA_OK, intent);
				finish();

			} else
				Toast.makeText(UserInfoEditor.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();

			// Cleared on every outcome, so a later save does not reuse this upload's file info.
			fileInfo = null;
		}
	}

	/**
	 * Sizes the avatar view after each load and fades in an image only the first time its URI is
	 * shown.
	 */
	class DisplayListener extends SimpleImageLoadingListener {
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Both branches give the view the same 36dp square, aligned right with a 15dp
				// right margin and centered vertically.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(UserInfoEditor.this, 36),
						DensityUtil.dip2px(UserInfoEditor.this, 36));
				lp.setMargins(0, 0, DensityUtil.dip2px(UserInfoEditor.this, 15),
						0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// displayedImages lives as long as this listener, so within one screen a URI fades
				// in once and later loads of it appear at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(UserInfoEditor.this, 36),
						DensityUtil.dip2px(UserInfoEditor.this, 36));
				lp.setMargins(0, 0, DensityUtil.dip2px(UserInfoEditor.this, 15),
						0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A completed load with no bitmap shows img_default instead of the default
				// portrait set in options.
				imageView.setImageResource(R.drawable.img_default);
			}

		}

	}
}
