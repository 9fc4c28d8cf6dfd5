/*
 * Turns a raw response into a Status. An HTTP 200 body is parsed with Gson, and any other code
 * yields a Status built from an empty string.
 */
package com.privelia.android.utils.listeners;

import android.util.Pair;

import com.google.gson.Gson;
import com.privelia.android.model.Status;

import java.net.HttpURLConnection;

/**
 * {@link ResponseListener} implementation to parse String rawResponse to Status object.
 */
public abstract class StatusResponseListener implements ResponseListener<Status> {
    @Override
    public Pair<Integer, Status> convert(Pair<Integer, String> rawResponse) {
        if (rawResponse.first == HttpURLConnection.HTTP_OK) {
            return new Pair<>(rawResponse.first, new Gson().fromJson(rawResponse.second, Status.class));
        } else {
            // Only exactly 200 counts as parsable here, so a body sent with 201 or 204 is ignored.
            return new Pair<>(rawResponse.first, new Status(""));
        }
    }
}
