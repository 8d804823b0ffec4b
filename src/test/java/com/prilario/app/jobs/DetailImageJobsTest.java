/*
 * Tests a picture's page by tapping the picture in the show tab's grid and building
 * DetailImageActivity from the intent recorded. Setup goes straight to the server through
 * ShowAction, run off the main thread by offMain, and the same calls read back what the page did.
 * The first test covers the shown picture and author, replying, a plain comment and its deletion,
 * praising and taking it back, the share menu and opening the author's page. The second covers
 * refused comments, no reply to one's own comment, and a picture deleted after the grid loaded.
 * ShowJobsTest supplies the phone, users, password and the grid's picture IDs.
 */
package com.prilario.app.jobs;

import static com.prilario.app.JobSupport.logIn;
import static com.prilario.app.JobSupport.newPhone;
import static com.prilario.app.JobSupport.offMain;
import static com.prilario.app.JobSupport.post;
import static com.prilario.app.JobSupport.register;
import static com.prilario.app.JobSupport.waitFor;
import static com.prilario.app.jobs.ShowJobsTest.PASSWD;
import static com.prilario.app.jobs.ShowJobsTest.ids;
import static com.prilario.app.jobs.ShowJobsTest.phone;
import static com.prilario.app.jobs.ShowJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilario.app.action.ShowAction;
import com.prilario.app.entity.Comment;
import com.prilario.app.entity.UserToken;
import com.prilario.app.ui.DetailImageActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A picture's page: the picture and its author, comments, replies, deleting, praise, share. */
@RunWith(RobolectricTestRunner.class)
public class DetailImageJobsTest {

	/** Opens the picture from the show tab's grid as the user taps it. */
	static DetailImageActivity open(MainActivity main, int picID) {
		// The pager must be visible with pages before the grid inside it holds any pictures.
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_show_viewpager);
		waitFor("the show pages", () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// ids(grid) gives the picture IDs in grid order, so the index is the adapter position.
		int at = ids(grid).indexOf(picID);
		grid.setSelection(at);
		// Idling the main looper lets setSelection scroll and lay out before children are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only visible rows are children, so the child index is the position minus the first
		// visible one: position 14 with row 12 first is child 2.
		grid.getChildAt(at - grid.getFirstVisiblePosition()).findViewById(R.id.item_img_photo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailImageActivity.class.getName(), intent.getComponent().getClassName());
		DetailImageActivity page = Robolectric.buildActivity(DetailImageActivity.class, intent).setup().get();
		// The progress view goes away once loading ends, whether the picture loaded or not.
		waitFor("the picture's page", () -> page.findViewById(R.id.load_progress).getVisibility() == View.GONE);
		return page;
	}

