/*
 * Registers a new account, either directly (type 0) or for a user arriving from a third-party
 * login (type 1), and then opens MainActivity. onCreate reads the intent extras, builds the wait
 * dialog and the two popups, and then fills the province and city wheels, which write the chosen
 * place into local_, province and city. The avatar comes from the camera, the picker or a remote
 * picture loaded by DisplayListener, and each of these sets the shared field path. The title
 * button checks the form and runs RegisterTask, which uploads the picture when path is set,
 * submits the account and stores the returned token; for type 1 it then runs BindThirdTask.
 */
package com.prilario.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.PublishAction;
import com.prilario.app.action.RegisterAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserToken;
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
 * The activity itself is the click listener for the title buttons, the location text, the avatar
 * row and both popup buttons, and the change listener for both wheels, so onClick and onChanged
 * tell their sources apart by view id or by wheel.
 */
public class RegisterActivity extends Activity implements View.OnClickListener,OnWheelChangedListener {
    private static final String TAG = "RegisterActivity";
    private EditText username_;
    private EditText passwd_;
    private EditText phone_;
    private RadioGroup sex_group_;
    private RadioButton sex_male_;//0
    private RadioButton sex_female_;//1
    private TextView local_;

    private ImageButton back_;
    private Button finish_;
    private TextView title_;
    private ImageView avatar_;

    private PopupWindow menu_;
    /**
     * Screen height in pixels, read once in initData; both popups are a third of it tall, so a
     * 1920 px display gives 640 px menus.
     */
    private int HEIGHT;
    private int menu_height;

    private WheelView province_wheel_;
    private DataManager dataManager;
    private String city="";
    private String province="";

    private RegisterAction registerAction;
    private PublishAction publishAction;
    private AlertDialog ad;

    private String username;
    private String passwd;
    private String phone;
    private int sex;
    private String local;

    /**
     * The editor is made once from the "user_token" preferences and reused by RegisterTask, which
     * commits the login data through it.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences share;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
     * pick from a camera shot.
     */
    final int SELECT_PICTURE = 0;
    final int SELECT_CAMER = 1;

    private ImageButton camera_;
    private ImageButton pic_;
    private PopupWindow pic_menu_;
    /**
     * File name for the camera shot, set just before the camera starts; onActivityResult needs it
     * to rebuild the path, because the camera returns no path of its own.
     */
    private String picname;
    /**
     * Local file of the avatar to upload. The empty string means none: RegisterTask then submits
     * "default" in place of a picture address.
     */
    private String path = "";
    private Bitmap avatar_bmp = null;//上次选择的缩略图
    private RelativeLayout avatar_layout_;
    private boolean isImgPicker = false;//是否来自相册

    /**
     * Starts as the intent's "userPic" extra and is replaced by the upload's full path once an
     * upload succeeds; RegisterTask stores whichever value it holds on success.
     */
    private String userPic;//服务器返回的路径

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * A single listener instance, so its displayedImages list holds for the life of the activity.
     */
    private ImageLoadingListener displayListener = new DisplayListener();
    DisplayImageOptions options;

    //重新注册或第一次注册
    private int registerType = -1;// 0表示第一次注册，1表示重新注册

    //初始化下拉列表视图
    private WheelView city_wheel_;

    //从第三方登陆过来的注册请求
    private int platform;//第三方平台种类
    private String openid;//用户在第三方平台的openid
    private String accessToken;

    private Bitmap thirdAvatar = null;//第三方用户头像

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initData must run first: initView reads username, userPic, sex and registerType from it,
        // and both popups use menu_height.
        initData();
        initView();
        // setUpWheel comes last because the wheels are created by initmenu inside initView.
        setUpWheel();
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

