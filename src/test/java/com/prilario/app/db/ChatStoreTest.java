/*
 * Checks that queryChatMsgList pages one chat's messages by page index and page size, oldest
 * first, and leaves out other chats.
 */
package com.prilario.app.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.prilario.app.db.service.ChatMsgService;
import com.prilario.app.entity.ChatMsg;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat history store, through the app's DAO. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

	@Test
	public void historyComesOldestFirstOneChatAPage() {
		ChatMsgService messages = new ChatMsgService(RuntimeEnvironment.getApplication());
		// Messages are inserted newest first (i runs from 4 down to 0), so the oldest-first order
		// in the result must come from the query, not from insertion order.
		for (int i = 4; i >= 0; i--) {
			ChatMsg msg = new ChatMsg();
			msg.setChatID("7");
			msg.setChatMsgID("7@" + (1700000000000L + i));
			msg.setTime(1700000000000L + i);
			msg.setMessage("m" + i);
			msg.setType(i % 2 == 0 ? "send" : "receive");
			messages.insert(msg);
		}
		// This message has a time inside chat 7's range, so only the chat id keeps it out of chat
		// 7's pages.
		ChatMsg elsewhere = new ChatMsg();
		elsewhere.setChatID("8");
		elsewhere.setChatMsgID("8@1");
		elsewhere.setTime(1700000000001L);
		elsewhere.setMessage("not mine");
		elsewhere.setType("receive");
		messages.insert(elsewhere);

		List<ChatMsg> first = messages.queryChatMsgList("7", 0, 3);
		assertEquals(3, first.size());
		assertEquals("m0", first.get(0).getMessage());
		assertEquals("m2", first.get(2).getMessage());
		// Page 1 of size 3 holds the remaining two messages, m3 and m4. m3 has an odd i, so its
		// type is receive.
		List<ChatMsg> second = messages.queryChatMsgList("7", 1, 3);
		assertEquals(2, second.size());
		assertEquals("m4", second.get(1).getMessage());
		assertEquals("receive", second.get(0).getType());
	}
}
