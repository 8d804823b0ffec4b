/*
 * Sets up process-wide state when the app starts: a static self-reference, an image folder on
 * external storage, the image loader, and the WeChat and QQ SDK handles. onCreate records the
 * instance and creates the folder, then builds the image loader with that same folder as its disc
 * cache, so the folder exists first. Login, profile and contact details live in mutable static
 * fields that any class can read or overwrite.
 */
package com.prilario.app.application;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

public class MyApplication extends Application {

	private static MyApplication	myApplication;
	public static final String		PRO						= "P_";
	public static final String		GLA						= "G_";
	public static final String		CACHE_AVATAR				= "P_0.jpg";
	/**
	 * Resolved once when the class loads, from the external storage root, and shared by onCreate
	 * and initImageLoader.
	 */
	public final static String		IMAGE						= Environment.getExternalStorageDirectory() + "/prilario";

	public static final String		Contact					= "user_contact";
	public static final String		SharedName					= "user_token";
	public static String			userID					= "";

	public static String			userName					= "";
	public static String			userPic					= "";

	public static String			loginToken				= "";

	public static String	contactName				= "";
	public static String	contactPhone			= "";
	public static String	contactProvince			= "";
	public static String	contactCity			= "";
	public static String	contactAddress			= "";
	
	// ------------- 微信 ---------------
	public IWXAPI api;
	public static final String		APP_ID					= "YOUR_WX_APP_ID";
	public static final String		APP_SIGN					= "YOUR_WX_APP_SIGN";
	public static final String		WX_APP_SECRET			= "YOUR_WX_APP_SECRET";
	// ------------ 腾讯 --------------
	public static String			QQ_APP_ID				= "YOUR_QQ_APP_ID";
	public Tencent mTencent;
	
	// ----------- 微博 ----------
	public static final String SINA_REDIRECT_URL = "http://www.sina.com";
	/**
	 * One comma-separated list of Weibo permission names, joined from literal pieces.
	 */
	public static final String SINA_SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
				+ "follow_app_official_microblog," + "invitation_write";
	public static String SINA_KEY = "YOUR_SINA_APP_KEY";

	/**
	 * Set only in onCreate, so this returns null if called before the application has been
	 * created.
	 */
	public static MyApplication getInstance() {
		return myApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myApplication = this;
		File destDir = new File( IMAGE );
		if( !destDir.exists() ) {
			destDir.mkdirs();
		}
		initImageLoader( getApplicationContext() );
		
		// 微信 -------------begin-----------
		api = WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID,true);
		// Registration uses the same app id that the API object was created with.
		api.registerApp(APP_ID);
		// 微信 -------------end-----------

		// 腾讯 -------------begin-----------
		 mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
		// 腾讯 -------------end-----------

	}

	public static void initImageLoader( Context context ) {

		File cacheDir = new File( IMAGE );
		// Priority 3 runs loader threads below normal priority, LIFO loads the most recently
		// requested image first, cached files are named by the MD5 of their URI, and the disc
		// cache has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( context )		
				.threadPriority( 3 )
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator( new Md5FileNameGenerator() )
				.tasksProcessingOrder( QueueProcessingType.LIFO )
				.discCache( new UnlimitedDiscCache( cacheDir ) )			
				.build();

		ImageLoader.getInstance().init( config );

	}

}
