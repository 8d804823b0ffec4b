/*
 * Describes the local chatMsg table: one row per message, keyed by chatMsgID and linked to its
 * conversation through chatID, with text columns for message and time and a required type. The
 * name, content URI and column map reach the base class through the same three overrides as the
 * other column classes.
 */
package com.prilario.app.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ChatMsgColumn extends DatabaseColumn {

    public static final String CHATMSGID = "chatMsgID";

    public static final String CHATID = "chatID";

    public static final String MESSAGE = "message";

    public static final String TIME = "time";

    public static final String TYPE = "type";

    public static final String TABLE_NAME = "chatMsg";

    public static final Uri CONTENT_URI = Uri.parse("content://com.prilario.app.provider/" + TABLE_NAME);

    private static final Map<String, String> mColumnMap = new HashMap<String, String>();
    static {
        mColumnMap.put(CHATMSGID, "text primary key");
        mColumnMap.put(CHATID, "text");
        mColumnMap.put(MESSAGE, "text");
        mColumnMap.put(TIME, "text");
        // An insert without a type value is rejected by this constraint, and ChatMsgDao leaves out
        // every field whose getter returns null.
        mColumnMap.put(TYPE, "text not null");
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Uri getTableContent() {
        return CONTENT_URI;
    }

    @Override
    protected Map<String, String> getTableMap() {
        return mColumnMap;
    }
}
