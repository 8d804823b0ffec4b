/*
 * Uploads photo files, posts a tagged photo entry and records a product try-on. Each is a blocking
 * POST through HttpUtils, and fastjson parses the JSON reply into a JsonResult. Every method
 * returns null when the HTTP call throws.
 */
package com.prilario.app.action;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.http.HttpUtils;

import java.io.File;

import org.apache.http.message.BasicNameValuePair;

public class PublishAction {
	private Activity mActivity;
	private static final String TAG = "LoginAction";
	
	public PublishAction(Activity activity){
		this.mActivity = activity;
	}
	
	/**
	 * The files go through the HttpUtils overload that takes a File array ahead of the form
	 * parameters. type is sent as decimal text, and the reply data is a FileInfo.
	 */
	public JsonResult<FileInfo> uploadPhoto(File[] photo,int type){
		BasicNameValuePair param0 = new BasicNameValuePair("type",String.valueOf(type));
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.IMG_UPLOAD,photo,param0);
		
			Log.d(TAG, "uploadResult = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result,
				new TypeReference<JsonResult<FileInfo>>() {});
	}
	
	/**
	 * All ten values are sent as form text; the reply data is an Integer.
	 */
	public JsonResult<Integer> postImg(String userID, int glassID, int glassLength,int glassHeight,
			float tagAxisX, float tagAxisY, String relativePath, String fileName, 
			String description, int themeID){
		// String.valueOf on a String gives back the same text, or the literal "null" when userID
		// is null.
		BasicNameValuePair param0 = new BasicNameValuePair("userID",String.valueOf(userID));
		BasicNameValuePair param1 = new BasicNameValuePair("glassID",String.valueOf(glassID));
		// glassLength and glassHeight are sent under the keys "tagLength" and "tagHeight".
		BasicNameValuePair param2 = new BasicNameValuePair("tagLength",String.valueOf(glassLength));
		BasicNameValuePair param3 = new BasicNameValuePair("tagHeight",String.valueOf(glassHeight));
		// The int cast drops the fraction toward zero, so 12.9f is sent as "12" and -0.5f as "0".
		BasicNameValuePair param4 = new BasicNameValuePair("tagAxisX",String.valueOf((int)tagAxisX));
		BasicNameValuePair param5 = new BasicNameValuePair("tagAxisY",String.valueOf((int)tagAxisY));
		BasicNameValuePair param6 = new BasicNameValuePair("relativePath",relativePath);
		BasicNameValuePair param7 = new BasicNameValuePair("fileName",fileName);
		BasicNameValuePair param8 = new BasicNameValuePair("description",description);
		BasicNameValuePair param9 = new BasicNameValuePair("themeID",String.valueOf(themeID));
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.SHOW_POST,param0,param1,param2,param3,
					param4,param5,param6,param7,param8,param9);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result,
				new TypeReference<JsonResult<Integer>>() {});
	}
	
	/**
	 * Sends only the product id as decimal text; the reply data is a plain string.
	 */
	public JsonResult<String> tryProduct(int productID){
		BasicNameValuePair param0 = new BasicNameValuePair("productID",String.valueOf(productID));
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.TRY_PRODUCT,param0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result,
				new TypeReference<JsonResult<String>>() {});
	}
}
