/*
 * Maps DbGroup entities to the sixteen columns of DB_GROUP for greenDAO. Properties names each
 * column with its index, createTable issues the matching DDL, bindValues writes an entity into a
 * statement, and the two readEntity methods rebuild one from a cursor row. Column order is the
 * shared contract: for every field, the property ordinal, DDL position, bind index minus one and
 * cursor offset must agree. attachEntity hands the session to each entity so that DbGroup can
 * resolve its notification and member lists lazily.
 */
package com.privelia.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DB_GROUP".
*/
public class DbGroupDao extends AbstractDao<DbGroup, Long> {

    /**
     * greenDAO's generated SQL uses this name, so it must match the table name in createTable.
     */
    public static final String TABLENAME = "DB_GROUP";

    /**
     * Properties of entity DbGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name. Id
         * is the only key, and it maps to SQLite's "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property State = new Property(1, String.class, "state", false, "STATE");
        public final static Property Location = new Property(2, String.class, "location", false, "LOCATION");
        public final static Property Latitude = new Property(3, String.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(4, String.class, "longitude", false, "LONGITUDE");
        public final static Property GroupType = new Property(5, String.class, "groupType", false, "GROUP_TYPE");
        public final static Property CountryCode = new Property(6, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property GroupImage = new Property(8, String.class, "groupImage", false, "GROUP_IMAGE");
        public final static Property GroupTitle = new Property(9, String.class, "groupTitle", false, "GROUP_TITLE");
        public final static Property AlternateTitle = new Property(10, String.class, "alternateTitle", false, "ALTERNATE_TITLE");
        public final static Property Avatar390 = new Property(11, String.class, "avatar390", false, "AVATAR390");
        public final static Property Status = new Property(12, String.class, "status", false, "STATUS");
        public final static Property Period = new Property(13, String.class, "period", false, "PERIOD");
        public final static Property LastPeriod = new Property(14, String.class, "lastPeriod", false, "LAST_PERIOD");
        /**
         * PeriodActive is a Boolean but is stored in an INTEGER column as 1 or 0, or NULL when
         * unset.
         */
        public final static Property PeriodActive = new Property(15, Boolean.class, "periodActive", false, "PERIOD_ACTIVE");
    };

    /**
     * This session is handed to entities in attachEntity. It stays null when the one-argument
     * constructor was used, and then attached entities throw DaoException from getNotification and
     * getMembers.
     */
    private DaoSession daoSession;


    public DbGroupDao(DaoConfig config) {
        super(config);
    }
    
    public DbGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An "_id INTEGER PRIMARY KEY" column aliases SQLite's rowid, so inserting with a null id
        // lets SQLite assign the key, which updateKeyAfterInsert copies back. Every other column
        // is nullable. With ifNotExists true, the call does nothing when the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "\"DB_GROUP\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STATE\" TEXT," + // 1: state
                "\"LOCATION\" TEXT," + // 2: location
                "\"LATITUDE\" TEXT," + // 3: latitude
                "\"LONGITUDE\" TEXT," + // 4: longitude
                "\"GROUP_TYPE\" TEXT," + // 5: groupType
                "\"COUNTRY_CODE\" TEXT," + // 6: countryCode
                "\"DESCRIPTION\" TEXT," + // 7: description
                "\"GROUP_IMAGE\" TEXT," + // 8: groupImage
                "\"GROUP_TITLE\" TEXT," + // 9: groupTitle
                "\"ALTERNATE_TITLE\" TEXT," + // 10: alternateTitle
                "\"AVATAR390\" TEXT," + // 11: avatar390
                "\"STATUS\" TEXT," + // 12: status
                "\"PERIOD\" TEXT," + // 13: period
                "\"LAST_PERIOD\" TEXT," + // 14: lastPeriod
                "\"PERIOD_ACTIVE\" INTEGER);"); // 15: periodActive
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DbGroup entity) {
        // Clearing first matters because the statement is reused and null fields are skipped
        // rather than bound. Only a cleared slot is NULL, so without this step a previous entity's
        // value would be written into this row.
        stmt.clearBindings();
 
        // Bind indexes are one-based, one above the Properties ordinal, so id is 1 and
        // periodActive is 16. A null id stays NULL, which lets SQLite assign the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(2, state);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(3, location);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(4, latitude);
        }
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(5, longitude);
        }
 
        String groupType = entity.getGroupType();
        if (groupType != null) {
            stmt.bindString(6, groupType);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }
 
        String groupImage = entity.getGroupImage();
        if (groupImage != null) {
            stmt.bindString(9, groupImage);
        }
 
        String groupTitle = entity.getGroupTitle();
        if (groupTitle != null) {
            stmt.bindString(10, groupTitle);
        }
 
        String alternateTitle = entity.getAlternateTitle();
        if (alternateTitle != null) {
            stmt.bindString(11, alternateTitle);
        }
 
        String avatar390 = entity.getAvatar390();
        if (avatar390 != null) {
            stmt.bindString(12, avatar390);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(13, status);
        }
 
        String period = entity.getPeriod();
        if (period != null) {
            stmt.bindString(14, period);
        }
 
        String lastPeriod = entity.getLastPeriod();
        if (lastPeriod != null) {
            stmt.bindString(15, lastPeriod);
        }
 
        Boolean periodActive = entity.getPeriodActive();
        if (periodActive != null) {
            // True is stored as 1 and false as 0. A null flag binds nothing and stays NULL.
            stmt.bindLong(16, periodActive ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(DbGroup entity) {
        // After the base class records the entity, it receives this DAO's session, which its lazy
        // relation getters need.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. A NULL key reads as null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DbGroup readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so NULL columns become null fields instead of
        // a primitive default. For periodActive, any nonzero value reads as true: 1 becomes true,
        // 0 becomes false and NULL becomes null.
        DbGroup entity = new DbGroup(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // state
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // location
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // latitude
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // longitude
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // groupType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // countryCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupImage
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // groupTitle
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // alternateTitle
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // avatar390
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // status
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // period
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // lastPeriod
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0 // periodActive
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbGroup entity, int offset) {
        // Refreshes an existing entity in place from the same column layout, so the object the
        // session cache hands out stays the same instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setState(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocation(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLatitude(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLongitude(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGroupType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCountryCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupImage(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGroupTitle(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAlternateTitle(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAvatar390(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setStatus(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPeriod(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLastPeriod(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // Uses the same mapping as the constructor call above: nonzero is true, 0 is false and
        // NULL is null.
        entity.setPeriodActive(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DbGroup entity, long rowId) {
        // rowId is the key SQLite stored, either the id that was bound or one it assigned. Writing
        // it back lets the entity be loaded by key and updated afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DbGroup entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh entities in place through the three-argument
        // readEntity, which works because DbGroup has a setter for every column.
        return true;
    }
    
}
