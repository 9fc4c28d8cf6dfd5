package com.privelia.android.utils.listeners;

import android.util.Log;
import android.util.Pair;

import com.privelia.android.utils.ConnectionManager;

import java.util.ArrayList;

/**
 * Abstract {@link ResponseListener} implementation to parse request response String data to the pojo.
 * Implementor must provide the parsing of the raw response into a list.
 *
 * @param <T> a type of item in the list
 */
public abstract class ParserResponseListener<T>
        implements ResponseListener<ArrayList<T>> {

    @Override
    public Pair<Integer, ArrayList<T>> convert(Pair<Integer, String> rawResponse) {
        ArrayList<T> response = null;

        // Parsing runs only for codes ConnectionManager counts as successful.
        if (ConnectionManager.isResponseCodeSuccessful(rawResponse.first)) {
            try {
                response = convert(rawResponse.second);

            } catch (Exception exception) {
                Log.d(ParserResponseListener.class.getSimpleName(), "convert finished with error:" + exception.getMessage(), exception);
            }
        }

        // The original code is always kept. The body is null for unsuccessful codes or when
        // parsing throws, so callers must null-check it.
        return Pair.create(rawResponse.first, response);
    }

    /**
     *
     * @param rowResponse the JSON string of data for parsing
     * @return the extracted data in a list
     */
    protected abstract ArrayList<T> convert(final String rowResponse);
}
