/*
 * Pairs the primary resources with the errors of one parsed document; both lists are kept as
 * passed, without a copy.
 */
package com.lantaren.jsonapi.Models;

import java.util.List;

/**
 * A parsed JSON:API document: its primary data and its errors.
 */
public class JSONApiObject {
    private final List<Resource> mData;
    private final List<ErrorModel> mErrors;

    public JSONApiObject(List<Resource> data, List<ErrorModel> errors) {
        mData = data;
        mErrors = errors;
    }

    public List<Resource> getData() {
        return mData;
    }

    public boolean hasErrors() {
        // Assumes a non-null errors list, which fromJson always passes.
        return !mErrors.isEmpty();
    }

    public List<ErrorModel> getErrors() {
        return mErrors;
    }

    @Override
    public String toString() {
        return "JSONApiObject{data=" + mData + ", errors=" + mErrors + "}";
    }
}
