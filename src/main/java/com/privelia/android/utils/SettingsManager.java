/*
 * Reads and writes the app's settings in one private SharedPreferences file named "settings". The
 * file is fetched from the application context on every access, so the singleton itself holds no
 * cached values. Each write goes through apply(), so later reads see the new value at once while
 * the disk write finishes in the background. A missing key reads as a fixed default: "" for
 * strings, and a per-setting value for ints and booleans.
 */
package com.privelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.Heaps;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's persisted settings: current user and group, discover filters, one-time hints.
 */
public final class SettingsManager {
    private static final String PREFS_NAME = "settings";
    /**
     * Key for an override of the API address; when it is absent, getBaseURL falls back to
     * Constants.BASE_API_URL.
     */
    private static final String BASE_URL = "base_url";
    /**
     * Defaults for the discover age filter when none is stored; nothing here checks that the
     * minimum stays below the maximum.
     */
    private static final int DEFAULT_MIN_YEARS = 18;
    private static final int DEFAULT_MAX_YEARS = 99;
    /** Seconds an uploaded photo or video stays viewable. */
    private static final int MEDIA_TTL = 24 * 60 * 60;
    /**
     * Created lazily by getInstance, which is synchronized so that threads calling it at the same
     * moment get the same instance.
     */
    private static SettingsManager sInstance;

