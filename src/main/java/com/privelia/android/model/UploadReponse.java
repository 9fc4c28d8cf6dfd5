/*
 * Adds Gson-mapped url and preview strings to the inherited Resource id.
 */
package com.privelia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response of an upload.
 */
public class UploadReponse extends Resource {
    @SerializedName("url")
    public String url;

    @SerializedName("preview")
    public String preview;

}
