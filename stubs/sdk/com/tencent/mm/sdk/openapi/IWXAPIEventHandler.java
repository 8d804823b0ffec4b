// A plain stand-in for the WeChat open SDK (IWXAPIEventHandler), which is not available here:
// no registry serves it.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
