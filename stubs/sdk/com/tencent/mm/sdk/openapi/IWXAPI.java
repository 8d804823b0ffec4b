// A plain stand-in for the WeChat open SDK (IWXAPI), which is not available here: no registry
// serves it. WeChat isn't installed, so every request is refused.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands a request to WeChat; false when WeChat can't take it. */
	boolean sendReq(BaseReq req);

	/** Passes what WeChat sent back in the intent to the handler; false when it holds nothing from WeChat. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
