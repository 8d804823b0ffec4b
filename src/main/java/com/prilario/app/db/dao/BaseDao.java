/*
 * Shared base for the DAOs, holding a package-visible DBHelper that the subclasses assign
 * themselves, plus an optional Activity.
 */
package com.prilario.app.db.dao;

import android.app.Activity;

import com.prilario.app.db.DBHelper;

public class BaseDao {

    // 上下文
    protected Activity mActivity;

    // 数据库
    DBHelper dbHelper;

    public BaseDao() {
    }

    public BaseDao(Activity activity) {
        this.mActivity = activity;
    }
}
