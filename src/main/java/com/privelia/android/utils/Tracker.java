package com.privelia.android.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's event log: events and the user's profile properties go to the log. Called from any
 * thread; it never throws.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static Tracker sInstance;
    private final JSONObject mProfile = new JSONObject();

    private Tracker() {
    }

    public static synchronized Tracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Tracker();
        }
        return sInstance;
    }

    public void track(String event) {
        track(event, null);
    }

    public synchronized void track(String event, JSONObject properties) {
        Log.i(TAG, properties == null ? event : event + " " + properties);
    }

    /**
     * Adds the properties to the profile, keeping any value already set for a key.
     */
    public synchronized void setOnce(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                if (!mProfile.has(key)) mProfile.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Profile property not set", e);
        }
        Log.i(TAG, "Profile " + mProfile);
    }
}
