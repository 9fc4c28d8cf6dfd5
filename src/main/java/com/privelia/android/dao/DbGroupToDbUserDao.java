/*
 * Maps DbGroupToDbUser objects to DB_GROUP_TO_DB_USER rows for greenDAO's AbstractDao, which calls
 * these hooks when it writes, reads and keys entities. createTable builds the three-column table,
 * and bindValues writes an entity's fields into a prepared statement by column position. The two
 * readEntity methods turn a cursor row back into an entity, and updateKeyAfterInsert copies the
 * new row id onto the entity. The column order 0, 1, 2 must stay the same in Properties,
 * createTable, binding and reading.
 */
package com.privelia.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_GROUP_TO_DB_USER".
*/
public class DbGroupToDbUserDao extends AbstractDao<DbGroupToDbUser, Long> {

    public static final String TABLENAME = "DB_GROUP_TO_DB_USER";

    /**
     * Properties of entity DbGroupToDbUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Column 0 is the key. It is a Long so that an unsaved entity can carry no id and let
         * SQLite assign one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
    };

    public DbGroupToDbUserDao(DaoConfig config) {
        super(config);
    }
    
    public DbGroupToDbUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_GROUP_TO_DB_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"USER_ID\" INTEGER NOT NULL);"); // 2: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbGroupToDbUser entity) {
        // Clears the bindings first because the statement is reused. A null id then stays unbound,
        // which SQLite treats as NULL, so the INTEGER PRIMARY KEY gets a new row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bind indices are one-based, so column 1 (groupId) is parameter 2 and column 2 (userId)
        // is parameter 3.
        stmt.bindLong(2, entity.getGroupId());
 
        stmt.bindLong(3, entity.getUserId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbGroupToDbUser readEntity(Cursor cursor, int offset) {
        // groupId and userId are read without a null check because the table declares them NOT
        // NULL.
        DbGroupToDbUser entity = new DbGroupToDbUser(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.getLong(offset + 2) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbGroupToDbUser entity, int offset) {
        // Fills an existing entity in place, using the same column order as the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DbGroupToDbUser entity, long rowId) {
        // Writes the SQLite row id back so the entity holds its key after insert. Because _id is
        // an INTEGER PRIMARY KEY, the row id is the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbGroupToDbUser entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
