/*
 * Maps DbProfileImage objects to DB_PROFILE_IMAGE rows for greenDAO's AbstractDao. createTable
 * builds a table whose four columns may all be NULL, bindValues and the two readEntity methods
 * move fields by column position, and updateKeyAfterInsert stores the new row id on the entity.
 * Besides those hooks it answers the lookup behind DbUser.getProfileImages.
 * _queryDbUser_ProfileImages builds a query filtered on USER_ID once, caches it in a field, and
 * runs a per-thread copy with the user id as its parameter. The isProfile flag is stored as an
 * INTEGER 0 or 1.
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
 * DAO for table "DB_PROFILE_IMAGE".
*/
public class DbProfileImageDao extends AbstractDao<DbProfileImage, Long> {

    public static final String TABLENAME = "DB_PROFILE_IMAGE";

    /**
     * Properties of entity DbProfileImage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        /**
         * Boolean rather than boolean, so a row with no flag reads back as null.
         */
        public final static Property IsProfile = new Property(2, Boolean.class, "isProfile", false, "IS_PROFILE");
        /**
         * Links an image to a DbUser id, and the to-many query filters on this column.
         */
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Built on first use inside a lock and then kept. The code runs only per-thread copies of it.
     */
    private Query<DbProfileImage> dbUser_ProfileImagesQuery;

    public DbProfileImageDao(DaoConfig config) {
        super(config);
    }
    
    public DbProfileImageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB_PROFILE_IMAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"URL\" TEXT," + // 1: url
                "\"IS_PROFILE\" INTEGER," + // 2: isProfile
                "\"USER_ID\" INTEGER);"); // 3: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbProfileImage entity) {
        // Every field may be null, and a null field is skipped. Clearing first means a skipped
        // column is written as NULL instead of the previous entity's value on the reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        Boolean isProfile = entity.getIsProfile();
        if (isProfile != null) {
            // true is stored as 1 and false as 0.
            stmt.bindLong(3, isProfile ? 1L: 0L);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbProfileImage readEntity(Cursor cursor, int offset) {
        // Any non-zero IS_PROFILE reads as true, so a stored 1 gives true and 0 gives false. Each
        // NULL column gives a null field.
        DbProfileImage entity = new DbProfileImage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isProfile
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbProfileImage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsProfile(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DbProfileImage entity, long rowId) {
        // After insert the caller's object carries the row id as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbProfileImage entity) {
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
    
    /** Internal query to resolve the "profileImages" to-many relationship of DbUser. */
    public List<DbProfileImage> _queryDbUser_ProfileImages(Long userId) {
        // The lock makes sure that only one thread builds and stores the shared query. Later calls
        // find it set and skip the build.
        synchronized (this) {
            if (dbUser_ProfileImagesQuery == null) {
                QueryBuilder<DbProfileImage> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0, which setParameter(0, userId) below fills on
                // each call.
                queryBuilder.where(Properties.UserId.eq(null));
                dbUser_ProfileImagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy bound to this thread, so setting its parameter does not
        // change another thread's query.
        Query<DbProfileImage> query = dbUser_ProfileImagesQuery.forCurrentThread();
        // With userId 5 the list holds the image rows whose USER_ID is 5.
        query.setParameter(0, userId);
        return query.list();
    }

}
