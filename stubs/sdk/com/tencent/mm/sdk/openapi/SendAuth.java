// A plain stand-in for the WeChat open SDK (SendAuth, the sign-in request and its answer),
// which is not available here: no registry serves it.
package com.tencent.mm.sdk.openapi;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/** The code to exchange for an access token. */
		public String code;
		public String state;
	}
}
