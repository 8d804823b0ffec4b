/*
 * Stores new-follower notifications through NewFansDao and maps the stored rows back to NewFans
 * objects. The DAO built from the context is the only state.
 */
package com.prilario.app.db.service;

import android.content.Context;
import android.database.Cursor;

import com.prilario.app.db.NewFansColumn;
import com.prilario.app.db.dao.NewFansDao;
import com.prilario.app.entity.NewFans;

import java.util.ArrayList;
import java.util.List;

/**
 * New followers not yet seen.
 */
public class NewFansService {

    private NewFansDao newFansDao;

    public NewFansService(Context context) {
        newFansDao = new NewFansDao(context);
    }

    /**
     * @return the row id, or -1 when the follower is already stored
     */
    public long insert(NewFans newFans) {
        // The -1 comes from the DAO, so a caller can tell a repeated follower from a new one
        // without a separate lookup.
        return newFansDao.insert(newFans);
    }

    public List<NewFans> queryList() {
        List<NewFans> list = new ArrayList<NewFans>();
        Cursor cursor = newFansDao.queryList();
        try {
            while (cursor.moveToNext()) {
                NewFans newFans = new NewFans();
                // Only the three NewFans columns are read; any other column in the row is ignored.
                newFans.setUserID(cursor.getInt(cursor.getColumnIndex(NewFansColumn.USERID)));
                newFans.setUserName(cursor.getString(cursor.getColumnIndex(NewFansColumn.USERNAME)));
                newFans.setUserPic(cursor.getString(cursor.getColumnIndex(NewFansColumn.USERPIC)));
                list.add(newFans);
            }
        } finally {
            // The finally block closes the cursor even if a row fails to map.
            cursor.close();
        }
        return list;
    }
}
