package com.privelia.android.utils.listeners;

import com.privelia.android.model.Group;

/**
 * Notified for a retrieved group result from a service request.
 */
public interface OnGroupRetrievedListener {
    /**
     * Called when a group has finished extraction.
     * @param group a retrieved {@link Group} object
     * @param success a success flag of the retrieval
     */
     void onGroupRetrieved(final Group group, final boolean success);
}
