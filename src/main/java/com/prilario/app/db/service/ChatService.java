/*
 * Keeps one row per conversation in the chat table through ChatDao. insert merges an incoming
 * conversation into a stored row or adds a new one, chatList maps all rows back to ChatEntity
 * objects, and clearNewCount resets the unread counter. The merge looks for the chatID only among
 * the rows that queryChat returns for the entity's userID.
 */
package com.prilario.app.db.service;

import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.ChatColumn;
import com.prilario.app.db.dao.ChatDao;
import com.prilario.app.entity.ChatEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat conversations, one per chatID.
 */
public class ChatService {

    private ChatDao chatDao;

    public ChatService(Context context) {
        chatDao = new ChatDao(context);
    }

    /**
     * Stores the conversation. When its chatID is already stored, the row is updated and the
     * entity's newMsgCount is added to the stored unread count; otherwise a new row is inserted.
     */
    public long insert(ChatEntity chat) {
        // These record whether the chatID appeared among the user's rows and what count it had; if
        // several rows match, the last one read wins.
        boolean known = false;
        int storedCount = 0;
        Cursor cursor = chatDao.queryChat(chat.getUserID());
        try {
            while (cursor.moveToNext()) {
                // equals is called on the entity's chatID, so a null chatID throws here.
                if (chat.getChatID().equals(cursor.getString(cursor.getColumnIndex(ChatColumn.CHATID)))) {
                    known = true;
                    storedCount = cursor.getInt(cursor.getColumnIndex(ChatColumn.NEWMSGCOUNT));
                }
            }
        } finally {
            // The cursor is closed before the update or insert runs, so no read stays open during
            // the write.
            cursor.close();
        }
        if (known) {
            // Example: a stored count of 3 and an incoming newMsgCount of 2 set the entity to 5
            // before the update. The caller's entity is changed too.
            chat.setNewMsgCount(storedCount + chat.getNewMsgCount());
            return chatDao.update(chat);
        }
        return chatDao.insert(chat);
    }

    /**
     * All conversations, the latest first.
     */
    public List<ChatEntity> chatList() {
        List<ChatEntity> list = new ArrayList<ChatEntity>();
        Cursor cursor = chatDao.queryChatList();
        try {
            while (cursor.moveToNext()) {
                ChatEntity chat = new ChatEntity();
                chat.setChatID(cursor.getString(cursor.getColumnIndex(ChatColumn.CHATID)));
                chat.setUserID(cursor.getString(cursor.getColumnIndex(ChatColumn.USERID)));
                chat.setUserName(cursor.getString(cursor.getColumnIndex(ChatColumn.USERNAME)));
                chat.setUserAvatar(cursor.getString(cursor.getColumnIndex(ChatColumn.USERAVATAR)));
                chat.setNewMsgCount(cursor.getInt(cursor.getColumnIndex(ChatColumn.NEWMSGCOUNT)));
                chat.setLastUpdate(cursor.getLong(cursor.getColumnIndex(ChatColumn.LASTUPDATE)));
                chat.setLastMsg(cursor.getString(cursor.getColumnIndex(ChatColumn.LASTMSG)));
                list.add(chat);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Marks every message of the conversation as read.
     */
    public void clearNewCount(String chatID) {
        chatDao.clearNewCount(chatID);
    }
}
