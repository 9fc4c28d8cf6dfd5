/*
 * Gson-mapped holder for one status text, set only through its constructor.
 */
package com.privelia.android.model;

import com.google.gson.annotations.SerializedName;

public class Status {
	@SerializedName("status_text")
    public String statusText;
	
	public Status(String status) {
		statusText = status;
	}
}
