/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely to get updates.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    long mFastestInterval = -1;
    int mNumUpdates = Integer.MAX_VALUE;
    /**
     * Defaults to 0, not PRIORITY_BALANCED_POWER_ACCURACY as in Play services.
     */
    int mPriority;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
