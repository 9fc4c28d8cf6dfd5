package com.privelia.android.dao;

import java.util.List;
import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
// KEEP INCLUDES END

/**
 * Entity mapped to table "DB_GROUP".
 */
public class DbGroup {

    private Long id;
    private String state;
    private String location;
    private String latitude;
    private String longitude;
    private String groupType;
    private String countryCode;
    private String description;
    private String groupImage;
    private String groupTitle;
    private String alternateTitle;
    private String avatar390;
    private String status;
    private String period;
    private String lastPeriod;
    private Boolean periodActive;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<DbGroupNotification> notification;

    // KEEP FIELDS - put your custom fields here
    private List<DbUser> members;
    // KEEP FIELDS END

    public DbGroup() {
    }

    public DbGroup(Long id, String state, String location, String latitude, String longitude, String groupType, String countryCode, String description, String groupImage, String groupTitle, String alternateTitle, String avatar390, String status, String period, String lastPeriod, Boolean periodActive) {
        this.id = id;
        this.state = state;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.groupType = groupType;
        this.countryCode = countryCode;
        this.description = description;
        this.groupImage = groupImage;
        this.groupTitle = groupTitle;
        this.alternateTitle = alternateTitle;
        this.avatar390 = avatar390;
        this.status = status;
        this.period = period;
        this.lastPeriod = lastPeriod;
        this.periodActive = periodActive;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public void setGroupImage(String groupImage) {
        this.groupImage = groupImage;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getAlternateTitle() {
        return alternateTitle;
    }

    public void setAlternateTitle(String alternateTitle) {
        this.alternateTitle = alternateTitle;
    }

    public String getAvatar390() {
        return avatar390;
    }

    public void setAvatar390(String avatar390) {
        this.avatar390 = avatar390;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getLastPeriod() {
        return lastPeriod;
    }

    public void setLastPeriod(String lastPeriod) {
        this.lastPeriod = lastPeriod;
    }

    public Boolean getPeriodActive() {
        return periodActive;
    }

    public void setPeriodActive(Boolean periodActive) {
        this.periodActive = periodActive;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DbGroupNotification> getNotification() {
        if (notification == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbGroupNotificationDao targetDao = daoSession.getDbGroupNotificationDao();
            List<DbGroupNotification> notificationNew = targetDao._queryDbGroup_Notification(id);
            synchronized (this) {
                if(notification == null) {
                    notification = notificationNew;
                }
            }
        }
        return notification;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotification() {
        notification = null;
    }

    // KEEP METHODS - put your custom methods here
    /** The primary key is the server's numeric group id, so the string form and the key are one value. */
    public String getIdString() {
        return Long.toString(id);
    }

    public void setIdString(String idString) {
        this.id = Long.valueOf(idString);
    }

    /**
     * The users linked to this group through DB_GROUP_TO_DB_USER, resolved on first access like a
     * to-many relation. Links whose user row no longer exists are skipped.
     */
    public List<DbUser> getMembers() {
        if (members == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DbUser> membersNew = new ArrayList<DbUser>();
            for (DbGroupToDbUser link : daoSession.getDbGroupToDbUserDao().queryBuilder()
                    .where(DbGroupToDbUserDao.Properties.GroupId.eq(id)).list()) {
                DbUser user = daoSession.getDbUserDao().load(link.getUserId());
                if (user != null) {
                    membersNew.add(user);
                }
            }
            synchronized (this) {
                if (members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    /** Same fallback as Group.getGroupTitle: title, then alternate title, then the members' first names. */
    public String getComputedTitle() {
        return !Strings.isNullOrEmpty(groupTitle) ? groupTitle :
                !Strings.isNullOrEmpty(alternateTitle) ? alternateTitle :
                        Joiner.on(", ").join(Collections2.transform(getMembers(), new Function<DbUser, String>() {
                            @Override
                            public String apply(DbUser user) {
                                return user.getFirstName();
                            }
                        }));
    }

    public String getComputedStatus() {
        return Strings.nullToEmpty(status);
    }

    /** A row without the flag (e.g. one kept from schema 1) counts as inactive. */
    public Boolean getComputedPeriodActive() {
        return Boolean.TRUE.equals(periodActive);
    }
    // KEEP METHODS END

}
