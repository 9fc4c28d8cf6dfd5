package com.privelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this install, made on first use and kept in its own preferences file so that
 * clearing the settings does not change it.
 */
public final class DeviceUUID {
    private static final String PREFS_NAME = "device_uuid";
    private static final String KEY_UUID = "device_uuid";
    private static DeviceUUID sInstance;
    private final UUID mUUID;

    private DeviceUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_UUID, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, stored).commit();
        }
        mUUID = UUID.fromString(stored);
    }

    public static synchronized DeviceUUID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceUUID(context.getApplicationContext());
        }
        return sInstance;
    }

    public UUID getDeviceUUID() {
        return mUUID;
    }
}
