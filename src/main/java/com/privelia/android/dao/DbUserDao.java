/*
 * Maps DbUser objects to DB_USER rows for greenDAO's AbstractDao, which calls these hooks for
 * inserts, updates and loads. createTable builds a table of an integer key and eight TEXT columns,
 * and bindValues writes each field to its one-based statement parameter. The two readEntity
 * methods read the same columns back from a cursor offset, and updateKeyAfterInsert puts the new
 * row id on the entity. This DAO also keeps the DaoSession and hands it to each entity it
 * attaches, which lets DbUser.getProfileImages reach DbProfileImageDao. Properties, createTable,
 * binding and reading must all keep the same column order, 0 to 8.
 */
package com.privelia.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_USER".
*/
public class DbUserDao extends AbstractDao<DbUser, Long> {

    public static final String TABLENAME = "DB_USER";

    /**
     * Properties of entity DbUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property ordinals match the columns: ordinal n is read at offset + n and bound as
         * parameter n + 1, so Locale (8) is parameter 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstName = new Property(1, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(2, String.class, "lastName", false, "LAST_NAME");
        public final static Property BirthDate = new Property(3, String.class, "birthDate", false, "BIRTH_DATE");
        public final static Property Birthday = new Property(4, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Gender = new Property(5, String.class, "gender", false, "GENDER");
        public final static Property Fb_id = new Property(6, String.class, "fb_id", false, "FB_ID");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property Locale = new Property(8, String.class, "locale", false, "LOCALE");
    };

    /**
     * Stays null when the one-argument constructor is used, and attached users then get a null
     * session.
     */
    private DaoSession daoSession;


    public DbUserDao(DaoConfig config) {
        super(config);
    }
    
    public DbUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept here because attachEntity passes it on to each DbUser.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is TEXT with no NOT NULL, so any DbUser field may be stored as
        // NULL. BIRTH_DATE and BIRTHDAY are separate columns.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FIRST_NAME\" TEXT," + // 1: firstName
                "\"LAST_NAME\" TEXT," + // 2: lastName
                "\"BIRTH_DATE\" TEXT," + // 3: birthDate
                "\"BIRTHDAY\" TEXT," + // 4: birthday
                "\"GENDER\" TEXT," + // 5: gender
                "\"FB_ID\" TEXT," + // 6: fb_id
                "\"DESCRIPTION\" TEXT," + // 7: description
                "\"LOCALE\" TEXT);"); // 8: locale
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbUser entity) {
        // Clearing first matters because the statement is reused. A null field is skipped, and
        // without the clear the previous user's value for that column would be written.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so the INTEGER PRIMARY KEY gets a new row id
            // from SQLite.
            stmt.bindLong(1, id);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(2, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(3, lastName);
        }
 
        String birthDate = entity.getBirthDate();
        if (birthDate != null) {
            stmt.bindString(4, birthDate);
        }
 
        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(5, birthday);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(6, gender);
        }
 
        String fb_id = entity.getFb_id();
        if (fb_id != null) {
            stmt.bindString(7, fb_id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(9, locale);
        }
    }

    @Override
    protected void attachEntity(DbUser entity) {
        super.attachEntity(entity);
        // Runs after the base attach so that each DbUser this DAO attaches can resolve its profile
        // images. With the one-argument constructor the session passed is null, and
        // getProfileImages then throws.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, the first of this entity's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbUser readEntity(Cursor cursor, int offset) {
        // Column n is read at offset + n, and each NULL column gives a null field. For example, a
        // row with only FIRST_NAME set yields a user whose other fields are all null.
        DbUser entity = new DbUser(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // firstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // birthDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // birthday
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gender
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fb_id
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // locale
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbUser entity, int offset) {
        // Overwrites every field of an existing entity, writing null wherever the column is NULL,
        // rather than only the non-null ones.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBirthDate(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBirthday(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGender(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFb_id(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLocale(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DbUser entity, long rowId) {
        // Sets the id in place, so after insert the caller's DbUser carries its key and can load
        // its images.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbUser entity) {
        // A null entity gives a null key instead of an exception.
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