    private void setUpWheel() {
        this.province_wheel_.addChangingListener(this);
        this.city_wheel_.addChangingListener(this);

        // The province array has to be loaded before it is given to the adapter, and before
        // updateCities indexes it with the current wheel item.
        dataManager.initProvinceDatas();
        province_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this, dataManager.mProvinceDatas));
        province_wheel_.setVisibleItems(5);
        city_wheel_.setVisibleItems(5);
        updateCities();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A province change rebuilds the city wheel and resets it to item 0 before the city is
        // read. For example, moving the province wheel to item 3 gives province mProvinceDatas[3]
        // and city the first entry of that province's array.
        if (wheel == province_wheel_) {
            updateCities();
        }
        province = dataManager.mProvinceDatas[province_wheel_.getCurrentItem()];
        city = dataManager.mCitisDatasMap.get(province)[city_wheel_.getCurrentItem()];
        // onChanged is the only code here that writes local_, and onClick rejects the form while
        // local_ is empty.
        local_.setText(province+" "+city);
    }

    private void updateCities() {
        int pCurrent = province_wheel_.getCurrentItem();
        dataManager.mCurrentProviceName = dataManager.mProvinceDatas[pCurrent];
        String[] cities = dataManager.mCitisDatasMap.get(dataManager.mCurrentProviceName);
        // A province with no entry in the map still gets a one-item wheel holding an empty string,
        // so the wheel always has an adapter.
        if (cities == null) {
            cities = new String[] { "" };
        }
        city_wheel_.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        city_wheel_.setCurrentItem(0);
    }

    private void initData() {
        registerAction = new RegisterAction(this);
        publishAction = new PublishAction(this);
        share = getSharedPreferences("user_token", MODE_PRIVATE);
        editor = share.edit();

        username = getIntent().getStringExtra("userName");
        userPic = getIntent().getStringExtra("userPic");
        // A missing "sex" extra gives -1, which leaves both radio buttons as the layout sets them;
        // whichSex then returns -1 until the user picks one.
        sex = getIntent().getIntExtra("sex",-1);
        // The "type" extra chooses the flow: 0 lets the user pick an avatar, 1 locks the user name
        // and binds the third-party account after registering, and -1 (no extra) does neither.
        registerType = getIntent().getIntExtra("type",-1);

        openid = getIntent().getStringExtra("openid");
        accessToken = getIntent().getStringExtra("accessToken");
        // openid, accessToken and platform are only read again by BindThirdTask, that is, only in
        // the type 1 flow.
        platform = getIntent().getIntExtra("platform",-1);

        WindowManager wm = this.getWindowManager();
        HEIGHT = wm.getDefaultDisplay().getHeight();
        menu_height = HEIGHT / 3;

        dataManager = new DataManager(this);

        // The default portrait is shown while the image loads, for an empty URI and on failure;
        // loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_portrait_default)
                .showImageForEmptyUri(R.drawable.pic_portrait_default)
                .showImageOnFail(R.drawable.pic_portrait_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    private void initView() {
        back_ = (ImageButton)findViewById(R.id.title_back);
        finish_ = (Button)findViewById(R.id.title_opt);
        title_ = (TextView)findViewById(R.id.title_text);
        avatar_ = (ImageView)findViewById(R.id.register_avatar);
        username_ = (EditText)findViewById(R.id.register_username);
        passwd_ = (EditText)findViewById(R.id.register_passwd);
        phone_ = (EditText)findViewById(R.id.register_phone);
        sex_group_ = (RadioGroup)findViewById(R.id.register_sex_group);
        sex_male_ = (RadioButton)findViewById(R.id.register_sex_male);
        sex_female_ = (RadioButton)findViewById(R.id.register_sex_female);
        local_ = (TextView)findViewById(R.id.register_local);
        avatar_layout_ = (RelativeLayout)findViewById(R.id.register_avatar_layout);
        if (username!=null){
            username_.setText(username);
        }
        if (userPic!=null){
            // When the load finishes, DisplayListener saves the bitmap and sets path, so the
            // remote avatar is uploaded on submit just like a picked one.
            imageLoader.displayImage(userPic, avatar_, options, displayListener);
        }
        if (sex==1){
            sex_female_.setChecked(true);
            sex_male_.setChecked(false);
        }else if (sex==0){
            sex_female_.setChecked(false);
            sex_male_.setChecked(true);
        }

        ad = new AlertDialog.Builder(this).setTitle(getResources()
                .getString(R.string.wait)).setMessage("正在提交...")
                .create();
        // Not cancelable, so the user cannot dismiss it while a task runs; only the tasks'
        // onPostExecute dismisses it.
        ad.setCancelable(false);

        initmenu();
        initPicmenu();

        finish_.setText("完成");
        title_.setText("注册");

        back_.setOnClickListener(this);
        finish_.setOnClickListener(this);
        local_.setOnClickListener(this);
        // Only type 0 makes the avatar row tappable; for type 1 the picture can come only from the
        // intent's userPic.
        if (registerType == 0){
            avatar_layout_.setOnClickListener(this);
        }else if(registerType == 1){
            username_.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.title_opt:
                // The fields are read into members here because RegisterTask's background thread
                // uses them rather than the views.
                username = username_.getText().toString();
                passwd = passwd_.getText().toString();
                phone = phone_.getText().toString();
                local = local_.getText().toString();
                // Checks run in order and stop at the first failure, each with its own toast: user
                // name, password, phone, location, then sex.
                if (username.equals("")){
                    Toast.makeText(this,"用户名不能为空",Toast.LENGTH_SHORT).show();
                }else if (passwd.equals("")){
                    Toast.makeText(this,"密码不能为空",Toast.LENGTH_SHORT).show();
                }else if(phone.equals("")){
                    Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show();
                }else if(local.equals("")){
                    Toast.makeText(this,"所在地不能为空",Toast.LENGTH_SHORT).show();
                }else {
                    // The assignment stores the chosen sex in the field that RegisterTask submits;
                    // -1 means no radio button is checked.
                    if ((sex = whichSex())!=-1){
                        // Run on the thread pool, so this task does not wait behind other
                        // AsyncTasks that use the default serial executor.
                        new RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else
                        Toast.makeText(this,"请选择性别",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.register_avatar_layout:
                showPicMenu();
                break;
            case R.id.register_local:
                showMenu();
                break;
            case R.id.img_camera:
                Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The name is a "P_" prefix, the current time as yyyyMMdd_hhmmss, and ".jpg"; the
                // file goes in MyApplication.IMAGE, where onActivityResult looks for it.
                picname = "P_"+DateFormat.format("yyyyMMdd_hhmmss",Calendar.getInstance(Locale.CHINA))+".jpg";
                Uri imageUri = Uri.fromFile(new File(MyApplication.IMAGE,picname));
                // EXTRA_OUTPUT makes the camera write the full image to that file, so
                // onActivityResult reads no image data from the returned intent.
                intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent_camera, SELECT_CAMER);
                break;
            case R.id.img_pic:
                Intent intent_pic = new Intent(Intent.ACTION_GET_CONTENT);
                intent_pic.addCategory(Intent.CATEGORY_OPENABLE);
                intent_pic.setType("image/*");
                startActivityForResult(intent_pic,SELECT_PICTURE);
                break;
        }
    }

    /**
     * Returns 0 when male is checked, 1 when female is checked, and -1 when neither is.
     */
    private int whichSex(){
        int sex = -1;//0表示男，1表示女
        if (sex_male_.isChecked())
            sex = 0;
        else if(sex_female_.isChecked())
            sex = 1;
        return sex;
    }

    class RegisterTask extends AsyncTask<String,String,JsonResult<UserToken>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<UserToken> doInBackground(String... params) {
            JsonResult<UserToken> result = null;
            try {
                // No picture chosen or loaded: the account is submitted with "default" in place of
                // a picture address and no upload is made.
                if (path.equals("")){
                    result = registerAction.submit("default",username,phone,passwd,sex,province,city);
                }else {
                    if (registerType == 0){
                        File file;
                        // A picked image is never changed in place; its compressed copy goes to
                        // the fixed P_0.jpg in MyApplication.IMAGE. A camera shot is our own file,
                        // so its compressed copy is written over it.
                        if (isImgPicker){
                            file = new File(MyApplication.IMAGE,"P_0.jpg");
                            if (file.exists()) {
                                // An older P_0.jpg is removed before it is written again, but not
                                // when it is itself the source in path, because it still has to be
                                // decoded just below.
                                if (!(MyApplication.IMAGE + "/P_0.jpg").equals(path)) {
                                    file.delete();
                                }
                            }
                        }else {
                            file = new File(path);
                        }

                        // The decode runs before comp writes the target, which for a camera shot
                        // is the same file as path.
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        BitmapUtil.comp(bmp, file);
                        // The decoded bitmap is only needed for comp, so it is recycled at once to
                        // free its pixel memory.
                        if (bmp!=null) {
                            bmp.recycle();
                        }
                        File[] files = new File[1];
                        files[0] = file;
                        JsonResult<FileInfo> fileResult = publishAction.uploadPhoto(files, 0);
                        // If the upload returns null or no data, the NullPointerException below
                        // ends the task with a null result, and onPostExecute shows the failure
                        // toast.
                        userPic = fileResult.getData().getFullPath();
                        result = registerAction.submit(userPic,username,phone,passwd,sex,province,city);
                    }else if(registerType == 1){
                        // In the type 1 flow the file at path, which DisplayListener saved, is
                        // uploaded without compression.
                        File file = new File(path);
                        File[] files = new File[1];
                        files[0] = file;
                        JsonResult<FileInfo> fileResult = publishAction.uploadPhoto(files,0);
                        userPic = fileResult.getData().getFullPath();
                        result = registerAction.submit(userPic,username,phone,passwd,sex,province,city);
                    }
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JsonResult<UserToken> userTokenJsonResult) {
            super.onPostExecute(userTokenJsonResult);
            ad.dismiss();
            if (userTokenJsonResult!=null){
                if (userTokenJsonResult.getRet()==Constants.SUCCESS) {
                    // On success the login state goes both to MyApplication's static fields and to
                    // the "user_token" preferences; commit writes the preferences synchronously on
                    // the UI thread.
                    MyApplication.userID = userTokenJsonResult.getData().getUserID();
                    MyApplication.loginToken = userTokenJsonResult.getData().getLoginToken();
                    MyApplication.userName = username;
                    MyApplication.userPic = userPic;
                    editor.putString("userID",MyApplication.userID);
                    editor.putString("loginToken",MyApplication.loginToken);
                    editor.putString("userPic",MyApplication.userPic);
                    editor.putString("userName",MyApplication.userName);
                    editor.commit();
                    if (registerType==0) {
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK makes MainActivity the only activity
                        // in the task, so Back cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(registerType == 1){
                        // The bind uses the userID and loginToken stored just above, so it must
                        // start only after they are set.
                        new BindThirdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }else
                    Toast.makeText(RegisterActivity.this,"注册失败",Toast.LENGTH_SHORT).show();
            }else
                Toast.makeText(RegisterActivity.this,"注册失败",Toast.LENGTH_SHORT).show();
        }
    }

    private void initmenu() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_local, null);
        menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, menu_height);
        // A background drawable lets the popup close on outside touches; without it those touches
        // are not handled.
        menu_.setBackgroundDrawable(new BitmapDrawable());// 设置点击屏幕其它地方消失
        menu_.setOutsideTouchable(true);// 设置点击menu以外其它地方以及返回键退出
        menu_.setFocusable(true);// 设置menu可focus,如果不设置,按钮将不能点击及menu以外的地方不能消失

        // The wheels live inside the popup's layout, so they are found through it and not through
        // findViewById on the activity.
        province_wheel_ = (WheelView) layout.findViewById(R.id.province_wheelview);
        city_wheel_ = (WheelView) layout.findViewById(R.id.city_wheelview);
    }

    private void showMenu(){
        // Both popups drop down from the base_line view with no offset.
        menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
    }

    private void initPicmenu(){
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_img, null);
        pic_menu_ = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, menu_height);
        pic_menu_.setBackgroundDrawable(new BitmapDrawable());// 设置点击屏幕其它地方消失
        pic_menu_.setOutsideTouchable(true);// 设置点击menu以外其它地方以及返回键退出
        pic_menu_.setFocusable(true);// 设置menu可focus,如果不设置,按钮将不能点击及menu以外的地方不能消失

        camera_ = (ImageButton)layout.findViewById(R.id.img_camera);
        pic_ = (ImageButton)layout.findViewById(R.id.img_pic);

        camera_.setOnClickListener(this);
        pic_.setOnClickListener(this);
    }

    private void showPicMenu(){
        pic_menu_.showAsDropDown(findViewById(R.id.base_line), 0, 0);
    }

    /*
     * 从SD卡显示图片
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picture menu closes on every result, including a cancel; a canceled result leaves
        // path and the thumbnail as they were.
        pic_menu_.dismiss();
        if (resultCode == RESULT_OK) { //Activity.RESULT_OK , which is -1
            if (requestCode == SELECT_PICTURE){
                isImgPicker = true;//判定为真
                Uri uri = data.getData();
                Log.d(TAG,"uri = "+uri);
                // Can return an empty string, which the check below treats as no picture.
                path = getAbsoluteImagePath(uri);
            }else if (requestCode == SELECT_CAMER){
                isImgPicker = false;//判定为假
                path = MyApplication.IMAGE + "/" + picname;
            }
            if (!path.equals("")){
                // The thumbnail is a 49 dp square, converted to pixels for this screen's density.
                avatar_bmp = BitmapUtil.getImageThumbnail(path,DensityUtil.dip2px(this,49),DensityUtil.dip2px(this,49));
                avatar_.setImageBitmap(avatar_bmp);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getAbsoluteImagePath(Uri uri){
        String filePath = "";

        // From API 19 the picker can return document URIs. For those, the image id is taken from
        // the document id and looked up by _ID in MediaStore.
        // A document id with no colon (a download's "1234") names no media row: such a URI is
        // queried directly, as other URIs are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this,uri) && DocumentsContract.getDocumentId(uri).contains(":")){
            String wholeID = DocumentsContract.getDocumentId(uri);
            // A document id has the form "image:1234", which yields "1234".
            String id = wholeID.split(":")[1];
            String[] column = { MediaStore.Images.Media.DATA };
            String sel = MediaStore.Images.Media._ID + "=?";
            // The _ID taken from the document id is bound to the "?" placeholder, and the DATA
            // column holds the file path.
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            // No cursor, no path column or no row leaves filePath empty.
            int column_index = cursor == null ? -1 : cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst()) {
                filePath = cursor.getString(column_index);
            }
        }
        // A provider may hold the row without a file path: the caller then skips the picture.
        return filePath == null ? "" : filePath;
    }

    class DisplayListener extends SimpleImageLoadingListener {
        /**
         * URIs shown so far; the fade-in runs only the first time a given URI is displayed by this
         * listener.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Both branches give the view the same 50 dp square size, aligned to the parent's
                // right edge with 1 dp margins, so the avatar keeps its place whether or not the
                // load worked.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(RegisterActivity.this, 50), DensityUtil.dip2px(RegisterActivity.this, 50));
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.setMargins(DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1));
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                // Saving the loaded bitmap gives RegisterTask a local file to upload; when the
                // load fails, path is left as it was.
                path = BitmapUtil.saveBitmap(loadedImage);
            } else {
                ImageView imageView = (ImageView) view;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(RegisterActivity.this, 50), DensityUtil.dip2px(RegisterActivity.this, 50));
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.setMargins(DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1), DensityUtil.dip2px(RegisterActivity.this, 1));
                imageView.setLayoutParams(lp);
                // A failed load shows the default portrait and sets no path, so unless another
                // picture is chosen the account is submitted with "default".
                imageView.setImageResource(R.drawable.pic_portrait_default);
            }
        }
    }

    class BindThirdTask extends AsyncTask<String,String,JsonResult<String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad.show();
        }

        @Override
        protected JsonResult<String> doInBackground(String... params) {
            JsonResult<String> result = null;
            try {
                // The userID and loginToken come from MyApplication, which RegisterTask's
                // onPostExecute has just filled.
                result = registerAction.bind(openid,accessToken,platform, MyApplication.userID, MyApplication.loginToken);
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JsonResult<String> result) {
            super.onPostExecute(result);
            ad.dismiss();
            if (result!=null){
                // A failed bind only shows the server's message, and a null result shows a generic
                // toast; neither stops the flow.
                if (result.getRet()!=Constants.SUCCESS)
                    Toast.makeText(RegisterActivity.this,result.getMsg(),Toast.LENGTH_SHORT).show();
            }else
                Toast.makeText(RegisterActivity.this,"绑定账号失败",Toast.LENGTH_SHORT).show();
            // MainActivity opens whether or not the bind worked, because the account is already
            // registered and logged in by this point.
            Intent intent = new Intent(RegisterActivity.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
