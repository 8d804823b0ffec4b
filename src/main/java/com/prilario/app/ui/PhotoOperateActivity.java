/*
 * Lets the user try glasses on a chosen photo and then save the result. The photo comes from the
 * "path" extra and is fitted to the upper 80% of the screen below a 48dp bar. A copy is sent to a
 * face detection service, and the landmarks it returns place the glasses on the face. At the same
 * time LoadGlassesTask pages a glasses list into a Gallery; picking an item runs ImgLoadTask,
 * which hands the picture to initGlasses to be sized and centred in a ZoomImageView. The flags
 * isPortraitInit and isGlassesInit let whichever finishes last, detection or the first list page,
 * start the glasses load. The next button merges photo and glasses on a worker thread, saves a
 * JPEG, and mHandler opens the publish screen.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilario.app.R;
import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.TryGlasses;
import com.prilario.app.util.BitmapUtil;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.util.GlassImageUtil.Coordinate.Coordinate;
import com.prilario.app.util.GlassImageUtil.GlassImageUtil;
import com.prilario.app.widget.ZoomImageView;
import com.facepp.error.FaceppParseException;
import com.facepp.http.HttpRequests;
import com.facepp.http.PostParameters;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the title bar's back and next buttons share one onClick.
 */
public class PhotoOperateActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "PhotoOperateActivity";
    /**
     * Set to the current instance in initData, so it refers to the most recently created screen of
     * this kind.
     */
    public static Activity mActivity;

    private ZoomImageView zoomImageView_;
    private ImageView modelPic_;
    private ImageButton back_;
    private TextView title_;
    private Button next_;
    private Gallery gallery_;
    private GlassesAdapter glassesAdapter;
    /**
     * Filled from the "path" extra; onCreate decodes it and finishes the screen when no bitmap can
     * be read.
     */
    private String path = "";
    /**
     * Starts as the productID extra (-1 when absent) and is sent with the list query. It then
     * follows the selected gallery item and is passed on as glassID.
     */
    private int glassesID = -1;
    /**
     * Paging window for the glasses list. Each non-empty page moves start on by pageSize, so
     * requests go 0, 10, 20 and so on.
     */
    private int start = 0,pageSize = 10;
    /**
     * Used as the width of each gallery thumbnail in DisplayListener.
     */
    private int galleryHeight;
    private EcAction ecAction;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One listener shared by every thumbnail, so its record of already-faded URIs covers the whole
     * gallery.
     */
    private ImageLoadingListener displayListener = new DisplayListener();

    /**
     * The unscaled glasses picture last loaded; initGlasses recycles the previous one before
     * replacing it.
     */
    Bitmap glassBitmap = null;
    /**
     * The photo fitted to img_width × img_height. After detection it is swapped for a drawn copy,
     * and it is the base image that gets saved.
     */
    Bitmap modelBitmap = null;
    DisplayImageOptions options;
    private AlertDialog ad;
    GlassImageUtil glassImageUtil;
    /**
     * img_width and img_height form the box the photo is fitted into; glasses_width records the
     * raw width of the latest glasses picture.
     */
    int glasses_width,img_width,img_height;
    double glasses_scale,glasses_degree;
    Coordinate glasses_pos;
    /**
     * Landmark points in modelBitmap pixels. initGlasses treats a nose x of 0 as meaning no
     * landmarks, and then shows the glasses unscaled.
     */
    Coordinate nose,leye,reye,lbound,rbound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_operate);
        // Created on the main thread, so messages from the save thread run here. The wait dialog
        // is dismissed before any case is handled.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ad.dismiss();
                switch (msg.what){
                    case 0:
                        Intent intent = new Intent(PhotoOperateActivity.this, PhotoPublishActivity.class);
                        // msg.obj is the saved file path put there by the save thread.
                        intent.putExtra("path",(String)msg.obj);
                        intent.putExtra("glassID", glassesID);
                        // Passes the glasses bitmap's size and the position ZoomImageView reports,
                        // so the next screen knows where the overlay sat.
                        intent.putExtra("tagLength",  zoomImageView_.getBmp().getWidth());
                        intent.putExtra("tagHeight",  zoomImageView_.getBmp().getHeight());
                        intent.putExtra("tagAxisX", zoomImageView_.getX());
                        intent.putExtra("tagAxisY", zoomImageView_.getY());
                        startActivity(intent);
                        break;
                    default:
                        break;
                }

            }
        };
        // Order matters. initData creates glassesAdapter before initView sets it on the gallery,
        // and the views must exist before the list task or initPortrait touches them.
        initData();
        initView();
        loadData();

		// Decodes the full file; initPortrait then fits it to the box.
		Bitmap bmpTest = BitmapFactory.decodeFile(path);
		// A picked image the store gave no readable file for (path "") can't be tried on.
		if (bmpTest == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		initPortrait(bmpTest);
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
    /**
     * Both flags are written only on the UI thread and are never cleared. Each tells the other
     * side's completion handler that it may start the glasses load.
     */
    private boolean isPortraitInit = false;
    private boolean isGlassesInit = false;

    private void loadData() {

        // Uses the thread pool so the list request runs alongside picture downloads instead of
        // queuing behind them.
        new LoadGlassesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        zoomImageView_ = (ZoomImageView)findViewById(R.id.photo_operate_tryglasses);
        modelPic_ =(ImageView)findViewById(R.id.photo_operate_portrait);
        back_ = (ImageButton) findViewById(R.id.title_back);
        title_ = (TextView)findViewById(R.id.title_text);
        next_ = (Button) findViewById(R.id.title_opt);
        gallery_ = (Gallery)findViewById(R.id.photo_operate_gallery);
        // Non-cancelable wait dialog, shown while the merged image is saved and dismissed by
        // mHandler.
        ad = new AlertDialog.Builder(this).setTitle(
                getResources().getString(R.string.wait)).setMessage("正在处理...")
                .create();
        ad.setCancelable(false);
        title_.setText("眼镜试戴");
        next_.setText("下一步");
        back_.setOnClickListener(this);
        next_.setOnClickListener(this);
        gallery_.setAdapter(glassesAdapter);
    }

    private void  initData() {
        mActivity = this;
        Intent intent = getIntent();
        if( intent != null ) {
            path = intent.getStringExtra("path");
        }
        // Defaults to -1 when the extra is missing.
        glassesID = intent.getIntExtra("productID", -1);
        Log.d(TAG,"glassID:" +glassesID);
        glassesAdapter = new GlassesAdapter();
        ecAction = new EcAction(this);
        Log.d(TAG, "path : " + path);
        nose = new Coordinate();
        leye = new Coordinate();
        reye = new Coordinate();
        lbound = new Coordinate();
        rbound = new Coordinate();
        WindowManager wm = this.getWindowManager();
        // Worked example: a 1920px-tall screen with 48dp = 144px leaves 1776px. The gallery gets
        // 1776/5 = 355 and the photo box 1776*0.8 = 1420 (1420.8 truncated).
        galleryHeight = (wm.getDefaultDisplay().getHeight() - DensityUtil.dip2px(this,48))/5;
        img_height = (int)((wm.getDefaultDisplay().getHeight() - DensityUtil.dip2px(this,48))*0.8);
        img_width = wm.getDefaultDisplay().getWidth();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default)
                .showImageForEmptyUri(R.drawable.img_default)
                .showImageOnFail(R.drawable.img_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }
    /**
     * 初始化人脸照片
     */
    public void initPortrait(Bitmap bmp) {
        // A waiting image stays up until detection finishes or fails.
        modelPic_.setImageResource(R.drawable.waiting);
        Log.d(TAG,"contain_w = " +img_width);
        Log.d(TAG,"contain_h = " +img_height);
        // The glasses view stays hidden until initGlasses receives its first picture.
        zoomImageView_.setVisibility(View.GONE);
        if( modelBitmap !=null){
            modelBitmap.recycle();
        }
        modelBitmap = BitmapUtil.resizeBitmap(bmp,img_width,img_height);
        // The source is recycled only when the fitted bitmap has a different width. When the
        // widths match, the same bitmap may have come back and must stay usable.
        if( bmp != null && bmp.getWidth() != modelBitmap.getWidth()){
            bmp.recycle();
        }
        Log.d(TAG,"modelBitmap.width = "+modelBitmap.getWidth());
        Log.d(TAG,"modelBitmap.height = "+modelBitmap.getHeight());
        // Sizes the overlay view exactly to the photo and centres it like the portrait, so
        // positions computed in photo pixels line up with the photo.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(modelBitmap.getWidth(),modelBitmap.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        zoomImageView_.setLayoutParams(layoutParams);
       final FaceppDetect faceppDetect = new FaceppDetect();
        // The callback runs on the detection thread, which is why every UI change inside it goes
        // through runOnUiThread.
        faceppDetect.setDetectCallback(new DetectCallback() {
            @Override
            public void detectResult(JSONObject rst) {
                // Draws a copy of the photo. That copy becomes modelBitmap below whether or not
                // the landmark parsing succeeds.
                Bitmap bitmap = Bitmap.createBitmap(modelBitmap.getWidth(),modelBitmap.getHeight(), modelBitmap.getConfig());
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(modelBitmap, new Matrix(), null);
                try {
                    // Landmark values are percentages of the image, so x/100*width converts them
                    // to photo pixels. For example, x = 40 on a 720px-wide photo gives 288.
                    // Because they are fractions, they apply to the full photo even though
                    // detection saw a smaller copy.
                    leye.setXY((float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("left_eye_center").getDouble("x")/100*modelBitmap.getWidth(),
                            (float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("left_eye_center").getDouble("y")/100*modelBitmap.getHeight());
                    reye.setXY((float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("right_eye_center").getDouble("x")/100*modelBitmap.getWidth(),
                            (float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("right_eye_center").getDouble("y")/100*modelBitmap.getHeight());
                    lbound.setXY((float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("contour_left1").getDouble("x")/100*modelBitmap.getWidth(),
                            (float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("contour_left1").getDouble("y")/100*modelBitmap.getHeight());
                    rbound.setXY((float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("contour_right1").getDouble("x")/100*modelBitmap.getWidth(),
                            (float) rst.getJSONArray("result").getJSONObject(0).getJSONObject("landmark").getJSONObject("contour_right1").getDouble("y")/100*modelBitmap.getHeight());
                    // The anchor point is the midpoint of the eye centres. Eyes at (288,500) and
                    // (432,510) give (360,505).
                    nose.setXY((leye.getX()+reye.getX())/2,(leye.getY()+reye.getY())/2);
                    Log.d(TAG,"nose.x = "+nose.getX()+" nose.y = "+ nose.getY());
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PhotoOperateActivity.this,"自动适配眼镜失败3", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                    modelBitmap = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "show the image");
                            isPortraitInit = true;
                            modelPic_.setImageBitmap(modelBitmap);
                            // Nothing is selected (-1) until the gallery lays the list out (or
                            // when it came back empty); the selection then loads the glasses.
                            if( isGlassesInit && gallery_.getSelectedItemPosition() != -1 ) {
                                new ImgLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,glassesAdapter.mList.get(gallery_.getSelectedItemPosition()).getPicURL());
                            }
                        }
                    });

            }
        });
        // Starts the background detection; every result arrives through the callback above.
        faceppDetect.detect(modelBitmap);
    }
    /**
     * 初始化眼镜图片
     */
    public void initGlasses(Bitmap bmp) {

            // The first glasses picture also reveals the overlay view, since glassBitmap is null
            // only before then.
            if (glassBitmap != null) {
                glassBitmap.recycle();
            } else {
                zoomImageView_.setVisibility(View.VISIBLE);
            }
            glassBitmap = bmp;
            glasses_width = glassBitmap.getWidth();
        // Without landmarks the picture is shown unscaled at the view's default spot; otherwise
        // setGlasses fits it to the face.
        if(nose.getX() == 0){
            zoomImageView_.setImageBitmap(glassBitmap);
        }else {
            setGlasses();
        }

    }
    private void setGlasses() {
        // The glasses are scaled to the width between the two face contour points. Bounds at x =
        // 150 and 570 give 420px, placed at the eye midpoint.
        int width = (int)(rbound.getX() - lbound.getX());
        zoomImageView_.setImageBitmap(BitmapUtil.resizeWidth(glassBitmap, width), nose.getX(), nose.getY());
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.title_back :
                finish();
                break;
            case R.id.title_opt :
                // No glasses are on the photo yet. glassesID can't tell: it starts as the
                // productID extra and changes as soon as an item is selected, before its picture.
                if(zoomImageView_.getBmp() == null){
                    Toast.makeText(this,"请选择眼镜",Toast.LENGTH_SHORT).show();
                }else{
                    ad.show();
                    new Thread(){
                        @Override
                        public void run() {
                            // Merging and compressing run off the main thread while the dialog
                            // blocks input. The overlay's position serves as the offset into the
                            // photo.
                            Bitmap bmp = BitmapUtil.combineBitmap(modelBitmap,zoomImageView_.getBmp(),(int)zoomImageView_.getX(),(int)zoomImageView_.getY());
                            Message msg = new Message();
                            // "kk" is the 24-hour clock, so names from morning and evening differ.
                            // An existing file (a save in the same second) is deleted so the new
                            // one replaces it.
                            String pictureName = "G_" + DateFormat.format("yyyyMMdd_kkmmss",
                                    Calendar.getInstance(Locale.CHINA)) + ".jpg";
                            File f = new File(MyApplication.IMAGE, pictureName);
                            if (f.exists()) {
                                f.delete();
                            }
                            // Same file as f, built as a path string for compression and for the
                            // message.
                            String picPath = MyApplication.IMAGE + "/" + pictureName;
                            BitmapUtil.comp(bmp, new File(picPath));
                           
                            if (bmp != null) {
                                bmp.recycle();
                            }
                            msg.obj = picPath;
                            msg.what = 0;
                            // Hands the path to mHandler on the main thread, which dismisses the
                            // dialog and opens the publish screen.
                            mHandler.sendMessage(msg);
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }
    Handler mHandler;

    /**
     * Receives the landmark JSON of the chosen face. It is called on the detection thread.
     */
    interface DetectCallback {
        void detectResult(JSONObject rst);
    }

    // 脸部识别类
    private class FaceppDetect {
        DetectCallback callback = null;

        public void setDetectCallback(DetectCallback detectCallback) {
            callback = detectCallback;
        }

        public void detect(final Bitmap image) {
            new Thread(new Runnable() {
                public void run() {

                    HttpRequests httpRequests = new HttpRequests("YOUR_FACEPP_API_KEY","YOUR_FACEPP_API_SECRET", true, false);

                    // Scales the photo to fit within 600×600 and never enlarges it, because of
                    // min(1, …). For example, 720×1280 gives min(0.833, 0.469) = 0.469, about
                    // 337×600.
                    float scale = Math.min(1, Math.min(600f / modelBitmap.getWidth(), 600f / modelBitmap.getHeight()));
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    Bitmap imgSmall = Bitmap.createBitmap(modelBitmap, 0, 0, modelBitmap.getWidth(), modelBitmap.getHeight(), matrix, false);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100; these bytes are what the service receives.
                    imgSmall.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] array = stream.toByteArray();

                    try {
                        JSONObject result = httpRequests.detectionDetect(new PostParameters().setImg(array));
                        // pick the largest face, then fetch its landmarks for the callback
                        int faceCount = result.getJSONArray("face").length();
                        float maxWidth = 0,maxHeight = 0;
                        String maxFaceId = "";
                        // Compares faces by width × height. A later face replaces the current one
                        // only when strictly larger, so ties keep the earlier face.
                        for(int i = 0;i < faceCount;i++){
                            float x = (float)result.getJSONArray("face").getJSONObject(i).getJSONObject("position").getJSONObject("center").getDouble("x");
                            float y = (float)result.getJSONArray("face").getJSONObject(i).getJSONObject("position").getJSONObject("center").getDouble("y");
                            float w = (float)result.getJSONArray("face").getJSONObject(i).getJSONObject("position").getDouble("width");
                            float h = (float)result.getJSONArray("face").getJSONObject(i).getJSONObject("position").getDouble("height");
                            if(i == 0){
                                maxWidth = w;maxHeight = h;maxFaceId = result.getJSONArray("face").getJSONObject(i).getString("face_id");
                            }else{
                                if(w * h > maxWidth * maxHeight){
                                    maxWidth = w;maxHeight = h;
                                    maxFaceId = result.getJSONArray("face").getJSONObject(i).getString("face_id");
                                }
                            }
                        }
                        // The landmark request uses the chosen face_id, and the callback is
                        // invoked on this same background thread.
                        JSONObject localResult = httpRequests.detectionLandmark(new PostParameters().setFaceId(maxFaceId));
                        if (callback != null) {
                            callback.detectResult(localResult);
                        }
                    }  catch (FaceppParseException e)
                    {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PhotoOperateActivity.this,"自动适配眼镜失败1", Toast.LENGTH_SHORT).show();
                                modelPic_.setImageBitmap(modelBitmap);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PhotoOperateActivity.this,"自动适配眼镜失败2", Toast.LENGTH_SHORT).show();
                                modelPic_.setImageBitmap(modelBitmap);
                            }
                        });
                    }
                }
            }).start();
        }
    }
    int[] glasses_res = {R.drawable.glasses_black,R.drawable.glasses_white,R.drawable.glasses_0,R.drawable.glasses_1};
    /**
     * 加载眼镜图片数据
     */
    class  LoadGlassesTask  extends AsyncTask<String, String, JsonResult<List<TryGlasses>>> {
        @Override
        protected JsonResult<List<TryGlasses>> doInBackground(String... strings) {
            JsonResult<List<TryGlasses>> model = null;
            try {
                // A NullPointerException leaves model null, so onPostExecute only sets the flag.
                model = ecAction.getTryGlassesList(glassesID,start,pageSize);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return model;
        }

        @Override
        protected void onPostExecute(JsonResult<List<TryGlasses>> tryGlasses) {
            super.onPostExecute(tryGlasses);
            // Set even when the request failed, so the portrait callback knows the list attempt is
            // over.
            isGlassesInit = true;
            if( tryGlasses != null ){
                // Any result other than Constants.SUCCESS shows the server's message instead of
                // items.
                if( tryGlasses.getRet() == Constants.SUCCESS ){
                    if( tryGlasses.getData().size() != 0){

                        // The offset moves only on a non-empty page, so an empty page leaves start
                        // and the listener unchanged.
                        start += pageSize;
                        glassesAdapter.appendToList(tryGlasses.getData());
                        // Re-set on every non-empty page; each call replaces the previous listener
                        // with an equal one.
                        gallery_.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                Log.d(TAG,"onItemSelected");
                                // The selection drives glassesID even before its picture has
                                // loaded.
                                glassesID = glassesAdapter.mList.get(i).getId();
                                // Loads the picture only once the photo is ready; before that, the
                                // portrait callback loads the current selection instead.
                                if(isPortraitInit){
                                    new ImgLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,glassesAdapter.mList.get(i).getPicURL());
                                }
                                // Selecting the last item fetches the next page. With 10 items,
                                // selecting index 9 requests start = 10.
                                if( i == glassesAdapter.getCount() -1){
                                    new LoadGlassesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });


                    }
                }else{
                    Toast.makeText(PhotoOperateActivity.this,tryGlasses.getMsg(),Toast.LENGTH_SHORT).show();
                }

            }

        }
    }
    /**
     * 下载图片
     */
    class ImgLoadTask extends AsyncTask<String,String,Bitmap> {
        /**
         * Holds the URL being loaded; it doubles as the disk-cache key.
         */
        String glassesPath = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            glassesPath = strings[0];
            try{
               // Reads the loader's disk cache, where the gallery's thumbnail load puts the
               // picture; when it is not there yet, the loader fetches it into the cache first.
               if(!imageLoader.getDiscCache().get(glassesPath).exists()){
                   imageLoader.loadImageSync(glassesPath, options);
               }
               // Decodes the cached file at full size. Any exception, including a missing cache
               // entry, leaves the result null.
               bitmap = BitmapFactory.decodeFile(imageLoader.getDiscCache().get(glassesPath).getAbsolutePath());
            }catch (Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap model) {
            super.onPostExecute(model);
            // A null bitmap leaves the current glasses in place and only shows a toast.
            if( model == null ){
                Toast.makeText(PhotoOperateActivity.this,"眼镜加载失败",Toast.LENGTH_SHORT).show();
            }else {
                initGlasses(model);
            }
        }
    }
    /**
     * 眼镜素材BaseAdapter
     */
    class GlassesAdapter extends BaseAdapter {

        List<TryGlasses> mList = new ArrayList<TryGlasses>();

        /**
         * Appends, never replaces, so pages accumulate in order and positions stay stable.
         */
        public void appendToList(List<TryGlasses> list){
            if(list != null) {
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh ImageView for every call; the image loader fills it asynchronously
            // and DisplayListener sizes it.
            ImageView imageView =  new ImageView(PhotoOperateActivity.this);
            imageLoader.displayImage(mList.get(position).getPicURL(), imageView, options, displayListener);

            return imageView;
        }
    }

    /**
     * Sizes each loaded thumbnail to galleryHeight wide and fades it in only the first time its
     * URI is displayed.
     */
    class DisplayListener extends SimpleImageLoadingListener {

        /**
         * Synchronized list of URIs already faded in; checked before each animation so a thumbnail
         * shown again appears without fading.
         */
        final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {

            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                Gallery.LayoutParams lp = new Gallery.LayoutParams(galleryHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            } else {
                // A failed load still gets the thumbnail size, so the gallery stays uniform, and
                // shows the default image.
                ImageView imageView = (ImageView) view;
                Gallery.LayoutParams lp = new Gallery.LayoutParams(galleryHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);
                imageView.setImageResource(R.drawable.img_default);
            }
        }
    }
}
