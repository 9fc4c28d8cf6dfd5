/*
 * Stand-in for the Facebook Android SDK 3.x Response: the outcome of a Graph Request, either the
 * answer's JSON as a GraphObject (also usable as a GraphUser) or a FacebookRequestError.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Response {

    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mGraphObject = null;
        mError = error;
    }

    /** A 2xx answer gives the graph object (none when the body is not a JSON object); others an error. */
    Response(int status, String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            json = null;
        }
        if (status >= 200 && status < 300) {
            mGraphObject = json == null ? null : new Json(json);
            mError = null;
        } else {
            JSONObject error = json == null ? null : json.optJSONObject("error");
            mGraphObject = null;
            // The error keeps only the HTTP status and the answer's error message, or the raw body
            // when there is none; the SDK also reads the error's code and type.
            mError = new FacebookRequestError(status, error == null ? body : error.optString("message"));
        }
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        // Casts the one JSON wrapper instead of making a proxy as the SDK does, so only
        // GraphObject and GraphUser work here; any other interface throws ClassCastException.
        return mGraphObject == null ? null : graphObjectClass.cast(mGraphObject);
    }

    public FacebookRequestError getError() {
        return mError;
    }

    private static final class Json implements GraphUser {

        private final JSONObject mJson;

        Json(JSONObject json) {
            mJson = json;
        }

        @Override
        public Object getProperty(String name) {
            Object value = mJson.opt(name);
            return value == JSONObject.NULL ? null : value;
        }

        @Override
        public Map<String, Object> asMap() {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = mJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, getProperty(key));
            }
            return map;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return mJson;
        }

        private String string(String name) {
            Object value = getProperty(name);
            return value == null ? null : value.toString();
        }

        @Override
        public String getId() {
            return string("id");
        }

        @Override
        public String getFirstName() {
            return string("first_name");
        }

        @Override
        public String getLastName() {
            return string("last_name");
        }

        @Override
        public String getLink() {
            return string("link");
        }
    }
}
