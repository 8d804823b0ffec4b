/*
 * Describes the newComment table of unread comments. Each row records the author (userID,
 * userName, userPic), the picture the comment belongs to (picID), its content and an integer
 * isReply flag. NewCommentDao inserts, finds and deletes these rows by commentID.
 */
package com.prilario.app.db;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class NewCommentColumn extends DatabaseColumn {

    public static final String USERID = "userID";

    public static final String USERNAME = "userName";

    public static final String USERPIC = "userPic";

    public static final String PICID = "picID";

    public static final String COMMENTID = "commentID";

    public static final String COMMENTCONTENT = "commentContent";

    public static final String ISREPLY = "isReply";

    public static final String TABLE_NAME = "newComment";

    public static final Uri CONTENT_URI = Uri.parse("content://com.prilario.app.provider/" + TABLE_NAME);

    private static final Map<String, String> mColumnMap = new HashMap<String, String>();
    static {
        mColumnMap.put(USERID, "integer not null");
        mColumnMap.put(USERNAME, "text not null");
        mColumnMap.put(USERPIC, "text");
        mColumnMap.put(PICID, "integer not null");
        // As an integer primary key, commentID is SQLite's rowid: there is one row per comment id,
        // and a row inserted without one is given the next rowid.
        mColumnMap.put(COMMENTID, "integer primary key");
        mColumnMap.put(COMMENTCONTENT, "text");
        // Four columns are not null, and an insert that leaves any of them out is rejected;
        // NewCommentDao leaves out every null getter value.
        mColumnMap.put(ISREPLY, "integer not null");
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
