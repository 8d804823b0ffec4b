package com.prilario.app.util;

import android.widget.Toast;

import com.prilario.app.application.MyApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;

/**
 * WeChat sign-in. WeChat answers through wxapi.WXEntryActivity, which broadcasts "WX_ACTION"
 * with the openid and access_token that LoginActivity signs in with.
 */
public class LoginUtil {

	public static void wxLogin() {
		IWXAPI api = MyApplication.getInstance().api;
		if (!api.isWXAppInstalled()) {
			Toast.makeText(MyApplication.getInstance(), "未安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wx_login";
		api.sendReq(req);
	}
}
