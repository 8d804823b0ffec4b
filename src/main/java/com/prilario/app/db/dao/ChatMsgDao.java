package com.prilario.app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.prilario.app.db.ChatMsgColumn;
import com.prilario.app.db.DBHelper;
import com.prilario.app.entity.ChatMsg;
import com.prilario.app.util.ReflectionsUtil;

import java.lang.reflect.Field;

/**
 * Stores and reads single messages in the chatMsg table. insert copies each non-null field of the
 * ChatMsg into ContentValues under the field's name, converting time with String.valueOf, so field
 * names must match ChatMsgColumn names. query returns one page of a conversation's messages in
 * time order.
 */
public class ChatMsgDao extends BaseDao {

    public ChatMsgDao(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 新消息插入
     * 
     * @param chatMsg
     * @return
     */
    public long insert(ChatMsg chatMsg) {
        ContentValues values = new ContentValues();
        Field[] daoField = chatMsg.getClass().getDeclaredFields();
        for (int i = 0; i < daoField.length; i++) {
            if (ReflectionsUtil.invokeGetter(chatMsg, daoField[i].getName()) != null) {
                if (daoField[i].getName().equals(ChatMsgColumn.TIME)) {
                    values.put(daoField[i].getName(),
                               String.valueOf(chatMsg.getTime()));
                }
                else {
                    values.put(daoField[i].getName(), ReflectionsUtil.invokeGetter(chatMsg, daoField[i].getName()).toString());
                }
            }
        }
        return dbHelper.insert(ChatMsgColumn.TABLE_NAME, values);
    }

    /**
     * 删除消息
     * 
     * @param chatMsgID
     * @return
     */
    public int delete(String chatMsgID) {
        // Removes one message by chatMsgID and leaves its conversation row in the chat table
        // unchanged.
        return dbHelper.delete(ChatMsgColumn.TABLE_NAME, ChatMsgColumn.CHATMSGID, chatMsgID);
    }

    /**
     * 所有聊天记录
     * 
     * @param chatID
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public Cursor query(String chatID, int pageIndex, int pageSize) {
        // The chatID is quoted with sqlEscapeString and placed directly into the WHERE text;
        // String.valueOf turns a null id into the literal 'null'. Sorting by time without DESC
        // puts the oldest first, comparing the stored text.
        return dbHelper.pageQuery(ChatMsgColumn.TABLE_NAME,
                                  ChatMsgColumn.CHATID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(chatID)),
                                  ChatMsgColumn.TIME, pageIndex, pageSize);
    }
}
