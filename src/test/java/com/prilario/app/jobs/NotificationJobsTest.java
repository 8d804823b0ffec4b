/*
 * Checks that what another user does to the logged-in user reaches them as pushes from the chat
 * server. A fan acts through RelationshipAction and ShowAction; MainService, logged in by
 * ChatJobsTest.startMainService, turns each push into a notification, stored rows in
 * NewFansService and NewCommentService, and counters in the "user_token" preferences. notified
 * reads the text of the current notification. The tests then follow a notification into the
 * messages tab and its pages, and check that repeated follows count up, replies are told apart,
 * chat notifications open as chats and non-JSON messages are dropped. hangUp closes the static
 * connection after each test.
 */
package com.prilario.app.jobs;

import static com.prilario.app.JobSupport.logInNewUser;
import static com.prilario.app.JobSupport.newPhone;
import static com.prilario.app.JobSupport.offMain;
import static com.prilario.app.JobSupport.post;
import static com.prilario.app.JobSupport.register;
import static com.prilario.app.JobSupport.waitFor;
import static com.prilario.app.jobs.ChatJobsTest.startMainService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prilario.app.action.RelationshipAction;
import com.prilario.app.action.ShowAction;
import com.prilario.app.db.service.ChatMsgService;
import com.prilario.app.db.service.NewCommentService;
import com.prilario.app.db.service.NewFansService;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.NewComment;
import com.prilario.app.entity.NewFans;
import com.prilario.app.entity.UserToken;
import com.prilario.app.service.MainService;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.NewCommentListActivity;
import com.prilario.app.ui.NewFansListActivity;
import com.prilario.app.ui.R;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What others do to the user's pictures reaches the user through the chat server's pushes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	@After
	public void hangUp() {
		// The static connection would otherwise stay logged in into the next test.
		if (MainService.connection != null) {
			MainService.connection.disconnect();
		}
	}

	private static String notified(MainActivity main) {
		// Every notification here is read under ID 0, so each one replaces the last; the empty
		// string stands for no notification yet.
		Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return shown == null ? "" : String.valueOf(shadowOf(shown).getContentText());
	}

	private static void ok(JsonResult<?> result) {
		// A ret of 0 is success; on failure the server's message becomes the assertion text.
		assertEquals(result.getMsg(), 0, result.getRet());
	}

	@Test
	public void aFollowACommentAndAPraiseReachTheMessagesTab() throws Exception {
		ActivityController<MainActivity> screen = logInNewUser("小美");
		MainActivity main = screen.get();
		startMainService(main);
		String me = main.getSharedPreferences("user_token", 0).getString("userID", "?");
		int picID = post(main, me, "看这副");
		UserToken fan = register(main, newPhone(), "secret2", "小粉");

		ok(offMain(() -> new RelationshipAction(main).follow(me, fan.getUserID())));
		// Each push kind has its own fixed text after the fan's nickname.
		waitFor("the follow", () -> notified(main).equals("小粉\u5173\u6ce8\u4e86\u4f60"));
		ok(offMain(() -> new ShowAction(main).sendComment(picID, fan.getUserID(), me, "真好看", "0")));
		waitFor("the comment", () -> notified(main).equals("小粉\u8bc4\u8bba\u4e86\u4f60"));
		ok(offMain(() -> new ShowAction(main).praise(picID, fan.getUserID(), 1)));
		waitFor("the praise", () -> notified(main).equals("小粉\u8d5e\u4e86\u4f60"));
		// The pushes were also stored: the new fan's ID and the comment's text and picture.
		NewFans newFan = new NewFansService(main).queryList().get(0);
		assertEquals(Integer.parseInt(fan.getUserID()), newFan.getUserID());
		NewComment newComment = new NewCommentService(main).queryList().get(0);
		assertEquals("真好看", newComment.getCommentContent());
		assertEquals(picID, newComment.getPicID());

		Notification praise = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// The notification's PendingIntent keeps the intent it would start.
		Intent opens = shadowOf(praise.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		// The messages tab is not shown before the notification is opened.
		assertTrue(main.findViewById(R.id.main_msg_viewpager) == null || !main.findViewById(R.id.main_msg_viewpager).isShown());
		// newIntent delivers the notification's intent to the running MainActivity, which switches
		// to the messages tab.
		screen.newIntent(opens);
		waitFor("the messages tab", () -> main.findViewById(R.id.main_msg_viewpager) != null && main.findViewById(R.id.main_msg_viewpager).isShown());

		// The middle tab shows one new fan and one new comment.
		main.findViewById(R.id.msg_tab_text_middle).performClick();
		waitFor("the notification page", () -> main.findViewById(R.id.message_notification_fans_count) != null);
		TextView fans = main.findViewById(R.id.message_notification_fans_count);
		TextView comments = main.findViewById(R.id.message_notification_comments_count);
		assertEquals("1", fans.getText().toString());
		assertEquals(View.VISIBLE, comments.getVisibility());
		assertEquals("1", comments.getText().toString());

		// Opening each list hides its badge and starts the list screen with the stored rows.
		main.findViewById(R.id.message_notification_fans).performClick();
		assertEquals(View.GONE, fans.getVisibility());
		NewFansListActivity fansList = Robolectric.buildActivity(NewFansListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ListView) fansList.findViewById(R.id.activity_newfanslist_listview)).getAdapter().getCount());
		main.findViewById(R.id.message_notification_comments).performClick();
		assertEquals(View.GONE, comments.getVisibility());
		NewCommentListActivity commentList = Robolectric.buildActivity(NewCommentListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView commentRows = commentList.findViewById(R.id.activity_newcommentlist_listview);
		assertEquals("真好看", ((NewComment) commentRows.getAdapter().getItem(0)).getCommentContent());

		main.findViewById(R.id.msg_tab_text_right).performClick();
		// The right tab sums the praises the user's pictures received.
		waitFor("the praise page", () -> main.findViewById(R.id.message_praise_num) != null
				&& "你的照片共被赞1次".equals(((TextView) main.findViewById(R.id.message_praise_num)).getText().toString()));
	}

	@Test
	public void pushesCountUpRepliesAreToldAndUnreadableMessagesAreDropped() throws Exception {
		ActivityController<MainActivity> screen = logInNewUser("小红");
		MainActivity main = screen.get();
		startMainService(main);
		SharedPreferences counts = main.getSharedPreferences("user_token", 0);
		String me = counts.getString("userID", "?");
		int picID = post(main, me, "看这副");
		UserToken fan = register(main, newPhone(), "secret2", "小绿");
		RelationshipAction relations = new RelationshipAction(main);

		ok(offMain(() -> relations.follow(me, fan.getUserID())));
		// MainService keeps the new-fan counter in the "user_token" preferences.
		waitFor("the first fan", () -> counts.getInt(MainService.NEW_FANS, 0) == 1);
		ok(offMain(() -> relations.cancelFollow(me, fan.getUserID())));
		ok(offMain(() -> relations.follow(me, fan.getUserID())));
		// Unfollowing and following again counts a second fan; the counter does not check for the
		// same user.
		waitFor("the fan again", () -> counts.getInt(MainService.NEW_FANS, 0) == 2);
		// The last argument "1" marks a reply, which gets its own notification text and is stored
		// with isReply 1.
		ok(offMain(() -> new ShowAction(main).sendComment(picID, fan.getUserID(), me, "谢谢", "1")));
		waitFor("the reply", () -> notified(main).equals("小绿\u56de\u590d\u4e86\u4f60"));
		assertEquals(1, counts.getInt(MainService.NEW_COMMENTS, 0));
		assertEquals(1, new NewCommentService(main).queryList().get(0).getIsReply());

		// A plain connection logged in as the fan sends chat messages directly.
		XMPPConnection phone = new XMPPConnection(new ConnectionConfiguration(MainService.ChatIP, MainService.ChatPort, MainService.ChatDomain));
		try {
			phone.connect();
			phone.login(fan.getUserID(), fan.getLoginToken(), MainService.ChatDomain);
			Chat chat = phone.getChatManager().createChat(me + "@" + MainService.ChatDomain, null);
			// A non-JSON body is dropped, so history later holds only the JSON message.
			chat.sendMessage("不是JSON");
			// This message has no avatar key.
			chat.sendMessage(new JSONObject().fluentPut("type", 0).fluentPut("data", new JSONObject().fluentPut("msg", "你好").fluentPut("nick", "小绿")).toString());
			ChatMsgService history = new ChatMsgService(main);
			waitFor("the chat message", () -> history.queryChatMsgList(fan.getUserID(), 0, 100).size() == 1);
			assertEquals("你好", history.queryChatMsgList(fan.getUserID(), 0, 100).get(0).getMessage());
			// the chat's notification opens the main screen as a chat, not as the reply before it
			waitFor("the chat notification", () -> notified(main).equals("小绿:你好"));
			Notification chatNote = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			// A chat notification carries startType 1 in its saved intent.
			assertEquals(1, shadowOf(chatNote.contentIntent).getSavedIntent().getIntExtra("startType", 0));
		} finally {
			// Closes the fan's connection even if an assertion fails.
			phone.disconnect();
		}

		// An intent with startType 0 leaves the messages tab hidden.
		screen.newIntent(new Intent(main, MainActivity.class).putExtra("startType", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.main_msg_viewpager) == null || !main.findViewById(R.id.main_msg_viewpager).isShown());
	}
}
