/*
 * Stand-in for the Facebook Android SDK 3.x FacebookRequestError: why a Graph Request failed,
 * with its HTTP status (-1 when no answer came).
 */
package com.facebook;

public class FacebookRequestError {

    private final int mRequestStatusCode;
    private final String mErrorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        mRequestStatusCode = requestStatusCode;
        mErrorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return mRequestStatusCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + mRequestStatusCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
