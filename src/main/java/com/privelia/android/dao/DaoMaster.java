/*
 * Entry point to the greenDAO schema. createAllTables builds every table, and OpenHelper opens the
 * database at schema version 2. A DaoMaster over an open database registers DAO classes, and every
 * DaoSession from newSession shares their configs.
 */
package com.privelia.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper receives this version, so a stored database with a lower version triggers
     * the subclass's onUpgrade.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        DbGroupNotificationDao.createTable(db, ifNotExists);
        DbProfileImageDao.createTable(db, ifNotExists);
        DbUserDao.createTable(db, ifNotExists);
        DbGroupDao.createTable(db, ifNotExists);
        DbGroupToDbUserDao.createTable(db, ifNotExists);
        DbEventDao.createTable(db, ifNotExists);
    }
    
    /**
     * Stays abstract, so subclasses must supply onCreate and onUpgrade.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }
    }

    /** The DB_EVENT table has no DAO in the session, so DbEventDao is not registered. */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbGroupNotificationDao.class);
        registerDaoClass(DbProfileImageDao.class);
        registerDaoClass(DbUserDao.class);
        registerDaoClass(DbGroupDao.class);
        registerDaoClass(DbGroupToDbUserDao.class);
    }
    
    public DaoSession newSession() {
        // Uses the Session scope: within one session, loading the same key returns the same entity
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
