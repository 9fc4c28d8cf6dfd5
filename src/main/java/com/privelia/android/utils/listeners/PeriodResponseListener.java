/*
 * Turns a raw response into a Period. An HTTP 200 body is parsed with Gson, and any other code
 * yields a default-constructed Period.
 */
package com.privelia.android.utils.listeners;

import android.util.Pair;

import com.google.gson.Gson;
import com.privelia.android.model.Period;

import java.net.HttpURLConnection;

/**
 * {@link ResponseListener} implementation for getting Period for user.
 */
public abstract class PeriodResponseListener implements ResponseListener<Period> {
    @Override
    public Pair<Integer, Period> convert(Pair<Integer, String> rawResponse) {
        if (rawResponse.first == HttpURLConnection.HTTP_OK) {
            return new Pair<>(rawResponse.first, new Gson().fromJson(rawResponse.second, Period.class));
        } else {
            // Only exactly 200 is parsed, so a 201 or 204 also lands here. On this path callers
            // get a non-null Period rather than null.
            return new Pair<>(rawResponse.first, new Period());
        }
    }
}
