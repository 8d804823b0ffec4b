/*
 * Loads the orders for the user id held in MyApplication from the server in the background and
 * shows them in an OrderListFragment. A progress bar shows while loading and a refresh panel when
 * the load fails. Each MyTask switches the progress bar, fragment container and refresh panel so
 * that exactly one is visible. onCreate starts the first task, and the refresh button starts
 * another.
 */
package com.prilario.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilario.app.action.EcAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.Order;
import com.prilario.app.fragment.OrderListFragment;
import com.prilario.app.util.DateUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class OrderListActivity extends FragmentActivity implements
		View.OnClickListener {
	private EcAction ecAction;

	private ImageButton back_;
	private TextView title_;
	private LinearLayout container_;
	private OrderListFragment orderListFragment;
	private ProgressBar progress_;
	private RelativeLayout refresh_layout_;
	private ImageView refresh_;
	private Button opt_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list_layout);
		initData();
		initView();
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OrderListActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OrderListActivity");
		MobclickAgent.onPause(this);
	}

	private void initData() {
		ecAction = new EcAction(OrderListActivity.this);
	}

	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		container_ = (LinearLayout) findViewById(R.id.order_list_layout_container);
		progress_ = (ProgressBar) findViewById(R.id.load_progress);
		refresh_layout_ = (RelativeLayout) findViewById(R.id.layout_refresh);
		refresh_ = (ImageView) findViewById(R.id.layout_refresh_button);
		opt_ = (Button) findViewById(R.id.title_opt);
		title_.setText("订单列表");
		opt_.setText("售后");
		back_.setOnClickListener(this);
		refresh_.setOnClickListener(this);
	}

	private void loadData() {
		// Runs on the shared thread pool instead of the default serial executor. A refresh started
		// while an earlier load is still running therefore proceeds in parallel, and whichever
		// finishes last decides what is shown.
		new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_button:
			new MyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		default:
			break;
		}
	}

	class MyTask extends AsyncTask<String, String, JsonResult<List<Order>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress_.setVisibility(View.VISIBLE);
			container_.setVisibility(View.GONE);
			refresh_layout_.setVisibility(View.GONE);
		}

		@Override
		protected JsonResult<List<Order>> doInBackground(String... params) {
			JsonResult<List<Order>> result = null;
			try {
				// The range starts at 2000-02-01 and ends today, so every order the user has
				// placed since then is fetched in one request.
				result = ecAction.getOrderList(MyApplication.userID,
						"2000-02-01", DateUtil.dateFormatShort(System
								.currentTimeMillis()));
			} catch (NullPointerException e) {
				// A NullPointerException from the request leaves result null, which onPostExecute
				// shows as a failed load with the refresh panel; other exceptions are not caught
				// here.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JsonResult<List<Order>> result) {
			super.onPostExecute(result);
			// A screen backed out of or being recreated takes no list (the new one loads its own);
			// a stopped one takes it without its state, and shows it when it comes back.
			if (isFinishing() || isChangingConfigurations()) {
				return;
			}
			if (result != null) {
				// A result that arrives with a ret other than Constants.SUCCESS is handled the
				// same way as no result at all.
				if (result.getRet() == Constants.SUCCESS) {
					progress_.setVisibility(View.GONE);
					container_.setVisibility(View.VISIBLE);
					refresh_layout_.setVisibility(View.GONE);
					// Every successful load builds a new fragment from the returned list and
					// replaces whatever the container held, so a refresh discards the previous
					// fragment rather than updating it.
					orderListFragment = new OrderListFragment(result.getData());
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.order_list_layout_container,
									orderListFragment).commitAllowingStateLoss();
				} else {
					progress_.setVisibility(View.GONE);
					container_.setVisibility(View.GONE);
					refresh_layout_.setVisibility(View.VISIBLE);
				}
			} else {
				progress_.setVisibility(View.GONE);
				container_.setVisibility(View.GONE);
				refresh_layout_.setVisibility(View.VISIBLE);
			}
		}
	}
}
