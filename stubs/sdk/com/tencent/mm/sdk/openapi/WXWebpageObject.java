// A plain stand-in for the WeChat open SDK (WXWebpageObject, a shared web page), which is not
// available here: no registry serves it.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	public WXWebpageObject(String webpageUrl) {
		this.webpageUrl = webpageUrl;
	}
}
