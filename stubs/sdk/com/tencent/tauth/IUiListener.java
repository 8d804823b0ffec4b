// A plain stand-in for the QQ open SDK's callback (IUiListener), which is not available here:
// no registry serves the SDK.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
