/*
 * Handles WeChat's callbacks: handleIntent passes the incoming intent to onReq or onResp, and the
 * activity finishes when the intent can't be handled. A successful SendAuth answer's code is
 * exchanged over HTTP, on the AsyncTask thread pool, for a JSON answer. If that answer holds an
 * openid, the openid and access_token are sent as a local broadcast. Every path that completes
 * ends in finish().
 */
package com.prilario.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.prilario.app.application.MyApplication;
import com.prilario.app.http.HttpUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;

/**
 * WeChat calls back here. A sign-in answer's code is exchanged for the access_token and openid,
 * which are broadcast inside the app as "WX_ACTION" for LoginActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MyApplication.getInstance().api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent() returns this newest callback, not the
		// one the activity was created with.
		setIntent(intent);
		if (!MyApplication.getInstance().api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests started from WeChat are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a successful sign-in answer goes on to the exchange. A cancelled or refused answer,
		// or any other response type, closes the screen without broadcasting.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
			new AccessTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((SendAuth.Resp) resp).code);
		} else {
			finish();
		}
	}

	class AccessTokenTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// The code from the sign-in answer is sent along with the app id and app secret; the
			// server's answer is expected to carry the openid and access_token.
			String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + MyApplication.APP_ID
					+ "&secret=" + MyApplication.WX_APP_SECRET + "&code=" + params[0]
					+ "&grant_type=authorization_code";
			return JSONObject.parseObject(HttpUtils.getByUrl(url));
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			// An answer with no openid sends nothing, so the login screen's receiver never hears
			// of this sign-in.
			if (jsonObject != null && jsonObject.getString("openid") != null) {
				Intent intent = new Intent("WX_ACTION");
				intent.putExtra("openid", jsonObject.getString("openid"));
				intent.putExtra("access_token", jsonObject.getString("access_token"));
				LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);
			}
			// The screen closes whether or not a broadcast went out.
			finish();
		}
	}
}
