/*
 * Stores chat messages through ChatMsgDao and reads a page of them back as ChatMsg objects, one
 * per cursor row. The DAO built from the given context is its only state.
 */
package com.prilario.app.db.service;

import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.ChatMsgColumn;
import com.prilario.app.db.dao.ChatMsgDao;
import com.prilario.app.entity.ChatMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat messages.
 */
public class ChatMsgService {

    private ChatMsgDao chatMsgDao;

    public ChatMsgService(Context context) {
        chatMsgDao = new ChatMsgDao(context);
    }

    /**
     * Returns the DAO's row id unchanged.
     */
    public long insert(ChatMsg chatMsg) {
        return chatMsgDao.insert(chatMsg);
    }

    /**
     * Page pageIndex (from 0) of pageSize messages of the conversation, the oldest first.
     */
    public List<ChatMsg> queryChatMsgList(String chatID, int pageIndex, int pageSize) {
        List<ChatMsg> list = new ArrayList<ChatMsg>();
        Cursor cursor = chatMsgDao.query(chatID, pageIndex, pageSize);
        // The finally block closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                ChatMsg chatMsg = new ChatMsg();
                // Columns are looked up on every row by their ChatMsgColumn names; getColumnIndex
                // gives -1 for a name the cursor lacks.
                chatMsg.setChatMsgID(cursor.getString(cursor.getColumnIndex(ChatMsgColumn.CHATMSGID)));
                chatMsg.setChatID(cursor.getString(cursor.getColumnIndex(ChatMsgColumn.CHATID)));
                chatMsg.setMessage(cursor.getString(cursor.getColumnIndex(ChatMsgColumn.MESSAGE)));
                chatMsg.setTime(cursor.getLong(cursor.getColumnIndex(ChatMsgColumn.TIME)));
                chatMsg.setType(cursor.getString(cursor.getColumnIndex(ChatMsgColumn.TYPE)));
                list.add(chatMsg);
            }
        } finally {
            cursor.close();
        }
        // A page past the last message gives an empty list, not null.
        return list;
    }
}
