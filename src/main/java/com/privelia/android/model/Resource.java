/*
 * Base for the server models: a Gson-mapped string id, made Serializable for subclasses.
 */
package com.privelia.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Resource implements Serializable {
    @SerializedName("id")
    public String id;

    public void setId(String id) {
        this.id = id;
    }
}
