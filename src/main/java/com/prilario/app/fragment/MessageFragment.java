/*
 * Shows a three-page ViewPager of message lists supplied by MsgPageAdapter, with three tab buttons
 * above it that each have an underline bar. onCreateView builds the adapter first, then finds the
 * views and gives the adapter to the pager; loadData does nothing. Tab clicks only move the pager
 * to page 0, 1 or 2. The pager's page-selected callback stores the position and restyles the tabs
 * through changeTab, so swipes and clicks update the tabs through one path. onResume and onPause
 * report a page start and end to the analytics agent under the same page name that
 * PrilarioFragment uses.
 */
package com.prilario.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.prilario.app.adapter.MsgPageAdapter;
import com.prilario.app.ui.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息list界面
 * */
public class MessageFragment extends Fragment implements View.OnClickListener {
	private ViewPager viewPager_;
	private MsgPageAdapter msgPageAdapter;
	private ProgressBar progressBar_;
	/**
	 * Index of the selected page, from 0 to 2. It is written only by the page-selected callback
	 * and read only by changeTab.
	 */
	private int viewpagerItem = 0;

	/**
	 * 上面tab显示
	 * */
	private Button msg_text_left_, msg_text_middle_, msg_text_right_;
	private View msg_bar_left_, msg_bar_middle_, msg_bar_right_;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container,
				false);
		// initData has to come before initView, because initView hands msgPageAdapter to the
		// pager; in the other order the pager would get a null adapter.
		initData();
		initView(view);
		loadData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page that onResume started, so each start is paired with an end.
		MobclickAgent.onPageEnd("MainScreen");
	}

	private void initData() {
		// 初始化fragmentPageAdapter并且添加fragment
		msgPageAdapter = new MsgPageAdapter(getActivity());
		msgPageAdapter.addMsgFragment();
	}

	private void initView(View view) {
		viewPager_ = (ViewPager) view.findViewById(R.id.main_msg_viewpager);
		viewPager_.setAdapter(msgPageAdapter);

		progressBar_ = (ProgressBar) view.findViewById(R.id.load_progress);
		// Hidden at start; nothing else in this class shows it.
		progressBar_.setVisibility(View.GONE);

		/**
		 * 上面tab
		 * */
		msg_text_left_ = (Button) view.findViewById(R.id.msg_tab_text_left);
		msg_text_middle_ = (Button) view.findViewById(R.id.msg_tab_text_middle);
		msg_text_right_ = (Button) view.findViewById(R.id.msg_tab_text_right);
		msg_bar_left_ = view.findViewById(R.id.msg_tab_bar_left);
		msg_bar_middle_ = view.findViewById(R.id.msg_tab_bar_middle);
		msg_bar_right_ = view.findViewById(R.id.msg_tab_bar_right);

		msg_text_left_.setText("私聊");
		msg_text_middle_.setText("通知");
		msg_text_right_.setText("赞");
		// Starting look: the left tab is active. Here the other bars are INVISIBLE, which keeps
		// their space, while changeTab later uses GONE; the middle and right text keep their
		// layout colour until the first page change.
		msg_text_left_.setTextColor(Color.BLACK);
		msg_bar_left_.setVisibility(View.VISIBLE);
		msg_bar_middle_.setVisibility(View.INVISIBLE);
		msg_bar_right_.setVisibility(View.INVISIBLE);

		msg_text_left_.setOnClickListener(this);
		msg_text_right_.setOnClickListener(this);
		msg_text_middle_.setOnClickListener(this);
		// Fires for both swipes and setCurrentItem calls from onClick, so tab styling never has to
		// be done in onClick.
		viewPager_.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				viewpagerItem = position;
				changeTab();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void loadData() {
	}

	/**
	 * Forwards to the adapter. The null check makes a call before onCreateView has built the
	 * adapter a no-op.
	 */
	public void updateAllFragment() {
		if (msgPageAdapter != null)
			msgPageAdapter.updateAllFragment();
	}

	@Override
	public void onClick(View v) {
		// Button id to page: left is 0, middle is 1, right is 2. For example, a tap on the right
		// button selects page 2, and the callback then makes the right bar visible.
		switch (v.getId()) {
		case R.id.msg_tab_text_left:
			viewPager_.setCurrentItem(0);
			break;
		case R.id.msg_tab_text_right:
			viewPager_.setCurrentItem(2);
			break;
		case R.id.msg_tab_text_middle:
			viewPager_.setCurrentItem(1);
			break;
		}
	}

	/**
	 * Shows only the bar of the selected page and colours that page's text black and the others
	 * light gray; a value outside 0 to 2 leaves the tabs as they are.
	 */
	private void changeTab() {
		switch (viewpagerItem) {
		case 0:
			msg_bar_left_.setVisibility(View.VISIBLE);
			msg_bar_middle_.setVisibility(View.GONE);
			msg_bar_right_.setVisibility(View.GONE);
			msg_text_left_.setTextColor(Color.BLACK);
			msg_text_middle_.setTextColor(getResources().getColor(
					R.color.light_gray));
			msg_text_right_.setTextColor(getResources().getColor(
					R.color.light_gray));
			break;
		case 1:
			msg_bar_left_.setVisibility(View.GONE);
			msg_bar_middle_.setVisibility(View.VISIBLE);
			msg_bar_right_.setVisibility(View.GONE);
			msg_text_left_.setTextColor(getResources().getColor(
					R.color.light_gray));
			msg_text_middle_.setTextColor(Color.BLACK);
			msg_text_right_.setTextColor(getResources().getColor(
					R.color.light_gray));
			break;
		case 2:
			msg_bar_left_.setVisibility(View.GONE);
			msg_bar_middle_.setVisibility(View.GONE);
			msg_bar_right_.setVisibility(View.VISIBLE);
			msg_text_left_.setTextColor(getResources().getColor(
					R.color.light_gray));
			msg_text_middle_.setTextColor(getResources().getColor(
					R.color.light_gray));
			msg_text_right_.setTextColor(Color.BLACK);
			break;
		}
	}
}
