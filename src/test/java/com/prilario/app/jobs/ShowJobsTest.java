/*
 * Checks the show tab against the server. Users are registered, pictures posted and praises and
 * follows made through the action classes off the main thread. A fresh viewer then logs in, and
 * the test reads the picture grid and the news list of the users that viewer follows. Helpers turn
 * adapter contents into lists of ids or "name type picID" strings, so whole orders can be compared
 * at once. serverPraise asks the server directly, which lets each tap in the list be checked where
 * it lands.
 */
package com.prilario.app.jobs;

import static com.prilario.app.JobSupport.drag;
import static com.prilario.app.JobSupport.logIn;
import static com.prilario.app.JobSupport.newPhone;
import static com.prilario.app.JobSupport.offMain;
import static com.prilario.app.JobSupport.post;
import static com.prilario.app.JobSupport.register;
import static com.prilario.app.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.prilario.app.action.RegisterAction;
import com.prilario.app.action.RelationshipAction;
import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserNews;
import com.prilario.app.entity.UserToken;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.UserDetailActivity;
import com.prilario.app.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The show tab's picture grid: hot and local pictures, more at the end, praise from the list. */
@RunWith(RobolectricTestRunner.class)
public class ShowJobsTest {

	/**
	 * Shared password for every user these tests register.
	 */
	static final String PASSWD = "pw123456";

	static Activity phone() {
		// A bare activity, used only as the context the action classes are built with.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static UserToken user(Activity a, String phone, String name, String province, String city) throws Exception {
		// The assertion prints the server's message when ret is not 0, so a failed registration
		// says why.
		JsonResult<UserToken> r = offMain(() -> new RegisterAction(a).submit("", name, phone, PASSWD, 0, province, city));
		assertEquals(r.getMsg(), 0, r.getRet());
		return r.getData();
	}

