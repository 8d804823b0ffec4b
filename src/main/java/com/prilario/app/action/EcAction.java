/*
 * Wraps the shop's server endpoints as blocking methods: product list and detail, try-on photos,
 * addresses, orders and cart. Each method builds form parameters, POSTs them through
 * HttpUtils.postByHttpClient with the held Activity, and parses the JSON reply into a typed
 * JsonResult with fastjson. No state beyond the Activity is shared, so the methods can be called
 * in any order. Every method returns null when the HTTP call throws. Only that call sits inside
 * the try, so a reply fastjson cannot parse is not caught here. getCartList alone parses the reply
 * twice to fill in each item's activity list.
 */
package com.prilario.app.action;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.prilario.app.entity.Activitys;
import com.prilario.app.entity.Glasses;
import com.prilario.app.config.Urls;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.Order;
import com.prilario.app.entity.OrderItem;
import com.prilario.app.entity.TryGlasses;
import com.prilario.app.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EcAction {
	/**
	 * Passed unchanged to every HttpUtils call; this class never reads it itself.
	 */
	private Activity mActivity;
	private static final String TAG = "EcAction";
	
	public EcAction(Activity activity){
		this.mActivity = activity;
	}
	
	/**
	 * Numbers are sent as decimal text, so order=2, start=20, pageSize=10 go out as "2", "20" and
	 * "10". The text parameters are passed through as given.
	 */
	public JsonResult<List<Glasses>> getProducesList(int order, String category, String color, String material,
			String crowd, int start, int pageSize){
		JsonResult<List<Glasses>> jsonResult = null;
		BasicNameValuePair param0 = new BasicNameValuePair("order", String.valueOf(order));
		BasicNameValuePair param1 = new BasicNameValuePair("category",category);
		BasicNameValuePair param2 = new BasicNameValuePair("color", color);
		BasicNameValuePair param3 = new BasicNameValuePair("material", material);
		BasicNameValuePair param4 = new BasicNameValuePair("crowd", crowd);
		BasicNameValuePair param5 = new BasicNameValuePair("start", String.valueOf(start));
		BasicNameValuePair param6 = new BasicNameValuePair("pageSize", String.valueOf(pageSize));
		
		String result = null;
		try {
			// If this throws, the method returns null instead of a result, so callers must check
			// for null before reading it.
			result = HttpUtils.postByHttpClient(mActivity,Urls.PRODUCTS_LIST, param0, param1, param2, param3, param4, param5, param6);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG,"result = " + result);
		// The anonymous TypeReference subclass keeps the full generic type
		// JsonResult<List<Glasses>> at runtime, which type erasure would otherwise lose. That lets
		// fastjson build Glasses elements rather than generic maps.
		jsonResult = JSON.parseObject(result, 
				new TypeReference<JsonResult<List<Glasses>>>() {});
		
		Log.d(TAG,"jsonResult.getData = " + jsonResult.getData());
		
		return jsonResult;
	}
	
	/**
	 * The product id is sent as decimal text under the key "productID"; the reply data is a single
	 * Glasses.
	 */
	public JsonResult<Glasses> getProductDetail(int id){
		BasicNameValuePair param0 = new BasicNameValuePair("productID", String.valueOf(id));
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.PRODUCTS_DETAIL, param0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG,"getProductDetail.result = " + result);
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<Glasses>>() {});
	}
	
	/**
	 * Pages the try-on photos of one product, with start and pageSize sent as decimal text like
	 * getProducesList.
	 */
	public JsonResult<List<TryGlasses>> getTryGlassesList(int productID, int start, int pageSize){
		BasicNameValuePair param0 = new BasicNameValuePair("productID", String.valueOf(productID));
		BasicNameValuePair param1 = new BasicNameValuePair("start", String.valueOf(start));
		BasicNameValuePair param2 = new BasicNameValuePair("pageSize", String.valueOf(pageSize));
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.GET_TRY_GLASSES_LIST, param0,param1,param2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG,"getProductDetail.result = " + result);
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<TryGlasses>>>() {});
	}
	
	/**
	 * All seven address fields are sent as given, with no checks; the reply data is a plain
	 * string.
	 */
	public JsonResult<String> addAddress(String userID, String name, String phone,
			String province, String city, String detail, String postcode){
		BasicNameValuePair param0 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair param1 = new BasicNameValuePair("name",name);
		BasicNameValuePair param2 = new BasicNameValuePair("phone", phone);
		BasicNameValuePair param3 = new BasicNameValuePair("province", province);
		BasicNameValuePair param4 = new BasicNameValuePair("city", city);
		BasicNameValuePair param5 = new BasicNameValuePair("detail", detail);
		BasicNameValuePair param6 = new BasicNameValuePair("postcode", postcode);
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.ADD_ADDRESS, param0,param1,param2,
					param3,param4,param5,param6);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d(TAG,"addAddress.result = " + result);
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
	
	/**
	 * products is forwarded as one preformatted string whose layout is set by the caller, and
	 * payType is sent as its decimal text.
	 */
	public JsonResult<Order> submitOrder(String userID, String addressID, String products,
			int payType){
		BasicNameValuePair param0 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair param1 = new BasicNameValuePair("addressID",addressID);
		BasicNameValuePair param2 = new BasicNameValuePair("products", products);
		BasicNameValuePair param3 = new BasicNameValuePair("payType", String.valueOf(payType));
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.SUBMIT_ORDER, param0,param1,param2,param3);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, new TypeReference<JsonResult<Order>>() {});
	}
	
	/**
	 * The trade id goes out as decimal text; the reply data is parsed as a single Order.
	 */
	public JsonResult<Order> getOrderDetail(int tradeID){
		BasicNameValuePair param0 = new BasicNameValuePair("tradeID", String.valueOf(tradeID));
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.GET_ORDER_DETAIL, param0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<Order>>() {});
	}
	
	public JsonResult<String> deleteOrder(int tradeID){
		BasicNameValuePair param0 = new BasicNameValuePair("tradeID", String.valueOf(tradeID));
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.DELETE_ORDER, param0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
	
	/**
	 * start and end are Strings and are sent exactly as given, without conversion or checks.
	 */
	public JsonResult<List<Order>> getOrderList(String userID, String start, String end){
		BasicNameValuePair param0 = new BasicNameValuePair("userID", userID);
		BasicNameValuePair param1 = new BasicNameValuePair("start",start);
		BasicNameValuePair param2 = new BasicNameValuePair("end", end);
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.GET_TRADE_LIST, param0,param1,param2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<List<Order>>>() {});
	}
	
	/**
	 * productNum is the quantity, sent as decimal text alongside the product and user ids.
	 */
	public JsonResult<String> addCartItem(int productID, int productNum, String userID){
		BasicNameValuePair param0 = new BasicNameValuePair("productID", String.valueOf(productID));
		BasicNameValuePair param1 = new BasicNameValuePair("productNum", String.valueOf(productNum));
		BasicNameValuePair param2 = new BasicNameValuePair("userID", userID);
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.ADD_CART_ITEM, param0,param1,param2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
	
	public JsonResult<List<OrderItem>> getCartList(int start, int pageSize, String userID){
		JsonResult<List<OrderItem>> jsonResult = null;
		BasicNameValuePair param0 = new BasicNameValuePair("start", String.valueOf(start));
		BasicNameValuePair param1 = new BasicNameValuePair("pageSize", String.valueOf(pageSize));
		BasicNameValuePair param2 = new BasicNameValuePair("userID", userID);
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.GET_CART_LIST, param0,param1,param2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Log.d(TAG,"cart list = " + result);
		// This first parse gives typed OrderItem objects, whose activity lists are then filled
		// from the second, generic parse below.
		jsonResult = JSON.parseObject(result, 
				new TypeReference<JsonResult<List<OrderItem>>>() {});
	
		// The typed parse drops the nested "activity" arrays, so they are read from a generic parse
		JsonResult<List<Object>> resultObject = JSON.parseObject(result, 
				new TypeReference<JsonResult<List<Object>>>() {});
		
		String itemJson = null;
		// Relies on both parses yielding the same items in the same order, so index i in the
		// generic list and in the typed list refer to the same cart item.
		for(int i = 0; i < resultObject.getData().size(); i++){
			// Each generic element is turned back into JSON text so its "activity" field can be
			// read out as a raw array string.
			itemJson = resultObject.getData().get(i).toString();
			String activitys = JSONObject.parseObject(itemJson).getString("activity");
				
			// A cart item whose "activity" array holds two entries yields a two-element list of
			// Activitys here.
			List<Activitys> activitysList = JSON.parseArray(activitys,Activitys.class);

			// The cast depends on parseArray returning an ArrayList, since the setter takes that
			// type.
			jsonResult.getData().get(i).setActivitys((ArrayList<Activitys>) activitysList);
		}
		return jsonResult;
	}
	
	/**
	 * Sends the product id as decimal text with the user id; the reply data is a plain string.
	 */
	public JsonResult<String> deleteCartProduct(int productID,String userID){
		BasicNameValuePair param0 = new BasicNameValuePair("productID", String.valueOf(productID));
		BasicNameValuePair param1 = new BasicNameValuePair("userID",userID);
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.DELETE_CART_PRODUCT, param0,param1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, new TypeReference<JsonResult<String>>() {});
	}
	
	/**
	 * Sends the trade id as decimal text together with the user id; the reply data is a plain
	 * string.
	 */
	public JsonResult<String> finishTrade(int tradeID,String userID){
		BasicNameValuePair param0 = new BasicNameValuePair("tradeID", String.valueOf(tradeID));
		BasicNameValuePair param1 = new BasicNameValuePair("userID", userID);
		
		String result = null;
		try {
			result = HttpUtils.postByHttpClient(mActivity,Urls.FINISH_TRADE, param0,param1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return JSON.parseObject(result, 
				new TypeReference<JsonResult<String>>() {});
	}
}
