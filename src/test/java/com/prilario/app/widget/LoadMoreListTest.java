/*
 * Hosts a news-list fragment with 30 items in a bare FragmentActivity and replaces onLoadMore with
 * a counter. It then drags the XListView to check three things: a load fires only when the last
 * row shows, it fires once while loading, and it fires again after stopLoadMore.
 */
package com.prilario.app.widget;

import static com.prilario.app.JobSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.Picture;
import com.prilario.app.entity.UserNews;
import com.prilario.app.fragment.ShowNewsListFragment;
import com.prilario.app.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The news list's load-more footer. */
@RunWith(RobolectricTestRunner.class)
public class LoadMoreListTest {

	@Test
	public void reachingTheEndOfTheListLoadsMoreOnceUntilTheLoadStops() {
		MyApplication.userID = "1";
		List<UserNews> news = new ArrayList<UserNews>();
		// Thirty rows are enough that a 100-pixel drag stays short of the end, as the first
		// assertion checks.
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
		// A one-element array lets the anonymous subclass change a count that is captured as
		// final.
		final int[] loads = { 0 };
		ShowNewsListFragment fragment = new ShowNewsListFragment(news) {
			@Override
			public void onLoadMore() {
				// Only counting, and never calling stopLoadMore, leaves the list in its loading
				// state after the first load.
				loads[0]++;
			}
		};
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// commit() only schedules the transaction, so it is run here to make getView() non-null,
		// and the main looper is idled to run posted work.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		XListView list = (XListView) fragment.getView().findViewById(R.id.base_list_listview);

		drag(list, 100);
		assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
		assertEquals("a scroll that stops before the end loads nothing", 0, loads[0]);

		// The distance is far larger than the content, so the drag ends at the last row.
		drag(list, 100000);
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		assertEquals(1, loads[0]);
		drag(list, 100000);
		assertEquals("no second load while the first one runs", 1, loads[0]);

		// Ending the load lets the next drag to the end trigger a load again.
		list.stopLoadMore();
		drag(list, 100000);
		assertEquals(2, loads[0]);
	}
}
