/*
 * Registers a phone account and binds a third-party account. Each is a blocking form POST through
 * HttpUtils whose JSON reply fastjson parses into a JsonResult. Both methods return null when the
 * HTTP call throws, after printing the stack trace and logging the exception message.
 */
package com.prilario.app.action;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserToken;
import com.prilario.app.http.HttpUtils;

import org.apache.http.message.BasicNameValuePair;

public class RegisterAction {

	private static final String TAG = "RegisterAction";
	private Activity mActivity;
	
	public RegisterAction(Activity activity){
		this.mActivity = activity;
	}
	
	/**
	 * sex is an int sent as decimal text, and the other six fields go as given. The reply data
	 * holds a UserToken.
	 */
	public JsonResult<UserToken> submit(String userPic, String userName, String phone,
			String passwd, int sex, String province, String city) {
		
		BasicNameValuePair param0 = new BasicNameValuePair("userPic", userPic);
		BasicNameValuePair param1 = new BasicNameValuePair("phone", phone);
		BasicNameValuePair param2 = new BasicNameValuePair("passwd", passwd);
		BasicNameValuePair param3 = new BasicNameValuePair("userName", userName);
		BasicNameValuePair param4 = new BasicNameValuePair("sex", String.valueOf(sex));
		BasicNameValuePair param5 = new BasicNameValuePair("province", province);
		BasicNameValuePair param6 = new BasicNameValuePair("city", city);
		Log.d(TAG,"Register start");
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_REGISTER, param0,param1,param2,param3,param4,param5,param6);
			// Logged only when the call returns without throwing; on an exception the catch below
			// runs instead.
			Log.d(TAG,"Register answered");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"error = " + e.getMessage());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<UserToken>>() {});
	}
	
	/**
	 * Builds the same five-field request as LoginAction.bind and posts it to the same bind
	 * endpoint.
	 */
	public JsonResult<String> bind(String openID, String accessToken,int platform, String userID, String loginToken){
		BasicNameValuePair param0 = new BasicNameValuePair("openID",openID);
		BasicNameValuePair param1 = new BasicNameValuePair("accessToken", accessToken);
		BasicNameValuePair param2 = new BasicNameValuePair("platform", String.valueOf(platform));
		BasicNameValuePair param3 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair param4 = new BasicNameValuePair("loginToken", loginToken);
		
		Log.d(TAG,"Register start");
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_LOGIN_BIND, param0,param1,param2,param3,param4);
			Log.d(TAG,"result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"error = " + e.getMessage());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
}
