/*
 * Holds one row of the DB_GROUP_NOTIFICATION table: a key, the group it belongs to and four
 * optional counters. DbGroupNotificationDao fills it from a cursor and writes it back through
 * bindValues.
 */
package com.privelia.android.dao;

/**
 * Entity mapped to table "DB_GROUP_NOTIFICATION".
 */
public class DbGroupNotification {

    /**
     * Null until the row is inserted, at which point the DAO sets it to the new row id.
     */
    private Long id;
    /**
     * Primitive, so it can never be null and defaults to 0; the table column is NOT NULL UNIQUE.
     */
    private long groupId;
    /**
     * The counters are boxed so that a SQL NULL can round-trip as null rather than being turned
     * into 0.
     */
    private Integer newMatches;
    private Integer newMessages;
    private Integer totalMatches;
    private Integer unseenNotifications;

    public DbGroupNotification() {
    }

    public DbGroupNotification(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow column order, which is the order readEntity passes cursor values in.
     */
    public DbGroupNotification(Long id, long groupId, Integer newMatches, Integer newMessages, Integer totalMatches, Integer unseenNotifications) {
        this.id = id;
        this.groupId = groupId;
        this.newMatches = newMatches;
        this.newMessages = newMessages;
        this.totalMatches = totalMatches;
        this.unseenNotifications = unseenNotifications;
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

    public Integer getNewMatches() {
        return newMatches;
    }

    public void setNewMatches(Integer newMatches) {
        this.newMatches = newMatches;
    }

    public Integer getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(Integer newMessages) {
        this.newMessages = newMessages;
    }

    public Integer getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(Integer totalMatches) {
        this.totalMatches = totalMatches;
    }

    public Integer getUnseenNotifications() {
        return unseenNotifications;
    }

    public void setUnseenNotifications(Integer unseenNotifications) {
        this.unseenNotifications = unseenNotifications;
    }

}
