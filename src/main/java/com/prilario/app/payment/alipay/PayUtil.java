package com.prilario.app.payment.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

/**
 * Pays an order through Alipay. A paid answer (resultStatus 9000) is broadcast as
 * "PAY_SUCCESSED"; any other answer leaves the order unpaid and says so.
 */
public class PayUtil {

	private Activity activity;
	/**
	 * Bound to the main looper, so the toast and broadcast run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public PayUtil(Activity activity) {
		this.activity = activity;
	}

	public void pay(String subject, String body, String price, String outTradeNo, String tradeStatus) {
		// Each value sits between double quotes, e.g. total_fee="0.01".
		final String orderInfo = "out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject
				+ "\"&body=\"" + body + "\"&total_fee=\"" + price + "\"";
		// PayTask.pay blocks until the payer is done, so it must not run on the main thread
		new Thread() {
			@Override
			public void run() {
				final String result = new PayTask(activity).pay(orderInfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if ("9000".equals(resultStatus(result))) {
							// Receivers of PAY_SUCCESSED handle the paid order; this class does
							// nothing else on success.
							activity.sendBroadcast(new Intent("PAY_SUCCESSED"));
						} else {
							Toast.makeText(activity, "订单未支付", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/** The value of resultStatus={...} in the answer. */
	private static String resultStatus(String result) {
		String key = "resultStatus={";
		// For resultStatus={9000};memo={}, start lands on the 9 and the value read is 9000.
		int start = result.indexOf(key) + key.length();
		return result.substring(start, result.indexOf("}", start));
	}
}
