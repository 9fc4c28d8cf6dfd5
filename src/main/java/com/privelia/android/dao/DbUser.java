/*
 * Holds one DB_USER row as plain fields with getters and setters, plus a lazily loaded list of the
 * user's profile images. DbUserDao passes in a DaoSession through __setDaoSession when it attaches
 * the entity. getProfileImages then uses that session's DbProfileImageDao to fetch the images
 * whose userId equals this user's id, and caches the list on the entity.
 */
package com.privelia.android.dao;

import java.util.List;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "DB_USER".
 */
public class DbUser {

    /**
     * Null until saved, when DbUserDao sets it from the row id. getProfileImages passes it as the
     * filter value.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String birthDate;
    private String birthday;
    private String gender;
    private String fb_id;
    private String description;
    private String locale;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until the first getProfileImages call. After that it holds the loaded list, which is
     * not reloaded when image rows change.
     */
    private List<DbProfileImage> profileImages;

    public DbUser() {
    }

    public DbUser(Long id, String firstName, String lastName, String birthDate, String birthday, String gender, String fb_id, String description, String locale) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.birthday = birthday;
        this.gender = gender;
        this.fb_id = fb_id;
        this.description = description;
        this.locale = locale;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Without this call getProfileImages throws, because it needs the session to reach
        // DbProfileImageDao.
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFb_id() {
        return fb_id;
    }

    public void setFb_id(String fb_id) {
        this.fb_id = fb_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DbProfileImage> getProfileImages() {
        // Loads only once: a non-null list is returned as is.
        if (profileImages == null) {
            // A DbUser made with new and never attached by DbUserDao has no session, so the lookup
            // cannot run.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DbProfileImageDao targetDao = daoSession.getDbProfileImageDao();
            // The query runs outside the lock, so two threads calling at the same time may both
            // run it.
            List<DbProfileImage> profileImagesNew = targetDao._queryDbUser_ProfileImages(id);
            synchronized (this) {
                // Rechecks under the lock so that when two loads race, the first list stored is
                // kept and the other result is dropped.
                if(profileImages == null) {
                    profileImages = profileImagesNew;
                }
            }
        }
        return profileImages;
    }

}
