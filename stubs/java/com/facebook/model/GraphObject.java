/*
 * Stand-in for the Facebook Android SDK 3.x model.GraphObject: a JSON object from the Graph API.
 */
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public interface GraphObject {

    /** The named field: a String, Boolean, Number, JSONObject or JSONArray, or null when absent. */
    Object getProperty(String name);

    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();
}
