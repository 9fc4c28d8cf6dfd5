package com.privelia.android.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.privelia.android.BuildConfig;
import com.privelia.android.utils.Constants;

/**
 * Keeps the GCM registration id. An id stored by another app version counts as none, since GCM
 * asks apps to register again after an update.
 */
public final class GCMUtilities {
    private GCMUtilities() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(GCMUtilities.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return the stored registration id, or "" when there is none
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE) != BuildConfig.VERSION_CODE) {
            return "";
        }
        return prefs.getString(Constants.PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String regId) {
        getPreferences(context).edit()
                .putString(Constants.PROPERTY_REG_ID, regId)
                .putInt(Constants.PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                .apply();
    }
}
