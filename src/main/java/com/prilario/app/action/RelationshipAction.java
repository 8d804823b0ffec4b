/*
 * Wraps the follow-relationship endpoints: each method packs its arguments into form name/value
 * pairs, posts them via HttpUtils.postByHttpClient with the stored Activity and a Urls constant,
 * and parses the JSON reply into a typed JsonResult with fastjson. If the post throws, the stack
 * trace is printed and null is returned. The only shared state is the constructor's Activity, so
 * the calls need no particular order.
 */
package com.prilario.app.action;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserRelationship;
import com.prilario.app.http.HttpUtils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 用户交友关系的ACTION
 *
 */
public class RelationshipAction {
	
	//用于上下文环境
	private Activity mActivity;
	
	/**
	 * Every request below passes this Activity to HttpUtils as its first argument.
	 */
	public RelationshipAction(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * 获取该用户的关注列表
	 * @param userID
	 * @param start
	 * @param end
	 * @return
	 */
	public JsonResult<List<UserRelationship>> getFollowList(String userID,int start,int end)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("userID", userID);
		// Paging bounds go out as decimal strings, e.g. start 0 and end 19 become "0" and "19"; no
		// range check is made here.
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("start",String.valueOf(start));
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("end",String.valueOf(end));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.RELATIONSHIP_ATTENTIONLIST,
					urlParameter1,
					urlParameter2,
					urlParameter3);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must test for null, which marks a failed post rather than a reply from the
			// server.
			return null;
		}
		// The anonymous TypeReference keeps the generic type at runtime, so list items parse into
		// UserRelationship objects instead of untyped JSON maps; parsing is outside the try, so
		// its errors are not turned into null.
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<UserRelationship>>>(){});
	}
	
	/**
	 * 获取该用户的粉丝列表
	 * @param userID
	 * @param start
	 * @param end
	 * @return
	 */
	public JsonResult<List<UserRelationship>> getFansList(String userID,int start,int end)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("start",String.valueOf(start));
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("end",String.valueOf(end));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.RELATIONSHIP_FANSLIST,
					urlParameter1,
					urlParameter2,
					urlParameter3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<UserRelationship>>>(){});
	}
	
	/**
	 * 关注一个用户的请求
	 * @param toUserID
	 * @param userID
	 * @return
	 */
	public JsonResult<String> follow(String toUserID,String userID)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("toUserID", toUserID);
		// The acting user's ID is sent under the name fromUserID, while the first argument is the
		// user being followed.
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("fromUserID",userID);
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.RELATIONSHIP_FOLLOW,
					urlParameter1,
					urlParameter2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>(){});
	}
	
	/**
	 * 取消关注一用户的请求
	 * @param toUserID
	 * @param userID
	 * @return
	 */
	public JsonResult<String> cancelFollow(String toUserID,String userID)
	{
		String result;
		// Same two fields in the same roles as follow; only the endpoint differs.
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("toUserID", toUserID);
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("fromUserID",userID);
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.RELATIONSHIP_CANCELFOLLOW,
					urlParameter1,
					urlParameter2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>(){});
	}
	
}
