/*
 * Displays one product description image, loaded from the URL passed as the "descHtml" intent
 * extra. onCreate reads the extra, the image options and the screen size before binding the views,
 * because initView starts the asynchronous load with them. When loading completes, DisplayListener
 * resizes the ImageView to the screen width with a height that keeps the bitmap's aspect ratio, or
 * falls back to the default drawable. Page analytics start in onResume and end in onPause.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DetailProductMoreActivity extends Activity{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One listener instance serves every load from this activity, so its list of already faded-in
	 * URIs lives as long as the activity.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();
	private ImageButton back_;
	private TextView title_;
	private ImageView descpic_;
	private String descHtml;
	private int SCREEN_W,SCREEN_H;
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_product_more);
		initData();
		initView();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DetailProductMoreActivity");
		MobclickAgent.onResume(DetailProductMoreActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DetailProductMoreActivity");
        MobclickAgent.onPause(DetailProductMoreActivity.this);
	}

	private void initData() {
		// A missing extra yields null, which the image options treat as an empty URI, showing the
		// default drawable.
		descHtml = getIntent().getStringExtra("descHtml");
		options = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.img_default)  
        .showImageForEmptyUri(R.drawable.img_default)  
        .showImageOnFail(R.drawable.img_default)
        .cacheInMemory(true).cacheOnDisc(true).build();  
		// The screen width read here is what DisplayListener later uses to size the image, so it
		// reflects the orientation at creation time.
		WindowManager wm = this.getWindowManager();
		SCREEN_H = wm.getDefaultDisplay().getHeight();
		SCREEN_W = wm.getDefaultDisplay().getWidth();
		
	}
	
	private void initView() {
		descpic_ = (ImageView) findViewById(R.id.detail_product_more_descpic);
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		title_.setText("商品详细介绍");
		// Returns at once; the bitmap arrives later through displayListener, which then sizes the
		// view.
		imageLoader.displayImage(descHtml, descpic_, options, displayListener);
		
		back_.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	class DisplayListener extends SimpleImageLoadingListener {  
		  
        /**
         * Remembers each URI that has already faded in, so repeated displays of the same image
         * appear without the animation.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());  
  
        @Override  
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
            if (loadedImage != null) {  
                ImageView imageView = (ImageView) view;
                int img_h = loadedImage.getHeight();
                int img_w = loadedImage.getWidth();
                // scale the image height so that it fills the screen width
                int height = (int)((float) img_h / img_w * SCREEN_W);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
                imageView.setLayoutParams(lp);
                imageView.setBackgroundColor(getResources().getColor(R.color.img_bg));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {  
                    FadeInBitmapDisplayer.animate(imageView, 500);  
                    displayedImages.add(imageUri);  
                }  
            }else{
            	// A null bitmap falls back to wrapping the default drawable at its own size,
            	// centered and never scaled up.
            	ImageView imageView = (ImageView) view;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);
            	imageView.setBackgroundColor(getResources().getColor(R.color.img_bg));
            	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            	imageView.setImageResource(R.drawable.img_default);
            }
        }  
    }  
}
