/*
 * Hosts the app's main screen: a tab bar fragment over a content frame, where four tab fragments
 * are created once, added on their first visit and afterwards hidden or shown, so each keeps its
 * state. The middle tab instead drops a popup offering camera or gallery; the chosen picture's
 * file path is resolved and handed to PhotoOperateActivity. A reused intent carrying a startType
 * jumps to the message tab. A broadcast of a newly published photo is inserted at the top of the
 * show tab's first list. Back must be pressed twice within two seconds to finish.
 */
package com.prilario.app.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.fragment.PrilarioFragment;
import com.prilario.app.fragment.MainTabFragment;
import com.prilario.app.fragment.MessageFragment;
import com.prilario.app.fragment.MessageWhisperFragment;
import com.prilario.app.fragment.ShowFragment;
import com.prilario.app.fragment.ShowImgListFragment;
import com.prilario.app.fragment.UserDetailFrgment;
import com.prilario.app.service.MainService;
import com.prilario.app.util.DensityUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Tab bar; switchContent calls its switchTab before changing content, so initView must have
     * created it before any tab switch.
     */
    private MainTabFragment mainTabFragment;
    private PrilarioFragment prilarioFragment;
    private ShowFragment showFragment;
    private MessageFragment messageFragment;
    private MessageWhisperFragment messageWhisperFragment;
    private UserDetailFrgment meFragment;

    /**
     * Display height in pixels, read once in initData; menu_height is a third of it and sizes the
     * photo popup.
     */
    private int HEIGHT;
    private int menu_height;
    /**
     * Photo source popup built by initmenu, shown by tab 2 and dismissed in onActivityResult.
     */
    private PopupWindow menu_;
    private ImageButton camera_, pic_;
    /**
     * File path of the last picture handed to PhotoOperateActivity.
     */
    private String path;
    /**
     * Name of the camera's output file under MyApplication.IMAGE; set by the camera button, saved
     * across recreation, and read back when the camera returns.
     */
    private String picname;

    /**
     * True only until the first onResume, which skips the message refresh because the fragments
     * were just made.
     */
    private boolean isInit = true;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the two picture sources
     * apart by them.
     */
    final int SELECT_PICTURE = 0;// 调用相册
    final int SELECT_CAMER = 1;// 调用相机

    /**
     * Read from the launching intent, and again from each later intent in onNewIntent; 0 when the
     * extra is absent.
     */
    public int startType;

    /**
     * Time in milliseconds of the last Back press that showed the exit toast; starting at 0 makes
     * the first press always warn.
     */
    private long backTime = 0;

    /**
     * Cleared by turnToFragment but never read.
     */
    boolean mIsCanExit;

    /**
     * Content fragment now shown in main_content_frame; null until the first tab switch, which
     * then adds without hiding anything.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab bar and the tabs' fragments are made anew below, so a recreated screen (turned,
        // or killed while the camera ran) restores none of the old ones, which would meet the new.
        super.onCreate(null);
        // The camera may outlive this activity: the file it writes is named by the saved picname.
        if (savedInstanceState != null)
            picname = savedInstanceState.getString("picname");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        /** umeng更新配置 */
        UmengUpdateAgent.update(this);
        // Allows the update check over mobile data too, not only over Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(true);

        // Clears any download and dialog listeners, so only the update listener set below reports
        // back.
        UmengUpdateAgent.setDownloadListener(null);
        UmengUpdateAgent.setDialogListener(null);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Any status other than 0, 1 and 3 shows nothing.
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(MainActivity.this,
                                updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(MainActivity.this, "当前已是最新版.", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 3: // time out
                        Toast.makeText(MainActivity.this, "更新连接超时，请稍候重试",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        // initData must run before initView, because the popup height comes from menu_height.
        initData();
        initView();

        // Registers the publish receiver; onDestroy unregisters it.
        registerComponent();

        // 启动后台Service
        Intent newIntent = new Intent(MainActivity.this, MainService.class);
        startService(newIntent);
        Log.d(TAG, "onCreate:" + startType);
        MobclickAgent.onEvent(this, "Login");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent below reads its extras rather than the launching
        // intent's.
        setIntent(intent);
        // The activity can be reused with a new intent; a notification's startType (1 chat, 2 new
        // fan or comment, 3 praise) jumps straight to the message tab, 0 leaves the current tab.
        startType = getIntent().getIntExtra("startType", 0);
        if (startType != 0) {
            switchContent(3);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart:" + startType);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From the second resume on, each return to this screen refreshes the message fragment.
        if (!isInit)
            messageFragment.updateAllFragment();
        isInit = false;
        MobclickAgent.onResume(this);
        Log.d(TAG, "onResume:" + startType);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        WindowManager wm = this.getWindowManager();
        // Example: a 1920-pixel display gives menu_height 640, and the popup is that height less
        // 50 dp.
        HEIGHT = wm.getDefaultDisplay().getHeight();
        menu_height = HEIGHT / 3;

        startType = getIntent().getIntExtra("startType", 0);

        // Each tab fragment is built once per activity instance; switchContent then only adds,
        // hides or shows it. meFragment is bound to the user id current at this point.
        if (showFragment == null)
            showFragment = new ShowFragment();

        if (prilarioFragment == null)
            prilarioFragment = new PrilarioFragment();

        if (messageFragment == null)
            messageFragment = new MessageFragment();

        if (meFragment == null)
            meFragment = new UserDetailFrgment(MyApplication.userID);
    }

    private void initView() {
        // replace drops whatever tab bar main_tab_frame held before this one.
        mainTabFragment = new MainTabFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_tab_frame, mainTabFragment).commit();
        initmenu();
    }

    /**
     * 连击Back键两次 退出程序
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at 10000 ms warns and stores 10000; a press at 11500 (1500 apart)
        // finishes; a press at 12500 instead (2500 apart) warns again and restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final long curTime = System.currentTimeMillis();

            if (curTime - backTime > 2000) {
                backTime = curTime;
                Toast.makeText(MainActivity.this, "再按一次返回键退出程序",
                        Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }

        // Only Back is consumed here; volume and the other keys reach the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera file name across recreation; onCreate reads it back.
        outState.putString("picname", picname);
    }

    /**
     * Tabs 0, 1, 3 and 4 map to the show, prilario, message and user detail fragments; tab 2 opens
     * the photo menu instead and leaves currentFragment unchanged. Any other number only updates
     * the tab bar.
     */
    public void switchContent(int tabNum) {
        // The tab bar is updated first, even for tab 2, which changes no content.
        mainTabFragment.switchTab(tabNum);

        switch (tabNum) {
            case 0:
                // First switch: nothing to hide. First visit to this tab: hide the current
                // fragment and add this one. Later visits: hide and show, so the fragment keeps
                // its views and state.
                if (null == currentFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_content_frame, showFragment).commit();
                } else if (!showFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.main_content_frame, showFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment).show(showFragment).commit();
                }
                currentFragment = showFragment;
                break;
            case 1:
                // Same add, hide-and-add or hide-and-show steps as tab 0.
                if (null == currentFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_content_frame, prilarioFragment)
                            .commit();
                } else if (!prilarioFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.main_content_frame, prilarioFragment)
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment).show(prilarioFragment)
                            .commit();
                }
                currentFragment = prilarioFragment;
                break;
            case 2:
                // The popup opens over the content; currentFragment and the visible fragment stay
                // as they were.
                showMenu();
                break;
            case 3:
                if (null == currentFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_content_frame, messageFragment)
                            .commit();
                } else if (!messageFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.main_content_frame, messageFragment)
                            .commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment).show(messageFragment)
                            .commit();
                }
                currentFragment = messageFragment;
                break;
            case 4:
                if (null == currentFragment) {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_content_frame, meFragment).commit();
                } else if (!meFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment)
                            .add(R.id.main_content_frame, meFragment).commit();
                } else {
                    getSupportFragmentManager().beginTransaction()
                            .hide(currentFragment).show(meFragment).commit();
                }
                currentFragment = meFragment;
                break;
        }
    }

    /**
     * Shows the fragment registered under tag, creating it with fragmentClass's no-argument
     * constructor when the manager has none, then pushing it onto the back stack under the same
     * tag. When a fragment with that tag already exists, the top back stack entry is popped
     * instead, returning to what was shown before.
     */
    public void turnToFragment(FragmentManager fm, Class fragmentClass,
                               String tag, Bundle args) {

        mIsCanExit = false;

        Fragment fragment = fm.findFragmentByTag(tag);

        boolean isFragmentExist = true;

        // A new fragment always gets an empty arguments bundle, so the putAll below has somewhere
        // to write.
        if (fragment == null) {

            isFragmentExist = false;

            try {
                fragment = (Fragment) fragmentClass.newInstance();
                fragment.setArguments(new Bundle());
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (fragment.isAdded()) {
                return;
            }
        }

        // Extra arguments are merged into the fragment's bundle; null or empty args leave it as it
        // is.
        if (args != null && !args.isEmpty()) {
            fragment.getArguments().putAll(args);

        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);

        if (isFragmentExist) {
            fm.popBackStack();
        } else {
            // replace removes every fragment the content frame holds, including those added by
            // switchContent, until this back stack entry is popped.
            ft.replace(R.id.main_content_frame, fragment, tag);
            ft.addToBackStack(tag);

            // commitAllowingStateLoss lets the commit go through even after the state was saved,
            // at the cost that this step may be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 弹出菜单的创建并初始化
     */
    private void initmenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.menu_img, null);
        // Full width, and a third of the screen height less 50 dp tall.
        menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                menu_height - DensityUtil.dip2px(this, 50));
        // A background, even an empty one, lets the popup close on an outside touch or on Back;
        // being focusable lets it take that key.
        menu_.setBackgroundDrawable(new BitmapDrawable());
        menu_.setOutsideTouchable(true);
        menu_.setFocusable(true);
        camera_ = (ImageButton) layout.findViewById(R.id.img_camera);
        pic_ = (ImageButton) layout.findViewById(R.id.img_pic);
        // Both buttons route to this activity's onClick, which tells them apart by view id.
        camera_.setOnClickListener(MainActivity.this);
        pic_.setOnClickListener(MainActivity.this);
    }

    /**
     * 显示菜单
     */
    public void showMenu() {
        // Drops the popup just below the tab bar frame, with no offset.
        menu_.showAsDropDown(findViewById(R.id.main_tab_frame), 0, 0);
    }

    /**
     * 菜单点击事件处理
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_camera:
                // 添加用照相机照取图片
                Intent intent_camera = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The name is built from the current time to the second in the pattern
                // yyyyMMdd_hhmmss, with the prefix P_ and the extension .jpg; the camera writes
                // the photo to that file under MyApplication.IMAGE.
                picname = "P_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                Uri imageUri = Uri.fromFile(new File(MyApplication.IMAGE, picname));
                intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent_camera, SELECT_CAMER);
                break;
            case R.id.img_pic:
                // 添加从相册中选取图片
                Intent intent_pic = new Intent(Intent.ACTION_GET_CONTENT);
                // Only openable JPEG images are offered, so the returned URI can be opened as
                // content.
                intent_pic.addCategory(Intent.CATEGORY_OPENABLE); // 加上类别
                intent_pic.setType("image/jpeg");
                startActivityForResult(intent_pic, SELECT_PICTURE);
                break;
        }
    }

    /**
     * 从手机相册或者相机获取图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The popup closes whatever comes back, cancelled results included; only RESULT_OK goes on
        // to the editor.
        menu_.dismiss();
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri uri = data.getData();
                Log.d(TAG, "uri = " + uri);
                // A picture whose file path can't be found comes as "": the try-on screen says so.
                path = getAbsoluteImagePath(uri);
                Intent intent = new Intent(this, PhotoOperateActivity.class);
                intent.putExtra("path", path);
                // Both sources start the same screen with productID -1; only the way the path is
                // found differs.
                intent.putExtra("productID", -1);
                startActivity(intent);
            } else if (requestCode == SELECT_CAMER) {
                // The camera returns no data here, so the path is rebuilt from picname, the file
                // it was told to write.
                path = MyApplication.IMAGE + "/" + picname;
                Intent intent = new Intent(this, PhotoOperateActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("productID", -1);
                startActivity(intent);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getAbsoluteImagePath(Uri uri) {
        String filePath = "";
        // Document URIs from the storage picker on API 19 and later have an id of the form
        // type:number; the part after the colon is the media row id, e.g. "image:42" gives "42".
        // An id with no colon (a download's "1234") names no media row: that URI is queried directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri) && DocumentsContract.getDocumentId(uri).contains(":")) {
            // 如果是document类型的uri，则通过document id来进行处理
            String wholeID = DocumentsContract.getDocumentId(uri);
            // 根据：符号分割
            String id = wholeID.split(":")[1];
            // Only the DATA column, which holds the file path, is read.
            String[] column = {MediaStore.Images.Media.DATA};
            // where id=%d
            String sel = MediaStore.Images.Media._ID + "=?";
            // The row is looked up in the external image media by the id taken from the document
            // id.
            Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
            // 获取data属性的列值
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                // 获取uri指向文件的路径
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to the activity, which closes it, so this branch does
            // not close the cursor itself.
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            // No cursor, no path column or no row leaves filePath empty.
            int column_index = cursor == null ? -1 : cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst()) {
                filePath = cursor.getString(column_index);
            }
        }
        // A provider may hold the row without a file path.
        return filePath == null ? "" : filePath;
    }

    /**
     * Only this action is listened for; the receiver stays registered from onCreate until
     * onDestroy.
     */
    private void registerComponent() {
        Log.d(TAG, "registerComponent");
        IntentFilter newPhotoPublishFilter = new IntentFilter();
        newPhotoPublishFilter.addAction("NEW_TRYGLASSES_PUBLISH");
        this.registerReceiver(mainBroadcastReceiver, newPhotoPublishFilter);
    }

    private void unregisterComponent() {
        Log.d(TAG, "unregisterComponent");
        if (mainBroadcastReceiver != null)
            this.unregisterReceiver(mainBroadcastReceiver);
    }

    /**
     * Built during field initialisation, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Page 0 of the show fragment's adapter must be a ShowImgListFragment; the broadcast's
            // ImgInfo is inserted at the top of its list.
            if (intent.getAction().equals("NEW_TRYGLASSES_PUBLISH")) {
                ImgInfo imgInfo = intent.getParcelableExtra("ImgInfo");
                ((ShowImgListFragment) showFragment.getShowPageAdapter().getItem(0)).insertTop(imgInfo);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterComponent();
    }
}
