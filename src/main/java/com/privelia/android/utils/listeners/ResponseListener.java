package com.privelia.android.utils.listeners;

import android.util.Pair;

/**
 * Interface to determine a request response convert and to handle a result data in a callback as a POJO.
 *
 * @param <T> the result object type
 */
public interface ResponseListener<T> {

    /**
     * Executed when request is completed and is with success
     *
     * @param response - response, containing Response Code and Result Object
     */
    void onRequestSucceeded(Pair<Integer, T> response);

    /**
     * Executed when request is completed and has error
     *
     * @param response - response, containing Response Code and Result Object
     */
    void onRequestFailed(Pair<Integer, T> response);

    /**
     * Executed when the server raw response is obtained. It serves as
     * a pre-processing step that takes an input in a form gained from the network call.
     *
     * @param response - response, containing raw Result Object
     * @return - result response with T type of Result Object for further processing
     */
    Pair<Integer, T> convert(Pair<Integer, String> response);
}
