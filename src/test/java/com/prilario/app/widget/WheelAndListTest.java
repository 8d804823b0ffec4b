package com.prilario.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.Picture;
import com.prilario.app.entity.UserNews;
import com.prilario.app.fragment.ShowNewsListFragment;
import com.prilario.app.ui.R;
import com.prilario.app.ui.RegisterActivity;
import com.prilario.app.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The place picker's linked wheels on the sign-up screen, and the news list's load-more footer. */
@RunWith(RobolectricTestRunner.class)
public class WheelAndListTest {

	/** A finger put down on the view, moved up by dy pixels slowly enough not to fling, and lifted. */
	private static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = 10, y = 400;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y - dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theProvinceWheelRefillsTheCityWheelAndThePlaceShowsBoth() {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TextView place = (TextView) activity.findViewById(R.id.register_local);
		place.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		WheelView provinces = (WheelView) menu.getContentView().findViewById(R.id.province_wheelview);
		WheelView cities = (WheelView) menu.getContentView().findViewById(R.id.city_wheelview);

		// 海南 has two cities: the city wheel must now end at its second one, not at 北京's last.
		int hainan = 0;
		while (!Constants.city_cn[hainan][0].equals("海南")) {
			hainan++;
		}
		provinces.setCurrentItem(hainan);
		assertEquals("海南 海口", place.getText().toString());
		drag(cities, 100000);
		assertEquals("海南 三亚", place.getText().toString());

		// Turning the province wheel by hand to its last province starts the city wheel at its first city.
		drag(provinces, 100000);
		String[] last = Constants.city_cn[Constants.city_cn.length - 1];
		String[] lastCities = last[1].split(",");
		assertEquals(last[0] + " " + lastCities[0], place.getText().toString());
		drag(cities, 100000);
		assertEquals(last[0] + " " + lastCities[lastCities.length - 1], place.getText().toString());
	}

	@Test
	public void reachingTheEndOfTheListLoadsMoreOnceUntilTheLoadStops() {
		MyApplication.userID = "1";
		List<UserNews> news = new ArrayList<UserNews>();
		for (int i = 0; i < 30; i++) {
			Picture pic = new Picture();
			pic.setPicID(i);
			pic.setCreateTime(System.currentTimeMillis());
			UserNews item = new UserNews();
			item.setUserID(2);
			item.setUserName("user" + i);
			item.setPics(Collections.singletonList(pic));
			news.add(item);
		}
		final int[] loads = { 0 };
		ShowNewsListFragment fragment = new ShowNewsListFragment(news) {
			@Override
			public void onLoadMore() {
				loads[0]++;
			}
		};
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		XListView list = (XListView) fragment.getView().findViewById(R.id.base_list_listview);

		drag(list, 100);
		assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
		assertEquals("a scroll that stops before the end loads nothing", 0, loads[0]);

		drag(list, 100000);
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		assertEquals(1, loads[0]);
		drag(list, 100000);
		assertEquals("no second load while the first one runs", 1, loads[0]);

		list.stopLoadMore();
		drag(list, 100000);
		assertEquals(2, loads[0]);
	}
}
