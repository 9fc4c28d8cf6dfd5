/*
 * Plain holder for a profile image record: a key, an image URL, a profile flag and the id of the
 * user it belongs to, with every field nullable.
 */
package com.privelia.android.dao;

public class DbProfileImage {

    /**
     * Null marks an object that has no key yet.
     */
    private Long id;
    private String url;
    /**
     * Boxed, so null stands apart from false.
     */
    private Boolean isProfile;
    private Long userId;

    public DbProfileImage() {
    }

    public DbProfileImage(Long id) {
        this.id = id;
    }

    public DbProfileImage(Long id, String url, Boolean isProfile, Long userId) {
        this.id = id;
        this.url = url;
        this.isProfile = isProfile;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getIsProfile() {
        return isProfile;
    }

    public void setIsProfile(Boolean isProfile) {
        this.isProfile = isProfile;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
