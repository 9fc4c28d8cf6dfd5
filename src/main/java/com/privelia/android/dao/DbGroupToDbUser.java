/*
 * Holds one row of a group-to-user link table: a row id that may be null, plus two required ids
 * for a group and a user. It has plain getters and setters and no relation lookups.
 */
package com.privelia.android.dao;

/**
 * Entity mapped to table "DB_GROUP_TO_DB_USER".
 */
public class DbGroupToDbUser {

    /**
     * Null until the row is inserted. DbGroupToDbUserDao.updateKeyAfterInsert then fills it from
     * the new row id.
     */
    private Long id;
    private long groupId;
    private long userId;

    public DbGroupToDbUser() {
    }

    public DbGroupToDbUser(Long id, long groupId, long userId) {
        this.id = id;
        this.groupId = groupId;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

}