	static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the text of laid-out rows in on-screen order.
	 */
	static List<String> comments(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_comment_content)).getText().toString());
		}
		return shown;
	}

	static List<Comment> onServer(Activity a, int picID) throws Exception {
		// Fetches the first 100 comments from the server off the main thread.
		return offMain(() -> new ShowAction(a).getCommentList(picID, 0, 100)).getData();
	}

	/**
	 * Comments are typed and sent through the same input and send ids the chat screen uses.
	 */
	static void send(Activity page, String content) {
		((EditText) page.findViewById(R.id.whisper_input_edittext)).setText(content);
		page.findViewById(R.id.whisper_input_send).performClick();
	}

	@Test
	public void thePicturesPageShowsItCommentsRepliesDeletesPraisesAndShares() throws Exception {
		Activity a = phone();
		UserToken author = user(a, newPhone(), "邻居", "北京", "东城");
		String viewer = newPhone();
		register(a, viewer, PASSWD, "看客");
		int pic = post(a, author.getUserID(), "新镜框");
		ShowAction show = new ShowAction(a);
		// The author comments on his own picture; the last argument "0" marks it as not a reply.
		offMain(() -> show.sendComment(pic, author.getUserID(), author.getUserID(), "好看吗", "0"));
		// The author's own praise makes the count start at 1 while the viewer's button still shows
		// unpraised.
		offMain(() -> show.praise(pic, author.getUserID(), 1));

		DetailImageActivity page = open(logIn(viewer, PASSWD), pic);
		assertEquals("邻居", text(page, R.id.detail_image_username));
		assertEquals("刚刚", text(page, R.id.detail_image_time));
		assertEquals("新镜框", text(page, R.id.detail_image_desc));
		assertEquals("点赞", text(page, R.id.detail_image_praise));
		ImageView picture = (ImageView) page.findViewById(R.id.detail_image_pic);
		// The picture loads asynchronously; a BitmapDrawable means the image arrived.
		waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
		ListView list = (ListView) page.findViewById(R.id.detail_image_commentlist);
		waitFor("the comment", () -> list.getChildCount() == 1);
		assertEquals("[好看吗]", comments(list).toString());

		// reply to the commenter: tapping the comment sets the reply, sending adds it under the others
		list.getChildAt(0).performClick();
		// Tapping another user's comment puts the reply target in the input's hint.
		assertEquals("回复 邻居", ((EditText) page.findViewById(R.id.whisper_input_edittext)).getHint().toString());
		send(page, "谢谢");
		waitFor("the reply", () -> list.getChildCount() == 2);
		// The reply's row puts the target before the text.
		assertEquals("回复 邻居:谢谢", comments(list).get(1));
		// The server stores the reply second, flagged as a reply and naming the user replied to.
		Comment reply = onServer(a, pic).get(1);
		assertEquals(1, reply.getIsReply());
		assertEquals("邻居", reply.getToUserName());

		// a plain comment, then deleted from its long-press menu
		send(page, "第三条");
		waitFor("the comment", () -> list.getChildCount() == 3);
		assertEquals("第三条", comments(list).get(2));
		assertEquals(0, onServer(a, pic).get(2).getIsReply());
		// Item 0 of the long-press menu deletes the comment, both in the list and on the server.
		list.getChildAt(2).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		waitFor("the deletion", () -> list.getChildCount() == 2);
		assertEquals(2, onServer(a, pic).size());

		// praise and take it back: the button and the server's count follow
		page.findViewById(R.id.detail_image_praise).performClick();
		waitFor("the praise", () -> text(page, R.id.detail_image_praise).equals("已赞"));
		// Two praises now: the author's and the viewer's.
		assertEquals(2, offMain(() -> show.imgDetail(pic, author.getUserID())).getData().getPraiseNum());
		page.findViewById(R.id.detail_image_praise).performClick();
		waitFor("the praise taken back", () -> text(page, R.id.detail_image_praise).equals("点赞"));
		assertEquals(1, offMain(() -> show.imgDetail(pic, author.getUserID())).getData().getPraiseNum());

		// share: the menu reaches WeChat's and QQ's stand-ins, neither app being installed
		page.findViewById(R.id.detail_image_share).performClick();
		// The share menu is a PopupWindow, found through the application's shadow.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		((ViewGroup) share.getContentView()).getChildAt(0).performClick();
		// Tapping the first item closes the menu; with its app missing, a toast says so.
		assertFalse(share.isShowing());
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.detail_image_share).performClick();
		((ViewGroup) share.getContentView()).getChildAt(2).performClick();
		// The third item's attempt fails and a failure toast is shown.
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

		// the author's avatar opens the author's page
		page.findViewById(R.id.detail_image_avatar).performClick();
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The author's ID travels as a String extra, beside the user name.
		assertEquals(author.getUserID(), opened.getStringExtra("userID"));
		assertEquals("邻居", opened.getStringExtra("userName"));
	}

	@Test
	public void theScreenRefusesAnEmptyCommentShowsTheServersRefusalsAndRepliesOnlyToOthers() throws Exception {
		Activity a = phone();
		UserToken other = user(a, newPhone(), "邻居", "北京", "东城");
		String viewer = newPhone();
		UserToken me = register(a, viewer, PASSWD, "作者");
		// This picture belongs to the other user and is deleted later, after the grid has listed
		// it.
		int gone = post(a, other.getUserID(), "将删");
		int pic = post(a, me.getUserID(), "留着");
		ShowAction show = new ShowAction(a);
		// The viewer comments on his own picture.
		offMain(() -> show.sendComment(pic, me.getUserID(), me.getUserID(), "自己的", "0"));

		MainActivity main = logIn(viewer, PASSWD);
		DetailImageActivity page = open(main, pic);
		ListView list = (ListView) page.findViewById(R.id.detail_image_commentlist);
		waitFor("the comment", () -> list.getChildCount() == 1);
		EditText input = (EditText) page.findViewById(R.id.whisper_input_edittext);

		// tapping one's own comment sets no reply
		list.getChildAt(0).performClick();
		// The hint stays at its default, so no reply is set.
		assertEquals("添加评论", input.getHint().toString());

		// an empty comment is not sent; a blank one is, and the server's refusal is shown
		int toasts = ShadowToast.shownToastCount();
		// An empty comment stops in the screen: after a pause and an idle, no toast was shown and
		// the server still has one comment.
		send(page, "");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, onServer(a, pic).size());
		// Spaces pass the screen's check; the server refuses them and the refusal is shown as a
		// toast.
		send(page, "   ");
		waitFor("the refusal", () -> "评论不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// The refused comment is not added to the list.
		assertEquals(1, list.getChildCount());
		assertEquals(1, onServer(a, pic).size());

		// a picture deleted after the list was loaded: the server's message is shown, and the
		// retry in place of an empty page whose buttons would need the picture
		offMain(() -> show.deleteImg(gone));
		// The grid still lists the deleted picture, so it can be opened.
		DetailImageActivity missing = open(main, gone);
		waitFor("the message", () -> "图片不存在".equals(ShadowToast.getTextOfLatestToast()));
		// No author is shown, the page's content is hidden and the retry layout is shown in its
		// place.
		assertEquals("", text(missing, R.id.detail_image_username));
		assertEquals(View.GONE, missing.findViewById(R.id.detail_image_main_container).getVisibility());
		assertEquals(View.VISIBLE, missing.findViewById(R.id.layout_refresh).getVisibility());
	}
}
