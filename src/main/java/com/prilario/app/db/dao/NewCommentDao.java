package com.prilario.app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.DBHelper;
import com.prilario.app.db.NewCommentColumn;
import com.prilario.app.entity.NewComment;
import com.prilario.app.util.ReflectionsUtil;

import java.lang.reflect.Field;

/**
 * Keeps the local list of unread comments in the newComment table. insert turns every non-null
 * field of a NewComment into text with toString and stores it under the field's name, so field
 * names must match NewCommentColumn names. Rows are then looked up or deleted by commentID, and
 * queryList returns them all.
 */
public class NewCommentDao extends BaseDao {

    public NewCommentDao(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 新增未读评论
     * 
     * @param newComment
     * @return
     */
    public long insert(NewComment newComment) {
        ContentValues values = new ContentValues();
        Field[] daoField = newComment.getClass().getDeclaredFields();
        // Every value is put in as a string; SQLite's integer affinity turns numeric text such as
        // "42" back into an integer in the integer columns.
        for (int i = 0; i < daoField.length; i++) {
            if (ReflectionsUtil.invokeGetter(newComment, daoField[i].getName()) != null) {
                values.put(daoField[i].getName(), ReflectionsUtil.invokeGetter(newComment, daoField[i].getName()).toString());
            }
        }
        return dbHelper.insert(NewCommentColumn.TABLE_NAME, values);
    }

    /**
     * 删除未读评论
     * 
     * @param commentID
     * @return
     */
    public int delete(int commentID) {
        // commentID is turned into text because dbHelper.delete takes the key value as a String.
        return dbHelper.delete(NewCommentColumn.TABLE_NAME, NewCommentColumn.COMMENTID,
                               String.valueOf(commentID));
    }

    /**
     * 查询对应的评论
     * 
     * @param commentID
     * @return
     */
    public Cursor query(int commentID) {
        // At most one row can match, since commentID is the primary key.
        return dbHelper.query(NewCommentColumn.TABLE_NAME, new String[] { NewCommentColumn.USERID, NewCommentColumn.USERNAME,
                                              NewCommentColumn.USERPIC, NewCommentColumn.COMMENTID, NewCommentColumn.PICID,
                                              NewCommentColumn.COMMENTCONTENT, NewCommentColumn.ISREPLY },
                              NewCommentColumn.COMMENTID + " = ?", new String[] { String.valueOf(commentID) });
    }

    /**
     * 返回所有的评论
     * 
     * @return
     */
    public Cursor queryList() {
        // No filter and no ordering are given, so rows come back in whatever order SQLite returns
        // them, with the same 0 and 999 page values as ChatDao.queryChatList.
        return dbHelper.pageQuery(NewCommentColumn.TABLE_NAME, null, null, 0, 999);
    }

}
