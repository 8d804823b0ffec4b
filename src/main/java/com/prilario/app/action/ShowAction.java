/*
 * Wraps the image-show endpoints: the feed of hot and location-based images, user news, per-user
 * image lists, image detail and deletion, praise, and comment listing, posting and deletion. Every
 * method follows one pattern: build form pairs from its arguments, post them with
 * HttpUtils.postByHttpClient to a Urls constant, return null if that call throws, otherwise parse
 * the JSON body into a JsonResult of the payload type it needs. getImgs and getNews also write the
 * raw reply to the debug log. No state is shared beyond the Activity, so calls need no particular
 * order.
 */
package com.prilario.app.action;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.entity.Comment;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.ImgInfoList;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserNews;
import com.prilario.app.http.HttpUtils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 工程秀模块的ACTION
 *
 */
public class ShowAction {
	
	//用于上下文环境
	private Activity mActivity;
	
	/**
	 * Log tag used by the debug lines in getImgs and getNews.
	 */
	private static final String TAG = "ShowAction";
	
	/**
	 * The stored Activity is handed to every HttpUtils call as the request context.
	 */
	public ShowAction(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * 获取工程秀主页图片
	 * @param userID
	 * @param hotStart
	 * @param hotEnd
	 * @param locationStart
	 * @param locationEnd
	 * @return
	 */
	public JsonResult<ImgInfoList> getImgs(String userID,int hotStart,int hotEnd,
			int locationStart,int locationEnd)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("userID",userID);
		// Two independent windows travel in one request, one over hot images and one over
		// location-based images, e.g. hotStart 0, hotEnd 9, locationStart 0, locationEnd 9 go out
		// as four separate decimal strings; the reply is parsed into a single ImgInfoList rather
		// than a List.
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("hotStart",String.valueOf(hotStart));
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("hotEnd",String.valueOf(hotEnd));
		BasicNameValuePair urlParameter4 = new BasicNameValuePair("locationStart",String.valueOf(locationStart));
		BasicNameValuePair urlParameter5 = new BasicNameValuePair("locationEnd",String.valueOf(locationEnd));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.SHOW_IMG_LIST,
					urlParameter1,
					urlParameter2,
					urlParameter3,
					urlParameter4,
					urlParameter5);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The whole response body is logged before parsing, so a malformed reply can still be
		// inspected when parseObject fails.
		Log.d(TAG, "getImgs.result = " + result);
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<ImgInfoList>>(){});
	}
	
	/**
	 * 获取动态消息的请求
	 * @param userID
	 * @param start
	 * @param end
	 * @return
	 */
	public JsonResult<List<UserNews>> getNews(String userID,int start,int end)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("userID",userID);
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("start",String.valueOf(start));
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("end",String.valueOf(end));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.SHOW_NEWS_LIST,
					urlParameter1,
					urlParameter2,
					urlParameter3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG, "getNews.result = " + result);
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<UserNews>>>(){});
	}
	
	/**
	 * 点赞或取消点赞的请求
	 * @param picID
	 * @param userID
	 * @param flag
	 * @return
	 */
	public JsonResult<String> praise(int picID,String userID,int flag)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("picID",String.valueOf(picID));
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("userID",userID);
		// One endpoint serves both praise and cancel; the int flag is forwarded as its decimal
		// string and its value is not checked here.
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("flag",String.valueOf(flag));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.SHOW_PRAISE,
					urlParameter1,
					urlParameter2,
					urlParameter3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>(){});
	}
	
	/**
	 * 获取用户个人主页图片列表
	 * @param targetUserID
	 * @param userID
	 * @param glassID
	 * @param start
	 * @param end
	 * @return
	 */
	public JsonResult<List<ImgInfo>> getUserImgList(String targetUserID,String userID,
			int glassID, int start, int end)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("targetUserID",targetUserID);
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("userID",userID);
		// targetUserID selects whose images are listed and userID is the viewer; glassID is sent
		// as a number string alongside the paging bounds.
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("glassID",String.valueOf(glassID));
		BasicNameValuePair urlParameter4 = new BasicNameValuePair("start",String.valueOf(start));
		BasicNameValuePair urlParameter5 = new BasicNameValuePair("end",String.valueOf(end));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.SHOW_USER_IMG_LIST,
					urlParameter1,
					urlParameter2,
					urlParameter3,
					urlParameter4,
					urlParameter5);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// TypeReference keeps the List<ImgInfo> type at runtime so each element parses into an
		// ImgInfo object.
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<ImgInfo>>>(){});
	}
	
	/**
	 * 获取图片详情
	 * @param picID
	 * @param userID
	 * @return
	 */
	public JsonResult<ImgInfo> imgDetail(int picID,String userID)
	{
		String result;
		// picID is an int on this side but, like every form value, travels as text, e.g. 42
		// becomes "42".
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("picID",String.valueOf(picID));
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("userID",userID);
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.IMG_DETAIL,
					urlParameter1,
					urlParameter2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<ImgInfo>>(){});
	}
	
	/**
	 * 删除图片
	 * @param picID
	 * @return
	 */
	public JsonResult<String> deleteImg(int picID)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("picID",String.valueOf(picID));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.DELETE_IMG,
					urlParameter1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>(){});
	}
	
	/**
	 * 获取图片的评论列表
	 * @param picID
	 * @param start
	 * @param end
	 * @return
	 */
	public JsonResult<List<Comment>> getCommentList(int picID,int start,int end)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("picID",String.valueOf(picID));
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("start",String.valueOf(start));
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("end",String.valueOf(end));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.COMMENT_LIST,
					urlParameter1,
					urlParameter2,
					urlParameter3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<Comment>>>(){});
	}
	
	/**
	 * 添加评论的请求
	 * @param picID
	 * @param fromUserID
	 * @param toUserID
	 * @param content
	 * @param isReply
	 * @return
	 */
	public JsonResult<Comment> sendComment(int picID,String fromUserID,String toUserID,
			String content,String isReply)
	{
		String result;
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("picID",String.valueOf(picID));
		BasicNameValuePair urlParameter2 = new BasicNameValuePair("fromUserID",fromUserID);
		BasicNameValuePair urlParameter3 = new BasicNameValuePair("toUserID",toUserID);
		BasicNameValuePair urlParameter4 = new BasicNameValuePair("content",content);
		// toUserID, content and isReply are passed through exactly as the caller gives them;
		// isReply is already a String and is not converted.
		BasicNameValuePair urlParameter5 = new BasicNameValuePair("isReply",isReply);
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.SEND_COMMENT,
					urlParameter1,
					urlParameter2,
					urlParameter3,
					urlParameter4,
					urlParameter5);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Unlike the other write requests, the body is parsed into a Comment payload rather than a
		// String.
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<Comment>>(){});
	}
	
	/**
	 * 删除评论的请求
	 * @param commentID
	 * @return
	 */
	public JsonResult<String> deleteComment(int commentID)
	{
		String result;
		// Only the comment's ID is sent; no user ID accompanies it in this request.
		BasicNameValuePair urlParameter1 = new BasicNameValuePair("commentID",String.valueOf(commentID));
		try {
			result = HttpUtils.postByHttpClient(
					mActivity, 
					Urls.DELETE_COMMENT,
					urlParameter1);
		} catch (Exception e) {
			e.printStackTrace();
			// As in every method here, null means the post threw, not that the server answered.
			return null;
		}
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>(){});
	}
}
