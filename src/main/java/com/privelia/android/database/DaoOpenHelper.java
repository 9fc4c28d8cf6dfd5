/*
 * Opens the app's SQLite database through greenDAO's generated open helper, creating the generated
 * tables on a fresh install and migrating older schemas on upgrade. createDaoMaster is the entry
 * point. Its getWritableDatabase call makes the platform run onCreate or onUpgrade as needed
 * before DaoMaster wraps the open database. onUpgrade ends by calling onCreate, so both paths
 * finish with the same table-creation step.
 */
package com.privelia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privelia.android.dao.DaoMaster;
import com.privelia.android.dao.DbEventDao;
import com.privelia.android.dao.DbGroupDao;

public class DaoOpenHelper extends DaoMaster.OpenHelper {


    public DaoOpenHelper(Context context) {
        super(context, "heaps_database", null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("greenDAO", "Creating tables for schema version 2");
        // Passing true makes each CREATE TABLE skip tables that already exist, which is what lets
        // onUpgrade call this method after migrating without failing.
        DaoMaster.createAllTables(db, true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
        // Schemas older than 2 lose the event table and gain six nullable columns on DB_GROUP in
        // one transaction. If any statement throws, setTransactionSuccessful is skipped and
        // endTransaction rolls everything back.
        if (oldVersion < 2) {
            sqLiteDatabase.beginTransaction();
            try {
                // The event table is dropped rather than altered, so its rows are lost; the final
                // onCreate call recreates it empty.
                DbEventDao.dropTable(sqLiteDatabase, true);
                // So let's add the missing columns here.
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.AlternateTitle.columnName + " TEXT");
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.Avatar390.columnName + " TEXT");
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.Status.columnName + " TEXT");
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.Period.columnName + " TEXT");
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.LastPeriod.columnName + " TEXT");
                sqLiteDatabase.execSQL("ALTER table DB_GROUP ADD " + DbGroupDao.Properties.PeriodActive.columnName + " BOOLEAN");
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }
        // now let's just create any missing tables
        onCreate(sqLiteDatabase);
    }

    public static DaoMaster createDaoMaster(Context context) {
        DaoOpenHelper helper = new DaoOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        return new DaoMaster(db);
    }
}
