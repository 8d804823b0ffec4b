package com.prilario.app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.DBHelper;
import com.prilario.app.db.NewFansColumn;
import com.prilario.app.entity.NewFans;
import com.prilario.app.util.ReflectionsUtil;

import java.lang.reflect.Field;

/**
 * Keeps unread followers in the newFans table. insert copies every non-null NewFans field as text
 * under the field's name. query and delete address a single follower by userID, and queryList
 * returns them all.
 */
public class NewFansDao extends BaseDao {

    public NewFansDao(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 新增未读粉丝
     * 
     * @param newFans
     * @return
     */
    public long insert(NewFans newFans) {
        ContentValues values = new ContentValues();
        Field[] daoField = newFans.getClass().getDeclaredFields();
        for (int i = 0; i < daoField.length; i++) {
            // Storing a follower whose userID is already present breaks the table's primary key on
            // userID.
            if (ReflectionsUtil.invokeGetter(newFans, daoField[i].getName()) != null) {
                values.put(daoField[i].getName(), ReflectionsUtil.invokeGetter(newFans, daoField[i].getName()).toString());
            }
        }
        return dbHelper.insert(NewFansColumn.TABLE_NAME, values);
    }

    /**
     * 删除未读粉丝
     * 
     * @param userID
     * @return
     */
    public int delete(int userID) {
        return dbHelper.delete(NewFansColumn.TABLE_NAME, NewFansColumn.USERID, String.valueOf(userID));
    }

    /**
     * 查询对应的粉丝
     * 
     * @param userID
     * @return
     */
    public Cursor query(int userID) {
        // Returns userID, userName and userPic in that order; at most one row matches, since
        // userID is the key.
        return dbHelper.query(NewFansColumn.TABLE_NAME, new String[] { NewFansColumn.USERID, NewFansColumn.USERNAME,
                                              NewFansColumn.USERPIC }, NewFansColumn.USERID + " = ?",
                              new String[] { String.valueOf(userID) });
    }

    /**
     * 返回所有的粉丝
     * 
     * @return
     */
    public Cursor queryList() {
        // The result is unordered and passes 999 in the position that ChatMsgDao.query uses for
        // pageSize.
        return dbHelper.pageQuery(NewFansColumn.TABLE_NAME, null, null, 0, 999);
    }

}
