/*
 * Maps DbGroupNotification objects to and from rows of DB_GROUP_NOTIFICATION for the greenDAO base
 * DAO. Properties ties each field to a column index and name, createTable and dropTable manage the
 * schema, bindValues writes an entity into a prepared statement, and the readEntity variants read
 * one back from a cursor. After an insert, the base class calls updateKeyAfterInsert to store the
 * row id. _queryDbGroup_Notification builds a query on GROUP_ID once, caches it, and runs it with
 * a per-thread copy.
 */
package com.privelia.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "DB_GROUP_NOTIFICATION".
*/
public class DbGroupNotificationDao extends AbstractDao<DbGroupNotification, Long> {

    public static final String TABLENAME = "DB_GROUP_NOTIFICATION";

    /**
     * Properties of entity DbGroupNotification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first number is its column index, which matches the cursor offsets in
         * readEntity. Bind positions are that index plus one, so Id binds at 1 and GroupId at 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property NewMatches = new Property(2, Integer.class, "newMatches", false, "NEW_MATCHES");
        public final static Property NewMessages = new Property(3, Integer.class, "newMessages", false, "NEW_MESSAGES");
        public final static Property TotalMatches = new Property(4, Integer.class, "totalMatches", false, "TOTAL_MATCHES");
        public final static Property UnseenNotifications = new Property(5, Integer.class, "unseenNotifications", false, "UNSEEN_NOTIFICATIONS");
    };

    /**
     * Built lazily on first use and then reused; it is read and written under the lock on this
     * DAO.
     */
    private Query<DbGroupNotification> dbGroup_NotificationQuery;

    public DbGroupNotificationDao(DaoConfig config) {
        super(config);
    }
    
    public DbGroupNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement begins "CREATE TABLE IF NOT EXISTS", so calling it
        // again on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because GROUP_ID is UNIQUE, inserting a second row with the same groupId fails.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_GROUP_NOTIFICATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL UNIQUE ," + // 1: groupId
                "\"NEW_MATCHES\" INTEGER," + // 2: newMatches
                "\"NEW_MESSAGES\" INTEGER," + // 3: newMessages
                "\"TOTAL_MATCHES\" INTEGER," + // 4: totalMatches
                "\"UNSEEN_NOTIFICATIONS\" INTEGER);"); // 5: unseenNotifications
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB_GROUP_NOTIFICATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbGroupNotification entity) {
        // The statement is reused across entities, and a null field leaves its slot unbound.
        // Without clearing, a value left over from the previous entity would be written in place
        // of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 as NULL, so SQLite picks the rowid for the INTEGER PRIMARY KEY
        // column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupId());
 
        Integer newMatches = entity.getNewMatches();
        if (newMatches != null) {
            stmt.bindLong(3, newMatches);
        }
 
        Integer newMessages = entity.getNewMessages();
        if (newMessages != null) {
            stmt.bindLong(4, newMessages);
        }
 
        Integer totalMatches = entity.getTotalMatches();
        if (totalMatches != null) {
            stmt.bindLong(5, totalMatches);
        }
 
        Integer unseenNotifications = entity.getUnseenNotifications();
        if (unseenNotifications != null) {
            stmt.bindLong(6, unseenNotifications);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets a row be read from a cursor whose columns start later; with offset 3,
        // the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbGroupNotification readEntity(Cursor cursor, int offset) {
        DbGroupNotification entity = new DbGroupNotification(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // newMatches
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // newMessages
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // totalMatches
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // unseenNotifications
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbGroupNotification entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructing
        // variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setNewMatches(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setNewMessages(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTotalMatches(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setUnseenNotifications(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DbGroupNotification entity, long rowId) {
        // Writes the SQLite row id into the entity and returns it as the key, so a new entity
        // carries its id once the insert is done.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbGroupNotification entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base DAO that entity objects may be changed, for example to set
        // the id after an insert.
        return true;
    }
    
    /** Queries the notifications with the given group id; the query is built once and reused. */
    public List<DbGroupNotification> _queryDbGroup_Notification(long groupId) {
        // The lock covers only the one-time build. Once the query exists, later calls just read
        // the field.
        synchronized (this) {
            if (dbGroup_NotificationQuery == null) {
                QueryBuilder<DbGroupNotification> queryBuilder = queryBuilder();
                // eq(null) creates a parameter slot at index 0, which setParameter fills with the
                // real groupId on each call.
                queryBuilder.where(Properties.GroupId.eq(null));
                dbGroup_NotificationQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query owned by the calling thread, so threads setting different
        // group ids on the shared query do not overwrite each other.
        Query<DbGroupNotification> query = dbGroup_NotificationQuery.forCurrentThread();
        query.setParameter(0, groupId);
        // Because GROUP_ID is unique, the list holds at most one entity, and it is empty when no
        // row has that group id.
        return query.list();
    }

}
