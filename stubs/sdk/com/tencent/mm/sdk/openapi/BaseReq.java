// A plain stand-in for the WeChat open SDK (BaseReq), which is not available here: no registry
// serves it.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
