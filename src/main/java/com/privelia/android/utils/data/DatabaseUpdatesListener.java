package com.privelia.android.utils.data;

/**
 * Implemented by objects that want to receive database updates.
 * Override {@code onReloadDataFromDatabase} to react on an update call.
 */
public interface DatabaseUpdatesListener {
    /**
     * Takes no arguments, so implementers reload everything they show.
     */
    void onReloadDataFromDatabase();
}
