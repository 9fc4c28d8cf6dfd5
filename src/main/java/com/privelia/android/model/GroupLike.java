/*
 * Holds the result of liking a group: a status string to compare with the liked and match
 * constants and, when there is a match, the chatroom channel Gson reads from the match object.
 */
package com.privelia.android.model;

import com.google.gson.annotations.SerializedName;

public class GroupLike {

    @SerializedName("status")
    public String status;

    @SerializedName("match")
    public GroupMatch match;

    public GroupLike(String status, GroupMatch match) {
        this.status = status;
        this.match = match;
    }

    public final static String GROUP_LIKE_LIKE = "liked";
    public final static String GROUP_LIKE_MATCH = "match";

    public static class GroupMatch {

        @SerializedName("chatroom_channel")
        public String channel;
    }
}
