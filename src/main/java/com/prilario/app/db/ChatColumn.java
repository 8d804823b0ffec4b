/*
 * Describes the local chat table, with one row per conversation keyed by chatID and linked to a
 * user by userID. Each row also keeps the unread count, the last update and the last message.
 * ChatDao uses these name constants both in its SQL and to match entity field names. The three
 * overrides hand the base class the table name, content URI and column definitions.
 */
package com.prilario.app.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ChatColumn extends DatabaseColumn {

    public static final String CHATID = "chatID";

    public static final String USERID = "userID";

    public static final String USERNAME = "userName";

    public static final String USERAVATAR = "userAvatar";

    public static final String NEWMSGCOUNT = "newMsgCount";

    public static final String LASTUPDATE = "lastUpdate";

    public static final String LASTMSG = "lastMsg";

    public static final String TABLE_NAME = "chat";

    public static final Uri CONTENT_URI = Uri.parse("content://com.prilario.app.provider/" + TABLE_NAME);

    /**
     * Maps each column name to its SQLite type and constraint text; as a HashMap, its iteration
     * order is not the order of the put calls below.
     */
    private static final Map<String, String> mColumnMap = new HashMap<String, String>();
    static {
        mColumnMap.put(CHATID, "text primary key");
        mColumnMap.put(USERID, "text not null");
        mColumnMap.put(USERNAME, "text");
        mColumnMap.put(USERAVATAR, "text");
        mColumnMap.put(NEWMSGCOUNT, "integer");
        mColumnMap.put(LASTUPDATE, "text");
        mColumnMap.put(LASTMSG, "text");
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
