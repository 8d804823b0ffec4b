package com.prilario.app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.prilario.app.payment.alipay.PayUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An order paid through Alipay is announced as PAY_SUCCESSED; an unpaid one is only told to the payer. */
@RunWith(RobolectricTestRunner.class)
public class PayUtilTest {

	private int paid;

	/** Pays as the order screens do and waits for the payment thread's answer on the main thread. */
	private void pay() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				paid++;
			}
		}, new IntentFilter("PAY_SUCCESSED"));
		new PayUtil(activity).pay("42", "user_token", "99.0", "42", "TRADE_SUCCESS");
		for (int i = 0; i < 500 && paid == 0 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void unpaidAgain() {
		PayTask.answerPaidForTest(false);
	}

	@Test
	public void aPaidOrderIsBroadcastOnce() throws InterruptedException {
		PayTask.answerPaidForTest(true);
		pay();
		assertEquals(1, paid);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void anUnpaidOrderSaysSoAndBroadcastsNothing() throws InterruptedException {
		pay();
		assertTrue(ShadowToast.showedToast("订单未支付"));
		assertEquals(0, paid);
	}
}
