/*
 * Wraps the account endpoints: password change, logout, full and short profile lookup, and profile
 * update. Each method builds form pairs, posts them with HttpUtils.postByHttpClient and the stored
 * Activity, returns null when the post throws, and otherwise parses the JSON body with fastjson
 * into a JsonResult. changePasswd and logout read the signed-in user's identity from the static
 * fields MyApplication.userID and MyApplication.loginToken instead of taking it as arguments, so
 * those fields must be filled before either is called; the other methods take user IDs as
 * parameters.
 */
package com.prilario.app.action;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.http.HttpUtils;

import org.apache.http.message.BasicNameValuePair;

/**
 * 用户操作的ACTION
 *
 */
public class UserAction {
	
	//用于上下文环境
	private Activity mActivity;
	
	/**
	 * Tag for the debug log lines written by these requests.
	 */
	private static final String TAG = "UserAction";
	
	/**
	 * The Activity is the only instance state and serves as request context for every post.
	 */
	public UserAction(Activity activity)
	{
		mActivity = activity;
	}
	

	/**
	 * 修改密码的请求
	 * @param oldPwd
	 * @param newPwd
	 * @param newPwdAgin
	 * @return
	 */
	public  JsonResult<String> changePasswd(String oldPwd, String newPwd,String newPwdAgin)
	{
		String result;
        // The user is taken from the static MyApplication.userID as it stands at call time, not
        // from an argument.
        BasicNameValuePair urlParameter = new BasicNameValuePair("userID", MyApplication.userID);
        BasicNameValuePair urlParameter2 = new BasicNameValuePair("oldPwd", oldPwd);
        BasicNameValuePair urlParameter3 = new BasicNameValuePair("newPwd", newPwd);
        // Both new-password values are sent as given; this method does not compare them.
        BasicNameValuePair urlParameter4 = new BasicNameValuePair("newPwdAgin", newPwdAgin);
        Log.d(TAG, "userID = " + MyApplication.userID);
        try {
            result = HttpUtils.postByHttpClient(
            		mActivity,
            		Urls.USERS_CHANGE_PASSWD,
                    urlParameter, 
                    urlParameter2, 
                    urlParameter3,
                    urlParameter4
                    );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return JSON.parseObject(result, new TypeReference<JsonResult<String>>(){});
	}
	
	/**
	 * 注销登亲的请求
	 * @return
	 */
	public  JsonResult<String> logout()
	{
		String result;
        BasicNameValuePair urlParameter = new BasicNameValuePair("userID", MyApplication.userID);
        // The session is identified by the userID and loginToken pair held in MyApplication; this
        // method does not clear either field afterwards.
        BasicNameValuePair urlParameter2 = new BasicNameValuePair("loginToken", MyApplication.loginToken);
        try {
            result = HttpUtils.postByHttpClient(
            		mActivity,
            		Urls.USERS_LOGOUT,
                    urlParameter, 
                    urlParameter2
                    );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return JSON.parseObject(result, new TypeReference<JsonResult<String>>(){});
	}
	
	/**
	 * 获取用户详细信息的请求
	 * @param userID
	 * @param targetUserID
	 * @return
	 */
	public JsonResult<UserDetail> getUserDetail(String userID,String targetUserID)
	{
		String result;
        BasicNameValuePair urlParameter = new BasicNameValuePair("userID", userID);
        BasicNameValuePair urlParameter2 = new BasicNameValuePair("targetUserID", targetUserID);
        Log.d(TAG, "getUserByID");
        try {
            result = HttpUtils.postByHttpClient(
            		mActivity,
            		Urls.USERS_GETINFO,
                    urlParameter, 
                    urlParameter2
                    );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Parsing comes before the log line, so a parse error propagates out of the method without
        // the body being logged; getUserInfoShort below keeps the same order.
        JsonResult<UserDetail> jsonResult = JSON.parseObject(result, new TypeReference<JsonResult<UserDetail>>(){});
        Log.d(TAG, "user.result = " + result);
		return jsonResult;
	}
	
	/**
	 * 获取用户精简信息
	 * @param userID
	 * @param targetUserID
	 * @return
	 */
	public JsonResult<UserDetail> getUserInfoShort(String userID,String targetUserID)
	{
		String result;
        BasicNameValuePair urlParameter = new BasicNameValuePair("userID", userID);
        BasicNameValuePair urlParameter2 = new BasicNameValuePair("targetUserID", targetUserID);
        Log.d(TAG, "getUserByID");
        try {
            // Same parameters and result type as getUserDetail; only the endpoint,
            // Urls.USERS_BASEINFO, differs.
            result = HttpUtils.postByHttpClient(
            		mActivity,
            		Urls.USERS_BASEINFO,
                    urlParameter, 
                    urlParameter2
                    );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        JsonResult<UserDetail> jsonResult = JSON.parseObject(result, 
        		new TypeReference<JsonResult<UserDetail>>(){});
        Log.d(TAG, "user.result = " + result);
		return jsonResult;
	}
	
	/**
	 * 更新用户的请求
	 * @param userID
	 * @param userPic
	 * @param userName
	 * @param sex
	 * @param province
	 * @param city
	 * @param description
	 * @return
	 */
	public JsonResult<String> updateUser(String userID,String userPic,String userName,
			int sex,String province,String city,String description)
	{
		String result;
        BasicNameValuePair urlParameter = new BasicNameValuePair("userID", userID);
        BasicNameValuePair urlParameter2 = new BasicNameValuePair("userPic", userPic);
        BasicNameValuePair urlParameter3 = new BasicNameValuePair("userName", userName);
        // sex is the only numeric field and goes out as its decimal string; every other value,
        // including userPic, is passed through as a string.
        BasicNameValuePair urlParameter4 = new BasicNameValuePair("sex", String.valueOf(sex));
        BasicNameValuePair urlParameter5 = new BasicNameValuePair("province", province);
        BasicNameValuePair urlParameter6 = new BasicNameValuePair("city", city);
        BasicNameValuePair urlParameter7 = new BasicNameValuePair("description", description);
        Log.d(TAG, "Register start");
        try {
            result = HttpUtils.postByHttpClient(
            		mActivity,
            		Urls.USERS_UPDATEUSER,
                    urlParameter, 
                    urlParameter2, 
                    urlParameter3,
                    urlParameter4,
                    urlParameter5,
                    urlParameter6,
                    urlParameter7
                    );
            // Because this log line sits inside the try, the body is logged only when the post
            // succeeds; on failure the catch logs the exception message instead.
            Log.d(TAG, "result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error = " + e.getMessage());
            return null;
        }
        return JSON.parseObject(result, new TypeReference<JsonResult<String>>(){});
	}
}
