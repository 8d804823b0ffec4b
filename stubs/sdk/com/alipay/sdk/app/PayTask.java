// A plain stand-in for the Alipay mobile payment SDK (PayTask), which is not available here:
// no registry serves it and no payment can be made. It answers unpaid (resultStatus 6001, the
// payer left the payment); only a test's own call to answerPaidForTest(true) makes it answer
// paid (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean answerPaid = false;

	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public PayTask(Activity activity) {
	}

	/** Blocks like the SDK's payment; call it off the main thread. */
	public String pay(String orderInfo) {
		// Returns at once, unlike the SDK's pay, which blocks until the payer is done.
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