	static List<Integer> ids(GridView grid) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Reads the adapter rather than the visible rows, so items scrolled off screen are
			// included.
			ids.add(((ImgInfo) grid.getAdapter().getItem(i)).getPicID());
		}
		return ids;
	}

	static String reason(GridView grid, int position) {
		// Scrolls the position into view and runs the looper so its row is laid out. The row's
		// child index is the position minus the first visible position.
		grid.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.item_img_reason)).getText().toString();
	}

	static int serverPraise(Activity a, int picID) {
		try {
			// Wraps any checked exception in an AssertionError so the call fits inside a waitFor
			// condition.
			return offMain(() -> new ShowAction(a).imgDetail(picID, MyApplication.userID)).getData().getPraiseNum();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theGridShowsHotAndLocalPicturesLoadsMoreAndPraises() throws Exception {
		Activity a = phone();
		UserToken near = user(a, newPhone(), "近邻", "北京", "东城");
		UserToken far = user(a, newPhone(), "远方", "上海", "黄浦");
		List<Integer> local = new ArrayList<Integer>();
		// Adding at index 0 keeps the list newest first. After the loop, local[0] is 近照5 and
		// local[5] is 近照0, the oldest.
		for (int i = 0; i < 6; i++) {
			local.add(0, post(a, near.getUserID(), "近照" + i));
		}
		int hot = post(a, far.getUserID(), "远照");
		ShowAction show = new ShowAction(a);
		// Two praises give the far picture a count of 2, which its row must later show.
		offMain(() -> show.praise(hot, near.getUserID(), 1));
		offMain(() -> show.praise(hot, far.getUserID(), 1));
		String viewer = newPhone();
		register(a, viewer, PASSWD, "看客");

		MainActivity main = logIn(viewer, PASSWD);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_show_viewpager);
		waitFor("the show pages", () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// the first page: up to five hot pictures (other cities, the most praised first), then the viewer's city's five newest
		List<Integer> shown = ids(grid);
		assertTrue(shown.contains(hot));
		// The last five shown are the five newest local pictures. That leaves the oldest one,
		// local[5], for the next page.
		assertEquals(local.subList(0, 5), shown.subList(shown.size() - 5, shown.size()));
		assertEquals("最热图片", reason(grid, shown.indexOf(hot)));
		assertEquals("东城", reason(grid, shown.size() - 1));

		// a scroll to the end loads the next page, which holds the sixth local picture
		int before = shown.size();
		// Back to the top first, so the long drag ends at the bottom and sets off the next load.
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(grid, 100000);
		waitFor("more pictures", () -> grid.getAdapter().getCount() > before);
		assertTrue(ids(grid).subList(before, grid.getAdapter().getCount()).contains(local.get(5)));

		// praise a picture from the list, then take it back: the count and the server follow
		int at = shown.indexOf(hot);
		grid.setSelection(at);
		shadowOf(Looper.getMainLooper()).idle();
		TextView praise = (TextView) grid.getChildAt(at - grid.getFirstVisiblePosition()).findViewById(R.id.item_img_praise);
		assertEquals("2", praise.getText().toString());
		// The count and the selected state change at the tap itself, while the server's count is
		// waited for afterwards.
		praise.performClick();
		assertEquals("3", praise.getText().toString());
		assertTrue(praise.isSelected());
		waitFor("the praise on the server", () -> serverPraise(a, hot) == 3);
		praise.performClick();
		assertEquals("2", praise.getText().toString());
		assertFalse(praise.isSelected());
		waitFor("the praise taken back on the server", () -> serverPraise(a, hot) == 2);
	}

	@Test
	public void newsShowsWhatFollowedUsersDidNewestFirstMoreAtTheEndAndANameOpensTheirPage() throws Exception {
		Activity a = phone();
		UserToken near = user(a, newPhone(), "近邻", "北京", "东城");
		UserToken far = user(a, newPhone(), "远方", "上海", "黄浦");
		String viewer = newPhone();
		UserToken me = register(a, viewer, PASSWD, "看客");
		RelationshipAction relationship = new RelationshipAction(a);
		// Sets up the follow relations so the viewer's news covers both users' actions.
		offMain(() -> relationship.follow(near.getUserID(), me.getUserID()));
		offMain(() -> relationship.follow(far.getUserID(), me.getUserID()));
		// twelve things done, each remembered as "name type picID", the newest first
		List<String> done = new ArrayList<String>();
		ShowAction show = new ShowAction(a);
		int farPic = post(a, far.getUserID(), "远照");
		done.add(0, "远方 0 " + farPic);
		for (int i = 0; i < 9; i++) {
			int pic = post(a, near.getUserID(), "近照" + i);
			done.add(0, "近邻 0 " + pic);
		}
		offMain(() -> show.praise(farPic, near.getUserID(), 1));
		done.add(0, "近邻 1 " + farPic);
		// Keeps the two praises apart in time, so their newest-first order is fixed.
		Thread.sleep(3);
		offMain(() -> show.praise(farPic, far.getUserID(), 1));
		done.add(0, "远方 1 " + farPic);

		MainActivity main = logIn(viewer, PASSWD);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_show_viewpager);
		waitFor("the show pages", () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		main.findViewById(R.id.above_tab_text_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		XListView list = (XListView) main.findViewById(R.id.base_list_listview);
		// The first page of news holds 10 of the 12 entries.
		assertEquals(done.subList(0, 10), news(list));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View first = list.getChildAt(0);
		assertEquals("远方", ((TextView) first.findViewById(R.id.item_news_username)).getText().toString());
		assertEquals("赞了", ((TextView) first.findViewById(R.id.item_news_type)).getText().toString());

		// the end of the list loads the rest
		drag(list, 100000);
		// The next page adds the 2 oldest, bringing the whole list to 12 in the same order as
		// done.
		waitFor("more news", () -> news(list).size() == 12);
		assertEquals(done, news(list));

		// the far user's row opens that user's page
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.item_news_avatar).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), page.getComponent().getClassName());
		// The user's page receives the id and name as the userID and userName string extras.
		assertEquals(far.getUserID(), page.getStringExtra("userID"));
		assertEquals("远方", page.getStringExtra("userName"));
	}

	/**
	 * Skips adapter items that are not UserNews. Each news row becomes "name type picID" using its
	 * first picture, the same form as the done strings in the test.
	 */
	static List<String> news(XListView list) {
		List<String> news = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof UserNews) {
				UserNews n = (UserNews) list.getAdapter().getItem(i);
				news.add(n.getUserName() + " " + n.getType() + " " + n.getPics().get(0).getPicID());
			}
		}
		return news;
	}
}

