// A plain stand-in for the WeChat open SDK (BaseResp), which is not available here: no registry
// serves it.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	public static final int ERR_OK = 0;

	public int errCode;
	public String errStr;
	public String transaction;
}
