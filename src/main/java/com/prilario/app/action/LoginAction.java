/*
 * Sends login, third-party login, bind and third-party registration requests to the user
 * endpoints. Each is a blocking form POST through HttpUtils, and fastjson parses the JSON reply
 * into a JsonResult. Phone login, third-party login, thirdBind and thirdRegister return a
 * UserToken, while token login and bind return only a string result. Any exception from the HTTP
 * call yields null. Only the Activity is held between calls.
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

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.message.BasicNameValuePair;

public class LoginAction {

	private static final String TAG = "LoginAction";
	
	private Activity mActivity;
	
	public LoginAction(Activity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Returns null if the request throws; otherwise it returns the parsed reply, whose data holds
	 * a UserToken.
	 */
	public JsonResult<UserToken> phoneLogin(String phone, String passwd){
		
		BasicNameValuePair param0 = new BasicNameValuePair("phone", phone);
		BasicNameValuePair param1 = new BasicNameValuePair("passwd", passwd);
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_LOGIN_PHONE, param0, param1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<UserToken>>() {});
	}
	
	/**
	 * Posts a stored userID and loginToken pair to the token-login endpoint; the reply carries
	 * only a string.
	 */
	public JsonResult<String> tokenLogin(String userID, String loginToken){
		
		BasicNameValuePair param0 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair param1 = new BasicNameValuePair("loginToken", loginToken);
		
		Log.d(TAG,"userID = "+ userID);
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_LOGIN_TOKEN, param0, param1);
		} catch (Exception e) {
			// Printing into a StringWriter captures the full stack trace as text, so it can be
			// written to the Android log through Log.d.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.d(TAG,"e = " + sw.toString());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
	
	/**
	 * platform is sent as its decimal text, so a value of 1 goes out as "1"; the reply data holds
	 * a UserToken.
	 */
	public JsonResult<UserToken> thirdLogin(String openID, String accessToken,int platform){
		
		BasicNameValuePair param0 = new BasicNameValuePair("openID", openID);
		BasicNameValuePair param1 = new BasicNameValuePair("accessToken", accessToken);
		BasicNameValuePair param2 = new BasicNameValuePair("platform", String.valueOf(platform));
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_LOGIN_THIRD, param0, param1, param2);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.d(TAG,"e = " + sw.toString());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<UserToken>>() {});
	}
	
	/**
	 * Sends the same three fields as thirdLogin, but to the bind endpoint.
	 */
	public JsonResult<UserToken> thirdBind(String openID, String accessToken,int platform){
		
		BasicNameValuePair param0 = new BasicNameValuePair("openID", openID);
		BasicNameValuePair param1 = new BasicNameValuePair("accessToken", accessToken);
		BasicNameValuePair param2 = new BasicNameValuePair("platform", String.valueOf(platform));
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_LOGIN_BIND, param0, param1, param2);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.d(TAG,"e = " + sw.toString());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<UserToken>>() {});
	}
	
	/**
	 * Takes sex as a String and sends it unchanged, whereas RegisterAction.submit takes an int and
	 * converts it.
	 */
	public JsonResult<UserToken> thirdRegister(String userName, String userPic,String sex,
			String province,String city){
		
		BasicNameValuePair param0 = new BasicNameValuePair("userName", userName);
		BasicNameValuePair param1 = new BasicNameValuePair("userPic", userPic);
		BasicNameValuePair param2 = new BasicNameValuePair("sex", sex);
		BasicNameValuePair param3 = new BasicNameValuePair("province", province);
		BasicNameValuePair param4 = new BasicNameValuePair("city",city);
		
		String result = null;
		
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.USERS_THIRD_REGISTER, param0, param1, param2, param3,
					param4);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Log.d(TAG,"e = " + sw.toString());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<UserToken>>() {});
	}
	
	/**
	 * Posts to the same bind endpoint as thirdBind, adding userID and loginToken to the three
	 * third-party fields; the reply data is a plain string.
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
			// Logs through printStackTrace and the exception message, rather than the full trace
			// text the methods above write to the log.
			e.printStackTrace();
			Log.d(TAG,"error = " + e.getMessage());
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
}
