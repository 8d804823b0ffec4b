/*
 * Displays a photo saved at a path passed in the launching intent and publishes it in two network
 * steps, each run on a background thread. The first step uploads the file and posts a message with
 * what=0 to mHandler. On success the handler starts the second step, which posts the image record
 * with the tag geometry and sends a message with what=1. On success of that step the handler
 * broadcasts an ImgInfo and closes this screen and the capture screen. The share buttons send the
 * photo to a share target and then start the same upload chain, and the back button deletes the
 * local file.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.action.PublishAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.util.FileUtil;
import com.prilario.app.util.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class PhotoPublishActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "PhotoPublishActivity";
    /**
     * Action string for the broadcast sent after a successful post. Receivers filter on this
     * action and read the "ImgInfo" extra.
     */
    public static final String NEW_TRYGLASSES_PUBLISH = "NEW_TRYGLASSES_PUBLISH";
    private ImageView photo_;
    private ImageButton back_;
    private TextView title_;
    private Button publish_;
    private TextView theme_;
    private EditText descripte_;
    private ImageButton wb_share_;
    private ImageButton wx_share_;
    private ImageButton wxmomments_share_;
    private ImageButton qzone_share_;
    private ImageButton qq_share_;

    /**
     * Sent unchanged to postImg and stored in the ImgInfo that is built after a successful post.
     */
    private int themeID = 1; //默认
    private String path;
    private Handler mHandler;
    /**
     * Written on the second worker thread from the upload result's full path, then read on the
     * main thread in the what=1 branch to build ImgInfo.
     */
    private String picURL; //图片路径
    private String shareContent;
    /**
     * Non-cancelable wait dialog. It is shown before each background step, and handleMessage
     * dismisses it first for every message, so each show is paired with one dismiss.
     */
    private AlertDialog ad;
    private Bitmap bmp;
    private int glassID; //眼镜ID
    private String glassLabel; //眼镜种类label
    /**
     * The tag size and position fields come from intent extras (default 0) and are passed as-is to
     * postImg.
     */
    private int tagLength;
    private int tagHeight;
    private ImgInfo imgInfo;
    private float tagAxisX;
    private float tagAxisY;

    private PublishAction publishAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_publish);
        initData();
        initView();
        // Created on the main thread with the no-argument constructor, so it binds to the main
        // looper and handleMessage can touch views. It is assigned in onCreate, before the user
        // can click anything that would post to it.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                ad.dismiss();
                switch (msg.what) {
                    //上传图片
                    case 0:
                        // A null result from the action is reported as a network error, and the
                        // chain stops here with the dialog already dismissed.
                        if (msg.obj == null) { //网络异常
                            Toast.makeText(PhotoPublishActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        final JsonResult<FileInfo> uploadResult = (JsonResult<FileInfo>) msg.obj;
                        final FileInfo fileInfo = uploadResult.getData();
                        switch (uploadResult.getRet()) {
                            case Constants.SUCCESS: //成功
                                // The dialog was dismissed at the top of handleMessage, so it is
                                // shown again while the second step runs.
                                ad.show();
                                new Thread() {
                                    public void run() {
                                        // Stored before posting so that the what=1 branch can put
                                        // the server URL into ImgInfo.
                                        picURL = fileInfo.getFullPath(); //图片路径
                                        //发布图片
                                        Message msg = new Message();
                                        // Uses the relative path and file name returned by the
                                        // upload, plus the current user, glass, tag geometry,
                                        // description text and themeID.
                                        msg.obj = publishAction.postImg(MyApplication.userID,glassID,tagLength,tagHeight,tagAxisX,tagAxisY, fileInfo.getRelativePath(),fileInfo.getFileName(),descripte_.getText().toString(),themeID);
                                        msg.what = 1;
                                        mHandler.sendMessage(msg);
                                    }
                                }.start();
                                break;
                            default:
                                // For any ret other than SUCCESS, the server's message is shown
                                // and the second step never starts.
                                Toast.makeText(PhotoPublishActivity.this,uploadResult.getMsg(), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;

                    //发布图片
                    case 1:
                        if (msg.obj == null) {
                            Toast.makeText(PhotoPublishActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The Integer data returned by a successful post becomes the second
                        // argument of the ImgInfo constructor.
                        JsonResult<Integer> postResult = (JsonResult<Integer>) msg.obj;
                        switch (postResult.getRet()) {
                            case Constants.SUCCESS: //成功
                                Toast.makeText(PhotoPublishActivity.this, "图片发布成功,保存至" + path, Toast.LENGTH_SHORT).show();
                                // Builds the new image record locally from the post result, the
                                // app-wide user fields, the theme label text, the description and
                                // the current time, so the broadcast can carry it directly.
                                imgInfo = new ImgInfo(-1,postResult.getData(),picURL, Integer.valueOf(MyApplication.userID),MyApplication.userName,
                                        MyApplication.userPic,theme_.getText().toString(),themeID,"自己",0,0,System.currentTimeMillis(), glassLabel,glassID,descripte_.getText().toString(),0);
                                //发送广播 添加当前图片 跳转
                                Intent intent = new Intent();
                                intent.setAction(NEW_TRYGLASSES_PUBLISH);
                                intent.putExtra("ImgInfo",imgInfo);
                                sendBroadcast(intent);
                                // Closes the capture screen through its static reference, then
                                // this screen, so the user returns past both.
                                PhotoOperateActivity.mActivity.finish(); //销毁拍照页
                                finish();
                                break;
                            default:
                                Toast.makeText(PhotoPublishActivity.this, postResult.getMsg(), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**友盟流量统计分析**/
        MobclickAgent.onPageStart("PhotoPublishActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /**友盟流量统计分析**/
        MobclickAgent.onPageEnd("PhotoPublishActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Must run after initData, because the preview uses the bitmap decoded there.
     */
    private void initView() {
        photo_ = (ImageView) findViewById(R.id.photo_publish_preview);
        photo_.setImageBitmap(bmp);
        back_ = (ImageButton) findViewById(R.id.title_back);
        title_ = (TextView) findViewById(R.id.title_text);
        publish_ = (Button) findViewById(R.id.title_opt);
        theme_ = (TextView) findViewById(R.id.photo_publish_theme);
        descripte_ = (EditText) findViewById(R.id.photo_publish_description);
        wb_share_ = (ImageButton) findViewById(R.id.photo_publish_wb);
        wx_share_= (ImageButton) findViewById(R.id.photo_publish_wx);
        wxmomments_share_= (ImageButton) findViewById(R.id.photo_publish_wxmomments);
        qzone_share_= (ImageButton) findViewById(R.id.photo_publish_qzone);
        qq_share_= (ImageButton) findViewById(R.id.photo_publish_qq);
        ad = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.wait))
                .setMessage("正在提交...").create();
        // The dialog cannot be cancelled by the user while a request is running.
        ad.setCancelable(false);

        title_.setText("分享图片");
        publish_.setText("保存并发布");
        back_.setOnClickListener(this);
        publish_.setOnClickListener(this);
        theme_.setOnClickListener(this);
        wb_share_.setOnClickListener(this);
        wx_share_.setOnClickListener(this);
        wxmomments_share_.setOnClickListener(this);
        qzone_share_.setOnClickListener(this);
        qq_share_.setOnClickListener(this);
    }

    /**
     * Reads the photo path and tag data from the launching intent. Missing int and float extras
     * become 0, and BitmapFactory.decodeFile returns null if the path cannot be decoded.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("path");
            Log.d(TAG,"path = " + path);
            bmp = BitmapFactory.decodeFile(path);
            glassID = intent.getIntExtra("glassID",0);
            tagLength = intent.getIntExtra("tagLength",0);
            tagHeight = intent.getIntExtra("tagHeight",0);
            tagAxisX = intent.getFloatExtra("tagAxisX",0);
            tagAxisY = intent.getFloatExtra("tagAxisY",0);
            // The glass label is fixed here and is used only in the ImgInfo built after posting.
            glassLabel = "墨镜";
        }
        // Created whether or not an intent was present. Both background steps use it.
        publishAction = new PublishAction(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Cancelling deletes the local photo file and closes the screen without uploading
                // anything.
                FileUtil.deleteFile(new File(path)); //取消则删除本地图片
                finish();
                break;
            case R.id.title_opt:
                // The dialog is shown on the main thread before the worker starts, and it is
                // dismissed when the handler receives the what=0 message.
                ad.show();
                new Thread() {
                    public void run() {
                        File file = new File(path);
                        File [] files = new File[1];
                        files[0] = file;
                        Message msg = new Message();
                        // Uploads a one-element file array with argument 1. The result, possibly
                        // null, becomes msg.obj.
                        msg.obj = publishAction.uploadPhoto(files,1); //上传图片
                        // Runs on the same thread right after the upload, whatever the upload
                        // returned, so the handler receives the message only after both calls have
                        // finished.
                        publishAction.tryProduct(glassID); //试戴+1
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                }.start();
                break;
            // This button is registered as a listener but starts no work.
            case R.id.photo_publish_wb:
                break;
            case R.id.photo_publish_wx:
                //分享至微信
                ShareUtil.wxShare("小妖镜","快来看看我的新眼镜，用手机就能试戴耶！",bmp,"http://203.0.113.10");

                //同时保存图片
                ad.show();
                new Thread() {
                    public void run() {
                        File file = new File(path);
                        File [] files = new File[1];
                        files[0] = file;
                        Message msg = new Message();
                        msg.obj = publishAction.uploadPhoto(files,1); //上传图片
                        publishAction.tryProduct(glassID); //试戴+1
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                }.start();
                break;
            case R.id.photo_publish_wxmomments:
                //分享至微信朋友圈
                ShareUtil.wxmommentsShare("小妖镜|好玩的眼镜电商＋社交app","快来看看我的新眼镜，用手机就能试戴耶！",bmp,"http://203.0.113.10");

                //同时保存图片
                ad.show();
                new Thread() {
                    public void run() {
                        File file = new File(path);
                        File [] files = new File[1];
                        files[0] = file;
                        Message msg = new Message();
                        msg.obj = publishAction.uploadPhoto(files,1); //上传图片
                        publishAction.tryProduct(glassID); //试戴+1
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                }.start();
                break;
            case R.id.photo_publish_qq:
                //分享至QQ
                ShareUtil.qqShare_local(this,"小妖镜","快来看看我的新眼镜，用手机就能试戴耶！",path);

                //同时保存图片
                ad.show();
                new Thread() {
                    public void run() {
                        File file = new File(path);
                        File [] files = new File[1];
                        files[0] = file;
                        Message msg = new Message();
                        msg.obj = publishAction.uploadPhoto(files,1); //上传图片
                        publishAction.tryProduct(glassID); //试戴+1
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                }.start();
                break;
            case R.id.photo_publish_qzone:
                //分享至QQ空间
                ShareUtil.qzoneShare_local(this,"小妖镜","快来看看我的新眼镜，用手机就能试戴耶！",path);

                //同时保存图片
                ad.show();
                new Thread() {
                    public void run() {
                        File file = new File(path);
                        File [] files = new File[1];
                        files[0] = file;
                        Message msg = new Message();
                        msg.obj = publishAction.uploadPhoto(files,1); //上传图片
                        publishAction.tryProduct(glassID); //试戴+1
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                }.start();
                break;
        }
    }


}
