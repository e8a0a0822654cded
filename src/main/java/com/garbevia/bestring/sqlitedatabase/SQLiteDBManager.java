package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the per-event table managers. One database file holds a table per event; the tables
 * are created on demand by the subclasses, so creating and upgrading the database do nothing.
 */
public class SQLiteDBManager extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    /** Set by the subclasses each time they open the database. */
    protected SQLiteDatabase db;

    /** The event table this manager works on. */
    protected String tableName;

    public SQLiteDBManager(Context context, String databaseName, String tableName) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
