/*
 * Carries per-group counters read by Gson, keyed by group_id: total and new matches, new messages
 * and unseen notifications.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GroupNotification extends Resource implements Parcelable {

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("matches_count")
    public int totalMatches;

    @SerializedName("new_matches")
    public int newMatches;

    @SerializedName("new_messages")
    public int newMessages;

    /**
     * Bound to the notifications key, which holds a count here rather than a list.
     */
    @SerializedName("notifications")
    public int unseenNotifications;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
