/*
 * Exercises the profile screens under Robolectric against the server: the me tab of MainActivity,
 * UserDetailActivity for another user, RelationshipListActivity for fans and follows, and
 * UserInfoEditor. Other users are registered and act through a LoginActivity built before each
 * test, so their follows, posts and likes reach the server without driving their screens, while
 * the user under test logs in and acts through the UI. Each test waits on visible state, such as a
 * grid turning visible, a button's text or a toast, and then checks the server's copy through the
 * action classes run off the main thread.
 */
package com.prilario.app.jobs;

import static com.prilario.app.JobSupport.drag;
import static com.prilario.app.JobSupport.offMain;
import static com.prilario.app.JobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilario.app.JobSupport;
import com.prilario.app.JobSupport.Media;
import com.prilario.app.action.RelationshipAction;
import com.prilario.app.action.ShowAction;
import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.entity.UserRelationship;
import com.prilario.app.entity.UserToken;
import com.prilario.app.fragment.UserDetailFrgment;
import com.prilario.app.ui.LoginActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.RelationshipListActivity;
import com.prilario.app.ui.UserDetailActivity;
import com.prilario.app.ui.UserInfoEditor;
import com.prilario.app.widget.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The me tab, another user's page, the fans and follows lists and the profile editor, against the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * setUp rebuilds it before each test.
	 */
	private Activity	phone;	// what the other users' own phones run their actions on

	@Before
	public void setUp() {
		phone = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private UserToken user(String phoneNumber, String name) throws Exception {
		// Every account here shares the password pw123, which the later logIn calls rely on.
		return JobSupport.register(phone, phoneNumber, "pw123", name);
	}

	/** A JPEG made here, as a camera or the gallery would hand one over. */
	private File picture(String name, int color) throws Exception {
		// A 120 x 120 bitmap filled with one colour is written as JPEG at quality 90 into the
		// application's cache directory; a repeated name overwrites the earlier file.
		Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The user posts n pictures, as PhotoPublishActivity does. */
	private void post(String userID, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Captions run from 秀0 upward, one per posted picture.
			JobSupport.post(phone, userID, "秀" + i);
		}
	}

	private void follow(String from, String to) throws Exception {
		// The action takes the followed user first and the follower second, so follow(b, a) makes
		// b a fan of a; the reply must carry ret 0.
		assertEquals(0, offMain(() -> new RelationshipAction(phone).follow(to, from)).getRet());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Activity lookups go through the decor view so both overloads share the TextView cast.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The me tab of the logged-in user, once its profile and first pictures are shown. */
	private static View meTab(MainActivity main) {
		main.findViewById(R.id.main_tab_me).performClick();
		// getRootView on the grid yields the tab's whole view tree, which later lookups search.
		waitFor("the me tab", () -> main.findViewById(R.id.user_info_images).getVisibility() == View.VISIBLE);
		return main.findViewById(R.id.user_info_images).getRootView();
	}

	/**
	 * Unlike the user-to-user follow above, this overload pops the next started intent, requires
	 * it to name cls and builds that activity, since Robolectric starts none itself.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static UserDetailActivity page(Intent intent) {
		UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
		// Either the grid or the refresh layout turning visible ends the wait, so one helper
		// serves pages that load and pages that fail.
		waitFor("the user's page", () -> page.findViewById(R.id.user_info_images).getVisibility() == View.VISIBLE
				|| page.findViewById(R.id.layout_refresh).getVisibility() == View.VISIBLE);
		return page;
	}

	/** The row of a fans or follows list that shows this name. */
	private static View row(Activity list, String name) {
		// Only rows laid out as children are searched, so the name must be within the visible part
		// of the list; the scan repeats until the row appears.
		ListView view = (ListView) list.findViewById(R.id.base_list_listview);
		View[] found = new View[1];
		waitFor("the row of " + name, () -> {
			for (int i = 0; i < view.getChildCount(); i++) {
				TextView n = (TextView) view.getChildAt(i).findViewById(R.id.item_user_relationship_name);
				// Rows without the name view, such as the footer, are passed over by the null
				// check.
				if (n != null && n.getText().toString().equals(name)) {
					found[0] = view.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static void tapAndWait(View row, String buttonText) {
		Button button = (Button) row.findViewById(R.id.item_user_relationship_button);
		button.performClick();
		// The button text changes only after the server answers, so the wait ends when it reads
		// buttonText.
		waitFor("the row's button to show " + buttonText, () -> button.getText().toString().equals(buttonText));
	}

	@Test
	public void theMeTabShowsTheProfileLoadsMorePicturesAtTheEndAndDeletesOne() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "me甲");
		UserToken b = user(JobSupport.newPhone(), "fan乙");
		UserToken c = user(JobSupport.newPhone(), "fan丙");
		// a posts 13 pictures; b and c follow a, and a follows b, giving a 2 fans and 1 follow.
		post(a.getUserID(), 13);
		follow(b.getUserID(), a.getUserID());
		follow(c.getUserID(), a.getUserID());
		follow(a.getUserID(), b.getUserID());
		ShowAction show = new ShowAction(phone);
		// The first picture this request returns is the one later expected at the top of the grid;
		// b likes it, which the tab shows as 被赞1次.
		int newest = offMain(() -> show.getUserImgList(a.getUserID(), b.getUserID(), -1, 0, 1)).getData().get(0).getPicID();
		assertEquals(0, offMain(() -> show.praise(newest, b.getUserID(), 1)).getRet());

		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		View me = meTab(main);
		assertEquals("me甲", text(me, R.id.user_bar_username));
		// Sex and place read 男, 北京 东城, as for every newly registered user in these tests.
		assertEquals("男, 北京 东城", text(me, R.id.user_info_about));
		assertEquals("被赞1次", text(me, R.id.user_info_praisenum));
		assertEquals("编辑", text(me, R.id.user_info_button));
		assertEquals("13", text(me, R.id.user_info_tab_photo_num));
		assertEquals("1", text(me, R.id.user_info_tab_attention_num));
		assertEquals("2", text(me, R.id.user_info_tab_funs_num));
		assertEquals(View.VISIBLE, me.findViewById(R.id.user_setting_bar).getVisibility());
		GridView grid = (GridView) me.findViewById(R.id.user_info_images);
		// Twelve of the thirteen pictures come with the first page.
		assertEquals(12, grid.getCount());
		assertEquals(newest, ((ImgInfo) grid.getItemAtPosition(0)).getPicID());

		// the 13th picture comes when the grid is scrolled to its end, then there are no more
		drag(grid, 100000);
		// A drag far past the end loads the next page with the 13th picture; a second drag finds
		// no more and toasts 没有图片了 while the count stays 13.
		waitFor("the next page", () -> grid.getCount() == 13);
		drag(grid, 100000);
		waitFor("the end of the pictures", () -> "没有图片了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, grid.getCount());

		// a long press on the user's own picture deletes it
		drag(grid, -100000);
		// The grid is dragged back to the top first so child 0 is the top picture; the long press
		// on it must be handled.
		assertTrue(grid.getChildAt(0).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		// The delete drops the picture from the grid, the photo count and the server; the server
		// is asked with 20 as the last argument, and the 12 left must not include the deleted one.
		waitFor("the delete", () -> grid.getCount() == 12);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("12", text(me, R.id.user_info_tab_photo_num));
		assertFalse(newest == ((ImgInfo) grid.getItemAtPosition(0)).getPicID());
		List<ImgInfo> left = offMain(() -> show.getUserImgList(a.getUserID(), a.getUserID(), -1, 0, 20)).getData();
		assertEquals(12, left.size());
		for (ImgInfo img : left) {
			assertFalse(img.getPicID() == newest);
		}
	}

	@Test
	public void anotherUsersPageShowsThemAndFollowAndUnfollowChangeTheFlagAndCounts() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "viewer甲");
		UserToken c = user(JobSupport.newPhone(), "other丙");
		UserToken d = user(JobSupport.newPhone(), "other丁");
		post(c.getUserID(), 2);
		// c, who posts twice, follows a, and d follows c, so c has one fan and one follow before a
		// acts.
		follow(c.getUserID(), a.getUserID());
		follow(d.getUserID(), c.getUserID());

		// from the me tab's fans list the user opens the fan's page
		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		meTab(main).findViewById(R.id.user_info_tab_funs).performClick();
		RelationshipListActivity fans = follow(main, RelationshipListActivity.class);
		// Tapping a row's picture starts c's page; the intent is kept so the page can be built
		// again to read fresh counts.
		row(fans, "other丙").findViewById(R.id.item_user_relationship_pic).performClick();
		Intent toC = shadowOf(fans).getNextStartedActivity();
		UserDetailActivity page = page(toC);
		assertEquals("other丙", text(page, R.id.title_text));
		assertEquals("other丙", text(page, R.id.user_bar_username));
		assertEquals("男, 北京 东城", text(page, R.id.user_info_about));
		assertEquals("2", text(page, R.id.user_info_tab_photo_num));
		assertEquals("1", text(page, R.id.user_info_tab_attention_num));
		assertEquals("1", text(page, R.id.user_info_tab_funs_num));
		// The settings bar shown on the user's own tab is gone on another user's page.
		assertEquals(View.GONE, page.findViewById(R.id.user_setting_bar).getVisibility());
		GridView grid = (GridView) page.findViewById(R.id.user_info_images);
		assertEquals(2, grid.getCount());
		// Pictures on another user's page are not long-clickable, so no delete menu can open.
		assertFalse("another user's pictures can't be deleted", grid.getChildAt(0).isLongClickable());

		Button button = (Button) page.findViewById(R.id.user_info_button);
		assertEquals("关注", button.getText().toString());
		// Following turns the button to 取消关注; a rebuilt page then reports c's fans as 2 and, since
		// c already follows a, shows 相互关注.
		button.performClick();
		waitFor("the follow", () -> button.getText().toString().equals("取消关注"));
		UserDetailActivity again = page(toC);
		assertEquals("2", text(again, R.id.user_info_tab_funs_num));
		assertEquals("相互关注", text(again, R.id.user_info_button));

		// Unfollowing from the rebuilt page brings the button back to 关注, c's fans back to 1 and
		// a's follow count on the server to 0.
		again.findViewById(R.id.user_info_button).performClick();
		waitFor("the unfollow", () -> text(again, R.id.user_info_button).equals("关注"));
		assertEquals("1", text(page(toC), R.id.user_info_tab_funs_num));
		assertEquals(0, (int) offMain(() -> new UserAction(phone).getUserDetail(a.getUserID(), a.getUserID())).getData()
				.getAttentionNum());
	}

	@Test
	public void theFansAndFollowsListsFollowAndUnfollowFromARowAndOpenTheUsersPage() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "lists甲");
		UserToken b = user(JobSupport.newPhone(), "mutual乙");
		UserToken c = user(JobSupport.newPhone(), "fan丙");
		// b and c follow a and a follows b, so b is mutual and c is only a fan.
		follow(b.getUserID(), a.getUserID());
		follow(c.getUserID(), a.getUserID());
		follow(a.getUserID(), b.getUserID());

		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		View me = meTab(main);
		me.findViewById(R.id.user_info_tab_attention).performClick();
		RelationshipListActivity follows = follow(main, RelationshipListActivity.class);
		assertEquals("关注", text(follows, R.id.title_text));
		View rowB = row(follows, "mutual乙");
		// b's row reads 相互关注; tapping it unfollows b, and the server then lists no follows for a.
		assertEquals("相互关注", ((Button) rowB.findViewById(R.id.item_user_relationship_button)).getText().toString());
		tapAndWait(rowB, "关注");
		RelationshipAction relations = new RelationshipAction(phone);
		assertEquals(0, offMain(() -> relations.getFollowList(a.getUserID(), 0, 15)).getData().size());

		me.findViewById(R.id.user_info_tab_funs).performClick();
		RelationshipListActivity fans = follow(main, RelationshipListActivity.class);
		assertEquals("粉丝", text(fans, R.id.title_text));
		View rowC = row(fans, "fan丙");
		// The count holds both fans plus the footer, so 3 shows no fan listed twice.
		assertEquals("two fans and the footer, each fan once", 3,
				((ListView) fans.findViewById(R.id.base_list_listview)).getCount());
		// Both fans' buttons read 关注, b's too, because a has just unfollowed b.
		assertEquals("关注", ((Button) rowC.findViewById(R.id.item_user_relationship_button)).getText().toString());
		assertEquals("关注", ((Button) row(fans, "mutual乙").findViewById(R.id.item_user_relationship_button)).getText()
				.toString());
		// Following c back from its row leaves a's follows holding c alone.
		tapAndWait(rowC, "取消关注");
		List<UserRelationship> now = offMain(() -> relations.getFollowList(a.getUserID(), 0, 15)).getData();
		assertEquals(1, now.size());
		assertEquals(c.getUserID(), String.valueOf(now.get(0).getUserID()));

		// b's page, opened from the fans list, also shows 关注 because a no longer follows b.
		row(fans, "mutual乙").findViewById(R.id.item_user_relationship_pic).performClick();
		UserDetailActivity page = follow(fans, UserDetailActivity.class);
		waitFor("mutual乙's page", () -> text(page, R.id.user_bar_username).equals("mutual乙"));
		assertEquals("关注", text(page, R.id.user_info_button));
	}

	@Test
	public void aLongFansListLoadsMoreWhereTheUserIsAndTheListAndAPageOutliveARotation() throws Exception {
		UserToken a = user(JobSupport.newPhone(), "star甲");
		// Sixteen fans are one more than the first page of 15, so the list first holds 15 rows
		// plus the footer.
		for (int i = 0; i < 16; i++) {
			follow(user(JobSupport.newPhone(), "fan" + i).getUserID(), a.getUserID());
		}
		// The list is built straight from an intent carrying the userID and type extras rather
		// than from the me tab.
		ActivityController<RelationshipListActivity> fans = Robolectric.buildActivity(RelationshipListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RelationshipListActivity.class)
						.putExtra("userID", a.getUserID()).putExtra("type", 1)).setup();
		ListView list = (ListView) fans.get().findViewById(R.id.base_list_listview);
		waitFor("the first 15 fans", () -> list.getCount() == 16);
		// Selecting position 15, the footer, scrolls to the end; clicking the last visible child,
		// that footer, loads the 16th fan.
		list.setSelection(15);
		waitFor("the list's end", () -> list.getLastVisiblePosition() == 15);
		int top = list.getFirstVisiblePosition();
		list.getChildAt(list.getChildCount() - 1).performClick();
		waitFor("the 16th fan", () -> list.getCount() == 17);
		// The first visible position must not jump back to the top once the page is appended.
		assertTrue("the list stays where the user scrolled to", top > 0 && list.getFirstVisiblePosition() >= top);

		// recreate takes the configuration-change path; the list loads its first page again, with
		// fan15, the last to follow, on top, and its frame holds a single child.
		fans.recreate();
		ListView again = (ListView) fans.get().findViewById(R.id.base_list_listview);
		waitFor("the fans after the rotation", () -> again.getCount() == 16);
		assertEquals("fan15", ((UserRelationship) again.getAdapter().getItem(0)).getUserName());
		assertEquals(1, ((ViewGroup) fans.get().findViewById(R.id.relationship_list_frame)).getChildCount());

		Intent toA = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
				.putExtra("userID", a.getUserID()).putExtra("userName", "star甲");
		ActivityController<UserDetailActivity> page = Robolectric.buildActivity(UserDetailActivity.class, toA).setup();
		// The page is recreated as well and must still load a's 16 fans with a single child in its
		// frame.
		page.recreate();
		waitFor("the page after the rotation", () -> text(page.get(), R.id.user_info_tab_funs_num).equals("16"));
		assertEquals(1, ((ViewGroup) page.get().findViewById(R.id.user_detail_frame)).getChildCount());
		// the user leaves a page that is still loading
		Robolectric.buildActivity(UserDetailActivity.class, toA).create().start().stop().destroy();
		JobSupport.letTasksEnd();
	}

	@Test
	public void theEditorSavesNameSexPlaceDescriptionAndANewAvatarAndTheMeTabShowsThem() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "before甲");
		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		View me = meTab(main);
		me.findViewById(R.id.user_info_button).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		UserInfoEditor editor = Robolectric.buildActivity(UserInfoEditor.class, edit).setup().get();
		// A fresh account's place opens in the editor as 北京 and 东城.
		assertEquals("before甲", text(editor, R.id.activity_userinfo_edit_username));
		assertEquals("北京", text(editor, R.id.activity_userinfo_edit_province));
		assertEquals("东城", text(editor, R.id.activity_userinfo_edit_city));

		((EditText) editor.findViewById(R.id.activity_userinfo_edit_username)).setText("after甲");
		editor.findViewById(R.id.activity_userinfo_edit_gender_female).performClick();
		((EditText) editor.findViewById(R.id.activity_userinfo_edit_desc)).setText("戴眼镜的人");
		editor.findViewById(R.id.activity_userinfo_edit_local).performClick();
		PopupWindow places = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The province index is found by scanning Constants.city_cn for the row whose first entry
		// is 海南; the loop has no bound, so such a row must exist.
		int hainan = 0;
		while (!Constants.city_cn[hainan][0].equals("海南")) {
			hainan++;
		}
		((WheelView) places.getContentView().findViewById(R.id.province_wheelview)).setCurrentItem(hainan);
		// Dismissing the popup keeps the wheel's choice, which the tab later shows as 海南 海口.
		places.dismiss();

		// the avatar comes from the gallery: the picker answers with a media URI of a picture made here
		editor.findViewById(R.id.activity_userinfo_edit_avatar).performClick();
		PopupWindow source = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// img_pic in the source popup picks from the gallery, starting an ACTION_GET_CONTENT
		// intent.
		source.getContentView().findViewById(R.id.img_pic).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Media.install comes before Media.add, whose URI for the new JPEG is sent back as the
		// picker's result.
		Media.install();
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Media.add(picture("avatar.jpg", Color.RED).getAbsolutePath())));

		editor.findViewById(R.id.title_opt).performClick();
		// Saving finishes the editor; its result is then delivered to MainActivity by hand, after
		// which the me tab shows the new values.
		waitFor("the save", editor::isFinishing);
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("after甲", text(me, R.id.user_bar_username));
		assertEquals("女, 海南 海口", text(me, R.id.user_info_about));
		assertEquals("戴眼镜的人", text(me, R.id.user_info_description));

		UserDetail saved = offMain(() -> new UserAction(phone).getUserDetail(a.getUserID(), a.getUserID())).getData();
		assertEquals("after甲", saved.getUserName());
		// Sex 1 is what the female button saves.
		assertEquals(1, saved.getSex());
		assertEquals("海口", saved.getCity());
		assertEquals("戴眼镜的人", saved.getDescription());
		assertTrue(saved.getUserPic(), saved.getUserPic().contains("/upload/avatar/"));
		// The me fragment in main_content_frame must hold the same avatar path the server stored,
		// and the application's userName must carry the new name.
		UserDetail shown = ((UserDetailFrgment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame))
				.getUserDetail();
		assertEquals(saved.getUserPic(), shown.getUserPic());
		assertEquals("after甲", MyApplication.userName);
	}

	@Test
	public void theEditorRefusesAnEmptyNameAndShowsTheServersRefusalOfABlankOne() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "keep甲");
		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		meTab(main).findViewById(R.id.user_info_button).performClick();
		UserInfoEditor editor = follow(main, UserInfoEditor.class);
		EditText name = (EditText) editor.findViewById(R.id.activity_userinfo_edit_username);

		// An empty name is refused on the phone with 用户名不能为空; spaces pass that check and reach the
		// server, which refuses with 昵称不能为空, leaving the editor open and the old name kept.
		name.setText("");
		editor.findViewById(R.id.title_opt).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

		name.setText("   ");
		editor.findViewById(R.id.title_opt).performClick();
		waitFor("the server's answer", () -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(editor.isFinishing());
		assertEquals("keep甲",
				offMain(() -> new UserAction(phone).getUserDetail(a.getUserID(), a.getUserID())).getData().getUserName());
	}

	@Test
	public void aRefusedSaveLeavesTheGalleryPhotoAsItIsAndAPickWithoutAFileKeepsTheAvatar() throws Exception {
		String phoneA = JobSupport.newPhone();
		UserToken a = user(phoneA, "pic甲");
		MainActivity main = JobSupport.logIn(phoneA, "pw123");
		meTab(main).findViewById(R.id.user_info_button).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		UserInfoEditor editor = Robolectric.buildActivity(UserInfoEditor.class, edit).setup().get();
		// pickFromGallery hands the editor this file through the media store; its bytes are read
		// first so the file can be compared after saving.
		Media.install();
		File mine = picture("mine.jpg", Color.BLUE);
		byte[] before = Files.readAllBytes(mine.toPath());
		JobSupport.pickFromGallery(editor, R.id.activity_userinfo_edit_avatar, mine.getAbsolutePath());
		EditText name = (EditText) editor.findViewById(R.id.activity_userinfo_edit_username);
		name.setText("   ");
		// The first save is refused by the server for a blank name; the second, with a real name,
		// goes through with the same picked photo.
		editor.findViewById(R.id.title_opt).performClick();
		waitFor("the server's refusal", () -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		name.setText("pic乙");
		editor.findViewById(R.id.title_opt).performClick();
		waitFor("the save", editor::isFinishing);
		// the user's own photo is as it was; its copy is the avatar
		assertArrayEquals(before, Files.readAllBytes(mine.toPath()));
		String avatar = offMain(() -> new UserAction(phone).getUserDetail(a.getUserID(), a.getUserID())).getData().getUserPic();
		assertTrue(avatar, avatar.contains("/upload/avatar/"));

		// a picked row without a file: the save keeps the avatar
		UserInfoEditor again = Robolectric.buildActivity(UserInfoEditor.class, edit).setup().get();
		// A null path leaves the picked row without a file; the save then keeps the earlier avatar
		// path unchanged.
		JobSupport.pickFromGallery(again, R.id.activity_userinfo_edit_avatar, null);
		again.findViewById(R.id.title_opt).performClick();
		waitFor("the second save", again::isFinishing);
		assertEquals(avatar, offMain(() -> new UserAction(phone).getUserDetail(a.getUserID(), a.getUserID())).getData().getUserPic());
	}

	@Test
	public void aPageThatFailsToLoadOffersARetryAndAUserWithoutPicturesHasNone() throws Exception {
		String phoneA = JobSupport.newPhone();
		user(phoneA, "look甲");
		UserToken e = user(JobSupport.newPhone(), "empty戊");
		JobSupport.logIn(phoneA, "pw123");

		// A negative userID gives a page whose load fails, showing the refresh layout and 加载失败.
		UserDetailActivity missing = page(new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
				.putExtra("userID", "-5").putExtra("userName", "?"));
		assertEquals(View.VISIBLE, missing.findViewById(R.id.layout_refresh).getVisibility());
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		// Toasts are reset first so the wait below can only be met by a new toast from the retry.
		ShadowToast.reset();
		missing.findViewById(R.id.layout_refresh_button).performClick();
		waitFor("the retry", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));

		UserDetailActivity empty = page(new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
				.putExtra("userID", e.getUserID()).putExtra("userName", "empty戊"));
		// A user with no pictures gets the same 没有图片了 toast as a list that has run out, with a
		// count of 0 and an empty grid.
		waitFor("no pictures", () -> "没有图片了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(empty, R.id.user_info_tab_photo_num));
		assertEquals(0, ((GridView) empty.findViewById(R.id.user_info_images)).getCount());
	}
}
