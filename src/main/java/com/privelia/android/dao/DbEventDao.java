package com.privelia.android.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table statements for "DB_EVENT". Events have no DAO in the session since schema 2; DaoOpenHelper
 * drops the old table on upgrade and DaoMaster.createAllTables recreates it empty.
*/
public class DbEventDao {

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_EVENT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATE\" TEXT);"); // 1: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_EVENT\"";
        db.execSQL(sql);
    }

}
