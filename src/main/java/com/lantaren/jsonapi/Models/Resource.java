package com.lantaren.jsonapi.Models;

/**
 * Base of every JSON:API resource class. Subclasses declare their attributes and relationships as
 * fields, which {@link com.lantaren.jsonapi.JSONApiConverter} fills by reflection.
 */
public abstract class Resource {
    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
