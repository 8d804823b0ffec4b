/*
 * Describes the newFans table of unread followers, storing each follower's id, name and picture;
 * NewFansDao stores, finds and removes them by userID.
 */
package com.prilario.app.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class NewFansColumn extends DatabaseColumn {

    public static final String USERID = "userID";

    public static final String USERNAME = "userName";

    public static final String USERPIC = "userPic";

    public static final String TABLE_NAME = "newFans";

    public static final Uri CONTENT_URI = Uri.parse("content://com.prilario.app.provider/" + TABLE_NAME);

    private static final Map<String, String> mColumnMap = new HashMap<String, String>();
    static {
        // userID is the integer primary key and so the rowid: each follower appears at most once,
        // and inserting the same id again breaks the key.
        mColumnMap.put(USERID, "integer primary key");
        mColumnMap.put(USERNAME, "text not null");
        mColumnMap.put(USERPIC, "text");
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
