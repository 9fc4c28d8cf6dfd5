package com.privelia.android.utils.listeners;

import android.util.Pair;

/**
 * {@link ResponseListener} implementation for simple requests.
 */
public class SimpleResponseListener implements ResponseListener<String> {

    /**
     * Passes the raw body through unchanged. Both callbacks do nothing, so subclasses override
     * only what they need.
     */
    @Override
    public void onRequestSucceeded(Pair<Integer, String> response) {
        // to be overridden
    }

    @Override
    public void onRequestFailed(Pair<Integer, String> response) {
        // to be overridden
    }

    @Override
    public Pair<Integer, String> convert(Pair<Integer, String> rawResponse) {
        return rawResponse;
    }
}
