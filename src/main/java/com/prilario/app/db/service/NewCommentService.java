/*
 * Stores unread comment and reply notifications through NewCommentDao and reads them all back as
 * NewComment objects, one per cursor row. It keeps no state other than the DAO built from the
 * given context.
 */
package com.prilario.app.db.service;

import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.NewCommentColumn;
import com.prilario.app.db.dao.NewCommentDao;
import com.prilario.app.entity.NewComment;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments and replies not yet seen.
 */
public class NewCommentService {

    private NewCommentDao newCommentDao;

    public NewCommentService(Context context) {
        newCommentDao = new NewCommentDao(context);
    }

    /**
     * Returns the DAO's row id unchanged.
     */
    public long insert(NewComment newComment) {
        return newCommentDao.insert(newComment);
    }

    public List<NewComment> queryList() {
        List<NewComment> list = new ArrayList<NewComment>();
        Cursor cursor = newCommentDao.queryList();
        try {
            while (cursor.moveToNext()) {
                NewComment newComment = new NewComment();
                // userID, picID, commentID and isReply are read with getInt to match the int
                // fields of NewComment; the text columns are read with getString.
                newComment.setUserID(cursor.getInt(cursor.getColumnIndex(NewCommentColumn.USERID)));
                newComment.setUserName(cursor.getString(cursor.getColumnIndex(NewCommentColumn.USERNAME)));
                newComment.setUserPic(cursor.getString(cursor.getColumnIndex(NewCommentColumn.USERPIC)));
                newComment.setPicID(cursor.getInt(cursor.getColumnIndex(NewCommentColumn.PICID)));
                newComment.setCommentID(cursor.getInt(cursor.getColumnIndex(NewCommentColumn.COMMENTID)));
                newComment.setCommentContent(cursor.getString(cursor.getColumnIndex(NewCommentColumn.COMMENTCONTENT)));
                newComment.setIsReply(cursor.getInt(cursor.getColumnIndex(NewCommentColumn.ISREPLY)));
                list.add(newComment);
            }
        } finally {
            // Closing in finally releases the cursor whether or not mapping a row throws.
            cursor.close();
        }
        // With no stored notifications the list is empty, never null.
        return list;
    }
}
