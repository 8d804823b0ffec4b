/*
 * Confirms an order before payment. It shows the price passed in, hands the order to the payment
 * helper when the pay type is 0, and opens the order detail screen either on request or when a
 * "PAY_SUCCESSED" broadcast arrives. The receiver is registered in onCreate and removed in
 * onDestroy, so a success broadcast reaches this screen only while it exists. When one does, the
 * screen moves to the detail screen and closes itself.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilario.app.payment.alipay.PayUtil;
import com.umeng.analytics.MobclickAgent;

public class OrderCheckActivity extends Activity implements View.OnClickListener {

	private ImageButton back_;
	private TextView title_;
	private TextView price_;
	private int orderID;
	private float price;
	private int payType;
	private PayUtil payUtil;
	private Button pay_, detail_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_check_layout);
		// initData must run before initView, because the price label is filled from the price read
		// from the intent.
		initData();
		initView();
		registerComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterComponent();
	}

	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		price_ = (TextView) findViewById(R.id.order_check_price);
		pay_ = (Button) findViewById(R.id.order_check_pay_button);
		detail_ = (Button) findViewById(R.id.order_check_detail_button);
		title_.setText("订单确认");
		// The float is appended as is, so a price of 12 shows as "¥12.0" and 12.5 as "¥12.5".
		price_.setText("¥" + price);
		back_.setOnClickListener(this);
		pay_.setOnClickListener(this);
		detail_.setOnClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		// Missing extras leave orderID at -1, price at 0 and payType at -1.
		orderID = intent.getIntExtra("orderID", -1);
		price = intent.getFloatExtra("price", 0);
		payType = intent.getIntExtra("payType", -1);
		payUtil = new PayUtil(OrderCheckActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.order_check_pay_button:
			// Only pay type 0 starts a payment; any other value, including the -1 default, makes
			// the pay button do nothing. The order id is passed as both the first and the fourth
			// argument.
			if (payType == 0) {
				payUtil.pay(String.valueOf(orderID), "user_token",
						String.valueOf(price), String.valueOf(orderID),
						"TRADE_SUCCESS");
			}
			break;
		case R.id.order_check_detail_button:
			Intent intent = new Intent(OrderCheckActivity.this,
					DetailOrderActivity.class);
			intent.putExtra("orderID", orderID);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void registerComponent() {
		IntentFilter chatMessageFilter = new IntentFilter();
		chatMessageFilter.addAction("PAY_SUCCESSED");
		registerReceiver(payBroadcastReceiver, chatMessageFilter);
	}

	private void unregisterComponent() {
		if (payBroadcastReceiver != null) {
			unregisterReceiver(payBroadcastReceiver);
		}
	}

	private BroadcastReceiver payBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("PAY_SUCCESSED")) {
				Intent intent2 = new Intent(OrderCheckActivity.this,
						DetailOrderActivity.class);
				intent2.putExtra("orderID", orderID);
				startActivity(intent2);
				// The screen finishes after starting the detail screen, so pressing back from the
				// detail screen skips this confirmation.
				finish();
			}
		}
	};
}
