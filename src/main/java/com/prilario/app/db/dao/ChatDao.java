package com.prilario.app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.ChatColumn;
import com.prilario.app.db.DBHelper;
import com.prilario.app.entity.ChatEntity;
import com.prilario.app.util.ReflectionsUtil;

import java.lang.reflect.Field;

/**
 * Reads and writes conversation rows in the chat table through DBHelper. insert and update build
 * their ContentValues by reflection over the entity's declared fields, so each field name must
 * equal a ChatColumn name, and update then matches the row by the entity's chatID. The queries
 * return open Cursors, which the caller must close. clearNewCount resets only the unread counter.
 */
public class ChatDao extends BaseDao {

    /**
     * The implicit super() call leaves mActivity null; only dbHelper is set.
     */
    public ChatDao(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 新建聊天窗口
     * 
     * @param chat
     * @return
     */
    public long insert(ChatEntity chat) {
        ContentValues values = new ContentValues();
        // Each declared field is read through its getter, which is looked up by the field's name.
        // Fields whose value is null are left out, so those columns stay null.
        Field[] daoField = chat.getClass().getDeclaredFields();
        for (int i = 0; i < daoField.length; i++) {
            if (ReflectionsUtil.invokeGetter(chat, daoField[i].getName()) != null) {
                // lastUpdate and newMsgCount go through String.valueOf on their typed getters;
                // every other field is stored with toString on the reflected value.
                if (daoField[i].getName().equals(ChatColumn.LASTUPDATE)) {
                    values.put(daoField[i].getName(),
                               String.valueOf(chat.getLastUpdate()));
                }
                else if (daoField[i].getName().equals(ChatColumn.NEWMSGCOUNT)) {
                    values.put(daoField[i].getName(),
                               String.valueOf(chat.getNewMsgCount()));
                }
                else {
                    values.put(daoField[i].getName(), ReflectionsUtil.invokeGetter(chat, daoField[i].getName()).toString());
                }
            }
        }
        return dbHelper.insert(ChatColumn.TABLE_NAME, values);
    }

    /**
     * 删除一个聊天窗口
     * 
     * @param chatId
     * @return
     */
    public int delete(String chatId) {
        return dbHelper.delete(ChatColumn.TABLE_NAME, ChatColumn.CHATID, chatId);
    }

    /**
     * 根据用户ID获得聊天窗口记录
     * 
     * @param userID
     * @return
     */
    public Cursor queryChat(String userID) {
        // userID is matched through a bound ? argument but is not itself returned; the cursor
        // columns come back in the order listed here.
        return dbHelper.query(ChatColumn.TABLE_NAME, new String[] { ChatColumn.CHATID, ChatColumn.USERNAME,
                                          ChatColumn.USERAVATAR, ChatColumn.NEWMSGCOUNT, ChatColumn.LASTUPDATE,
                                          ChatColumn.LASTMSG },
                              ChatColumn.USERID + " = ?", new String[] { userID });
    }

    /**
     * 返回所有聊天记录
     * 
     * @return
     */
    public Cursor queryChatList() {
        // Sorted by lastUpdate descending. Because lastUpdate is a text column, the comparison is
        // textual, so "9" comes before "10". The values 0 and 999 sit in the positions that
        // ChatMsgDao.query fills with the page index and the page size.
        return dbHelper.pageQuery(ChatColumn.TABLE_NAME, null, ChatColumn.LASTUPDATE + " DESC", 0, 999);
    }

    /**
     * 更新聊天室的最新消息
     * 
     * @param chat
     * @return
     */
    public long update(ChatEntity chat) {
        ContentValues values = new ContentValues();
        Field[] daoField = chat.getClass().getDeclaredFields();
        for (int i = 0; i < daoField.length; i++) {
            if (ReflectionsUtil.invokeGetter(chat, daoField[i].getName()) != null) {
                if (daoField[i].getName().equals(ChatColumn.LASTUPDATE)) {
                    values.put(daoField[i].getName(),
                               String.valueOf(chat.getLastUpdate()));
                }
                else if (daoField[i].getName().equals(ChatColumn.NEWMSGCOUNT)) {
                    values.put(daoField[i].getName(),
                               String.valueOf(chat.getNewMsgCount()));
                }
                else {
                    values.put(daoField[i].getName(), ReflectionsUtil.invokeGetter(chat, daoField[i].getName()).toString());
                }
            }
        }
        // The row is matched by the entity's own chatID; chatID is also among the copied fields,
        // so the key is written back with its current value.
        return dbHelper.update(ChatColumn.TABLE_NAME, values, ChatColumn.CHATID + " = ?", new String[] { chat.getChatID() });
    }

    /**
     * 清除消息数目
     * 
     * @param chatId
     */
    public void clearNewCount(String chatId) {
        ContentValues values = new ContentValues();
        // The value is stored as the string "0"; the integer affinity of newMsgCount turns it into
        // the number 0.
        values.put(ChatColumn.NEWMSGCOUNT, "0");
        dbHelper.update(ChatColumn.TABLE_NAME, values, ChatColumn.CHATID + " = ?", new String[] { chatId });
    }
}
