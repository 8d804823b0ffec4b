/*
 * Offers static network helpers that pass requests to CustomHttpClient and the Wi-Fi check to
 * NetWorkHelper.
 */
package com.prilario.app.http;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.apache.http.NameValuePair;

public class HttpUtils {
	
	/**
	 * Form post with no file attachments: it passes null for the files to the multipart form of
	 * the call.
	 */
	public static String postByHttpClient(Context context,
			String strUrl, NameValuePair... pairs) throws Exception {
		Log.d("UserLoginUidActivity", "HttpUtils");
		return CustomHttpClient.PostFromWebByHttpClient(context, strUrl, null,
				pairs);
	}

	public static String postByHttpClient(Context context,
			String strUrl, File[] files, NameValuePair... pairs) {
		return CustomHttpClient.PostFromWebByHttpClient(context, strUrl,
				files, pairs);
	}

	public static String getByUrl(String url) {
		return CustomHttpClient.sendGet(url);
	}

	/**
	 * Any exception from the check is logged and reported as Wi-Fi being unavailable, so the
	 * method returns false instead of throwing.
	 */
	public static boolean isWifiDataEnable(Context context) {
		String TAG = "httpUtils.isWifiDataEnable()";
		boolean enable = false;
		try {
			enable = NetWorkHelper.isWifiDataEnable(context);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		return enable;
	}

}