    public static synchronized SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    /**
     * Needs Heaps.getAppContext() to return a context, so settings cannot be read before that is
     * available; Android returns the same SharedPreferences object for a given name within a
     * process, so repeated calls are cheap.
     */
    private SharedPreferences prefs() {
        return Heaps.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "", so callers cannot tell an unset value from a stored empty string.
     */
    private String getString(String key) {
        return prefs().getString(key, "");
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    private void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * Returns "" when no group has been chosen or after clearCurrentGroup.
     */
    public String getCurrentGroup() {
        return getString(Constants.GROUP_ID);
    }

    public void setCurrentGroup(String groupId) {
        put(Constants.GROUP_ID, groupId);
    }

    /**
     * Removing the key and storing "" both read back as "".
     */
    public void clearCurrentGroup() {
        prefs().edit().remove(Constants.GROUP_ID).apply();
    }

    public String getCurrentUserServerId() {
        return getString(Constants.USER_SERVER_ID);
    }

    public void setCurrentUserServerId(String id) {
        put(Constants.USER_SERVER_ID, id);
    }

    public String getCurrentUserFacebookId() {
        return getString(Constants.USER_FACEBOOK_ID);
    }

    public void setCurrentUserFacebookId(String id) {
        put(Constants.USER_FACEBOOK_ID, id);
    }

    /**
     * Both ids are removed in one edit, so they disappear together.
     */
    public void clearCurrentUser() {
        prefs().edit().remove(Constants.USER_SERVER_ID).remove(Constants.USER_FACEBOOK_ID).apply();
    }

    public int getMinYears() {
        return prefs().getInt(Constants.MIN_YEAR, DEFAULT_MIN_YEARS);
    }

    public void setMinYears(int years) {
        put(Constants.MIN_YEAR, years);
    }

    public int getMaxYears() {
        return prefs().getInt(Constants.MAX_YEAR, DEFAULT_MAX_YEARS);
    }

    public void setMaxYears(int years) {
        put(Constants.MAX_YEAR, years);
    }

    /**
     * All three group types are visible by default.
     */
    public boolean isCanSeeMaleGroups() {
        return prefs().getBoolean(Constants.CAN_SEE_MALE_GROUPS, true);
    }

    public void setCanSeeMaleGroups(boolean canSee) {
        put(Constants.CAN_SEE_MALE_GROUPS, canSee);
    }

    public boolean isCanSeeFemaleGroups() {
        return prefs().getBoolean(Constants.CAN_SEE_FEMALE_GROUPS, true);
    }

    public void setCanSeeFemaleGroups(boolean canSee) {
        put(Constants.CAN_SEE_FEMALE_GROUPS, canSee);
    }

    public boolean isCanSeeMixedGroups() {
        return prefs().getBoolean(Constants.CAN_SEE_MIXED_GROUPS, true);
    }

    public void setCanSeeMixedGroups(boolean canSee) {
        put(Constants.CAN_SEE_MIXED_GROUPS, canSee);
    }

    /**
     * The group types discover shows, comma-joined from "male", "female" and "mixed" (the browse
     * "type" parameter); "" when none is allowed.
     */
    public String getGroupMix() {
        // With male off and female and mixed on, this gives "female,mixed"; with all three off,
        // the joined list is "".
        List<String> types = new ArrayList<>();
        if (isCanSeeMaleGroups()) types.add("male");
        if (isCanSeeFemaleGroups()) types.add("female");
        if (isCanSeeMixedGroups()) types.add("mixed");
        return TextUtils.join(",", types);
    }

    public boolean isCanTakeInAppVibrations() {
        return prefs().getBoolean(Constants.CAN_TAKE_IN_APP_VIBRATIONS, true);
    }

    public void setCanTakeInAppVibrations(boolean canTake) {
        put(Constants.CAN_TAKE_IN_APP_VIBRATIONS, canTake);
    }

    /**
     * @return the stored home tab, or -1 when none is stored
     */
    public int getCurrentTab() {
        return prefs().getInt(Constants.CURRENT_TAB, -1);
    }

    public void setCurrentTab(int tab) {
        put(Constants.CURRENT_TAB, tab);
    }

    public String getOnboardStatus() {
        return getString(Constants.ONBOARD_STATUS);
    }

    public void setOnboardStatus(String status) {
        put(Constants.ONBOARD_STATUS, status);
    }

    public boolean getShowSomebodyLikedYou() {
        return prefs().getBoolean(Constants.SOMEONE_LIKED, false);
    }

    public void setShowSomebodyLikedYou(boolean show) {
        put(Constants.SOMEONE_LIKED, show);
    }

    /**
     * The caller supplies the key, which shares the same file and namespace as every other setting
     * here.
     */
    public boolean getEditedDates(String key) {
        return prefs().getBoolean(key, false);
    }

    public void setEditedDates(boolean edited, String key) {
        put(key, edited);
    }

    /**
     * The dates are stored as a JSON array; the default "[]" yields an empty list.
     */
    public List<String> getCurrentDates() {
        return new Gson().fromJson(prefs().getString(Constants.GROUP_DATES, "[]"),
                new TypeToken<ArrayList<String>>() {}.getType());
    }

    public String getPeriod() {
        return getString(Constants.GROUP_PERIOD);
    }

    /**
     * Dates and period are written in one edit, so a reader never sees one updated without the
     * other.
     */
    public void saveCurrentDates(List<String> dates, String period) {
        prefs().edit().putString(Constants.GROUP_DATES, new Gson().toJson(dates))
                .putString(Constants.GROUP_PERIOD, period).apply();
    }

    public String getLatitude() {
        return getString(Constants.LATITUDE);
    }

    public String getLongitude() {
        return getString(Constants.LONGITUDE);
    }

    /**
     * The coordinates are stored as text via String.valueOf, so 52.37 becomes "52.37"; the getters
     * return "" until this is first called.
     */
    public void setCurrentLocation(double latitude, double longitude) {
        prefs().edit().putString(Constants.LATITUDE, String.valueOf(latitude))
                .putString(Constants.LONGITUDE, String.valueOf(longitude)).apply();
    }

    /**
     * The like and dislike hints start as true and are switched to false once the hint is used;
     * the hello and balloon flags work the other way, starting false and being set to true.
     */
    public boolean isFirstLike() {
        return prefs().getBoolean(Constants.FIRST_LIKE, true);
    }

    public void setFirstLike() {
        put(Constants.FIRST_LIKE, false);
    }

    public boolean isFirstDislike() {
        return prefs().getBoolean(Constants.FIRST_DISLIKE, true);
    }

    public void setFirstDislike() {
        put(Constants.FIRST_DISLIKE, false);
    }

    public boolean hasMadeFirstHello() {
        return prefs().getBoolean(Constants.FIRST_HELLO, false);
    }

    public void setFirstHello() {
        put(Constants.FIRST_HELLO, true);
    }

    public boolean hasSeenBallon() {
        return prefs().getBoolean(Constants.FIRST_BALLON, false);
    }

    public void setFirstSeen() {
        put(Constants.FIRST_BALLON, true);
    }

    public void setWasFirstAddFromFacebook() {
        put(Constants.FIRST_ADD_FRIEND, true);
    }

    /**
     * A constant that is never stored, so clear() does not affect it: 24*60*60 = 86400 seconds.
     */
    public int getMediaTTL() {
        return MEDIA_TTL;
    }

    public String getBaseURL() {
        return prefs().getString(BASE_URL, Constants.BASE_API_URL);
    }

    public void setBaseURL(String url) {
        put(BASE_URL, url);
    }

    /**
     * Wipes every key in the file, including the current user, the hint flags and any base URL
     * override.
     */
    public void clear() {
        prefs().edit().clear().apply();
    }
}
