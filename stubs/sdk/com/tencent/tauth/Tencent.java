// A plain stand-in for the QQ open SDK (Tencent), which is not available here: no registry
// serves it, and QQ isn't installed. Sign-in and sharing report an error through the listener's
// onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		// onError is called before login returns, unlike the SDK, which answers after its login
		// screen.
		listener.onError(new UiError(-1, "QQ is not available", null));
		return -1;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not available", null));
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not available", null));
	}
}
