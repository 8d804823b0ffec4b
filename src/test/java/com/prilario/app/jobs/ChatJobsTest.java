/*
 * Drives the chat feature end to end under Robolectric against a live chat server. A user is
 * logged in through JobSupport, MainService is built from the start intent MainActivity recorded,
 * and the test waits for its XMPP login. A second user is played by a plain Smack XMPPConnection
 * whose listeners record what arrives and keep the chat for replies. Tests then send whispers both
 * ways and check the stored history (ChatMsgService), unread counts (ChatService), the open
 * ChatActivity's list and the message tab's rows. MainService.connection is static and outlives a
 * test, so hangUp closes it and the second phone after each one.
 */
package com.prilario.app.jobs;

import static com.prilario.app.JobSupport.logInNewUser;
import static com.prilario.app.JobSupport.newPhone;
import static com.prilario.app.JobSupport.post;
import static com.prilario.app.JobSupport.register;
import static com.prilario.app.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilario.app.JobSupport;
import com.prilario.app.action.PublishAction;
import com.prilario.app.db.service.ChatMsgService;
import com.prilario.app.db.service.ChatService;
import com.prilario.app.entity.ChatEntity;
import com.prilario.app.entity.ChatMsg;
import com.prilario.app.entity.UserToken;
import com.prilario.app.service.MainService;
import com.prilario.app.ui.ChatActivity;
import com.prilario.app.ui.DetailImageActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Chat and its notifications, with the chat server (prosody) the stubs start. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * The second user's connection, set by otherPhone(...) and closed in hangUp; it stays null in
	 * tests that never make one.
	 */
	private XMPPConnection otherPhone;

	/**
	 * Both closes are null-checked because a test may fail before any login, or never create the
	 * second phone.
	 */
	@After
	public void hangUp() {
		if (MainService.connection != null) {
			MainService.connection.disconnect();
		}
		if (otherPhone != null) {
			otherPhone.disconnect();
		}
	}

	/** Starts MainService from the intent MainActivity's start recorded, as a device would, and waits for its chat login. */
	static MainService startMainService(MainActivity main) {
		// Robolectric only records startService calls; this pops that intent, and the test must
		// build and run the service itself.
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());
		// startCommand(0, 1) calls onStartCommand with flags 0 and start ID 1, which is where the
		// service begins its login.
		MainService service = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).get();
		// The login completes on another thread; all three conditions must hold before callers may
		// use MainService.chatManager.
		waitFor("the chat login", () -> MainService.connection != null && MainService.connection.isAuthenticated() && MainService.chatManager != null);
		return service;
	}

	/** The other user's phone: a chat connection with the app's settings, logged in as that user, whose own MainService listens on it. */
	private XMPPConnection otherPhone(UserToken user, List<Message> got, Chat[] chat) throws Exception {
		// Uses MainService's own host, port and domain so both phones reach the same server.
		ConnectionConfiguration config = new ConnectionConfiguration(MainService.ChatIP, MainService.ChatPort, MainService.ChatDomain);
		otherPhone = new XMPPConnection(config);
		otherPhone.connect();
		otherPhone.login(user.getUserID(), user.getLoginToken(), MainService.ChatDomain);
		// A second MainService, created but never started, lends its chatManagerListener so chats
		// arriving on this connection also pass through the app's own handling.
		MainService itsService = Robolectric.buildService(MainService.class).create().get();
		otherPhone.getChatManager().addChatListener(itsService.chatManagerListener);
		// This listener keeps the chat in chat[0] so the test can reply on it, and adds every
		// message to got; the caller passes a thread-safe list because Smack calls back on its own
		// thread while the test reads.
		otherPhone.getChatManager().addChatListener((c, local) -> {
			chat[0] = c;
			c.addMessageListener((c2, m) -> got.add(m));
		});
		return otherPhone;
	}

	/** A message as ChatActivity writes it. */
	private static Message whisper(String text, String nick) {
		// The avatar is left as an empty string.
		return whisper(text, nick, "");
	}

	private static Message whisper(String text, String nick, String avatar) {
		Message msg = new Message();
		// The body is fastjson text of the shape
		// {"type":0,"data":{"msg":text,"nick":nick,"avatar":avatar}}, so whisper("hi", "A") gives
		// type 0 with an empty avatar.
		msg.setBody(new JSONObject().fluentPut("type", 0).fluentPut("data", new JSONObject().fluentPut("msg", text).fluentPut("nick", nick).fluentPut("avatar", avatar)).toString());
		// Attaches a delivery-receipt request in the urn:xmpp:receipts namespace.
		msg.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
		return msg;
	}

	/**
	 * Linear search of the stored conversations; null means none exists yet for that ID, which
	 * waitFor callers treat as not arrived.
	 */
	private static ChatEntity conversation(ChatService chats, String chatID) {
		for (ChatEntity chat : chats.chatList()) {
			if (chat.getChatID().equals(chatID)) {
				return chat;
			}
		}
		return null;
	}

	private static boolean logged(String text) {
		// Looks through Robolectric's captured log under tag MainService for any message
		// containing text.
		return ShadowLog.getLogsForTag("MainService").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void afterLoginMainServiceLogsIntoTheChatAsTheSavedUser() {
		// The user ID is read back from the "user_token" preferences; the "?" default would fail
		// the JID check below.
		ActivityController<MainActivity> screen = logInNewUser("小聊");
		String userID = screen.get().getSharedPreferences("user_token", 0).getString("userID", "?");
		MainService service = startMainService(screen.get());
		// A full JID is userID@domain/resource, so only the prefix is checked and the resource may
		// be anything.
		assertTrue(MainService.connection.getUser(), MainService.connection.getUser().startsWith(userID + "@" + MainService.ChatDomain + "/"));

		// a second start (the main screen made again) closes the first connection before it makes its own
		XMPPConnection first = MainService.connection;
		// Start ID 2 plays the service being started a second time.
		service.onStartCommand(new Intent(screen.get(), MainService.class), 0, 2);
		assertFalse(first.isConnected());
		// Identity comparison: the new login must be on a different connection object.
		waitFor("the new chat login", () -> MainService.connection != first && MainService.connection.isAuthenticated());
	}

	@Test
	public void aWhisperFromAPictureReachesItsAuthorAndTheReplyShowsInTheChat() throws Exception {
		ActivityController<MainActivity> screen = logInNewUser("小问");
		MainActivity main = screen.get();
		startMainService(main);
		String me = main.getSharedPreferences("user_token", 0).getString("userID", "?");
		UserToken author = register(main, newPhone(), "secret2", "小答");
		// post returns the ID of a picture owned by the author.
		int picID = post(main, author.getUserID(), "看这副");
		List<Message> got = new CopyOnWriteArrayList<Message>();
		Chat[] authorChat = new Chat[1];
		otherPhone(author, got, authorChat);

		// The message tab is opened first so its list exists later; pausing and stopping then
		// plays leaving the main screen for the picture.
		main.findViewById(R.id.main_tab_message).performClick();
		waitFor("the conversation list", () -> main.findViewById(R.id.fragment_message_whisper_listview) != null);
		screen.pause().stop();
		DetailImageActivity detail = Robolectric.buildActivity(DetailImageActivity.class, new Intent(main, DetailImageActivity.class).putExtra("picID", picID)).setup().get();
		// The author's nickname appearing means the picture's details arrived, which the whisper
		// button needs.
		waitFor("the picture", () -> "小答".equals(((TextView) detail.findViewById(R.id.detail_image_username)).getText().toString()));
		detail.findViewById(R.id.detail_image_whisper).performClick();
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, open).setup();
		ChatActivity chat = chatScreen.get();
		assertEquals("与小答的聊天", ((TextView) chat.findViewById(R.id.title_text)).getText().toString());

		((EditText) chat.findViewById(R.id.whisper_input_edittext)).setText("这副眼镜哪里买的？");
		chat.findViewById(R.id.whisper_input_send).performClick();
		waitFor("the author's phone to get it", () -> !got.isEmpty());
		// The packet ID that arrived is the ID MainService's receipt log line must name.
		String sentID = got.get(0).getPacketID();
		assertTrue(got.get(0).getBody().contains("这副眼镜哪里买的？"));
		// Matches MainService's fixed log text built around the sent packet ID.
		waitFor("the receipt", () -> logged("ID\u4e3a " + sentID + " \u7684\u6d88\u606f\u670d\u52a1\u5668\u7aef\u5df2\u63a5\u6536"));
		ChatMsgService history = new ChatMsgService(main);
		// The author's side records the message under the sender's ID, so this history is read by
		// me.
		waitFor("the author's history", () -> history.queryChatMsgList(me, 0, 100).size() == 1);
		assertEquals("这副眼镜哪里买的？", history.queryChatMsgList(me, 0, 100).get(0).getMessage());

		authorChat[0].sendMessage(whisper("眼镜店", "小答"));
		// The adapter is taken once; the open ChatActivity adds to it as messages arrive.
		ListAdapter shown = ((ListView) chat.findViewById(R.id.activity_chat_listview)).getAdapter();
		// Two rows: the question sent and the reply.
		waitFor("the reply in the open chat", () -> shown.getCount() == 2);
		assertEquals("眼镜店", ((ChatMsg) shown.getItem(1)).getMessage());
		ChatService chats = new ChatService(main);
		// A reply shown in the open chat leaves the unread count at 0.
		assertEquals(0, conversation(chats, author.getUserID()).getNewMsgCount());
		// With the chat destroyed, the next reply arrives with no chat open.
		chatScreen.pause().stop().destroy();

		authorChat[0].sendMessage(whisper("在王府井", "小答"));
		// Three messages under the author's ID: the question, the first reply and this one, the
		// first stored as "send" and the last as "receive".
		waitFor("the unread message", () -> history.queryChatMsgList(author.getUserID(), 0, 100).size() == 3);
		// Only the message that arrived after the chat closed counts as unread.
		assertEquals(1, conversation(chats, author.getUserID()).getNewMsgCount());
		List<ChatMsg> mine = history.queryChatMsgList(author.getUserID(), 0, 100);
		assertEquals("send", mine.get(0).getType());
		assertEquals("receive", mine.get(2).getType());

		// Restarting the main screen refreshes the conversation list with the new last message and
		// count.
		screen.restart().resume();
		View row = rowOf(main, "小答");
		assertEquals("在王府井", ((TextView) row.findViewById(R.id.item_fragment_whisper_lastmsg)).getText().toString());
		TextView count = row.findViewById(R.id.item_fragment_whisper_newcounts);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());

		// The row's click opens ChatActivity, which loads all three messages from history.
		screen.pause().stop();
		row.performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		ActivityController<ChatActivity> againScreen = Robolectric.buildActivity(ChatActivity.class, again).setup();
		assertEquals(3, ((ListView) againScreen.get().findViewById(R.id.activity_chat_listview)).getAdapter().getCount());
		againScreen.pause().stop().destroy();
		screen.restart().resume();
		// Viewing the chat clears the unread badge.
		assertEquals(View.GONE, rowOf(main, "小答").findViewById(R.id.item_fragment_whisper_newcounts).getVisibility());
	}

	@Test
	public void withoutASavedLoginMainServiceDoesNotConnect() {
		// A previous test may have left the static connection set; with no saved login the service
		// must leave it null.
		MainService.connection = null;
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		assertEquals(null, MainService.connection);
	}

	@Test
	public void anOpenChatSendsNoEmptyMessageAndShowsOnlyItsOwnUsersMessages() throws Exception {
		MainActivity main = logInNewUser("小甲").get();
		startMainService(main);
		String me = main.getSharedPreferences("user_token", 0).getString("userID", "?");
		UserToken other = register(main, newPhone(), "secret2", "小乙");
		UserToken third = register(main, newPhone(), "secret3", "小丙");
		// The user ID extra is passed as an int, next to the display name.
		Intent open = new Intent(main, ChatActivity.class).putExtra("userID", Integer.parseInt(other.getUserID())).putExtra("userName", "小乙");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		// Send is tapped with the input still empty.
		chat.findViewById(R.id.whisper_input_send).performClick();
		ChatMsgService history = new ChatMsgService(main);
		assertEquals(0, history.queryChatMsgList(other.getUserID(), 0, 100).size());

		otherPhone(third, new CopyOnWriteArrayList<Message>(), new Chat[1]);
		// The third user opens a chat to the bare JID me@domain.
		otherPhone.getChatManager().createChat(me + "@" + MainService.ChatDomain, null).sendMessage(whisper("在吗", "小丙"));
		waitFor("the third user's message", () -> history.queryChatMsgList(third.getUserID(), 0, 100).size() == 1);
		// The third user's message is stored, yet the chat open with the other user lists none of
		// it.
		assertEquals(0, ((ListView) chat.findViewById(R.id.activity_chat_listview)).getAdapter().getCount());
	}

	@Test
	public void anAvatarThatComesAfterTheMainScreenIsLeftDoesNoHarm() throws Exception {
		ActivityController<MainActivity> screen = logInNewUser("小戊");
		MainActivity main = screen.get();
		startMainService(main);
		String me = main.getSharedPreferences("user_token", 0).getString("userID", "?");
		UserToken friend = register(main, newPhone(), "secret5", "小己");
		// A blank 40×40 PNG in a temp file serves as the avatar image.
		File png = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		// The upload runs off the main thread; its full path becomes the avatar value in the
		// message.
		String avatar = JobSupport.offMain(() -> new PublishAction(main).uploadPhoto(new File[] { png }, 1)).getData().getFullPath();
		otherPhone(friend, new CopyOnWriteArrayList<Message>(), new Chat[1]);
		otherPhone.getChatManager().createChat(me + "@" + MainService.ChatDomain, null).sendMessage(whisper("看我的新头像", "小己", avatar));
		ChatService chats = new ChatService(main);
		waitFor("the conversation", () -> conversation(chats, friend.getUserID()) != null);

		// the avatar is slow to come: the user has left the main screen when it arrives
		ImageLoader.getInstance().pause();
		// Pausing ImageLoader holds the row's avatar load; finally resumes it even if a step
		// fails, so later loads are not left stuck.
		try {
			main.findViewById(R.id.main_tab_message).performClick();
			waitFor("the conversation list", () -> main.findViewById(R.id.fragment_message_whisper_listview) != null);
			rowOf(main, "小己");
			// The screen is destroyed while the avatar load is still pending.
			screen.pause().stop().destroy();
		} finally {
			ImageLoader.getInstance().resume();
		}
		// The loader's memory-cache keys begin with the image URI, so a matching key means the
		// avatar has loaded.
		waitFor("the avatar", () -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(avatar)));
		// The pause and idle let callbacks the loader posted for the destroyed screen run; the
		// test passes if none throws.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The conversation list's row of the user with that name, once laid out. */
	private static View rowOf(MainActivity main, String name) {
		// Only rows laid out on screen are children of the ListView, so the row must be visible.
		ListView list = main.findViewById(R.id.fragment_message_whisper_listview);
		View[] row = new View[1];
		// Retries until a laid-out row shows that name; the one-element array carries the match
		// out of the lambda.
		waitFor("the row of " + name, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView shown = list.getChildAt(i).findViewById(R.id.item_fragment_whisper_name);
				if (name.equals(shown.getText().toString())) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}
}
