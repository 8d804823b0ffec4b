package com.prilario.app.db;

import android.net.Uri;

import java.util.Map;

/**
 * Describes one table: its name, its content uri and its columns (column name to SQL type and
 * constraints). DBHelper creates the tables from these.
 */
public abstract class DatabaseColumn {

    public abstract String getTableName();

    public abstract Uri getTableContent();

    /**
     * Each value is copied verbatim after the column name in CREATE TABLE, so it holds the type
     * and any constraints.
     */
    protected abstract Map<String, String> getTableMap();
}
