/*
 * Describes one party of a chatroom as a "parties" resource: its group, title, have_media kept as
 * a String, and two avatar sizes. Chatroom compares getGroup().getId() with the current group to
 * pick its own or the other party.
 */
package com.privelia.android.model.jsonapi;

import com.lantaren.jsonapi.Annotations.SerialName;
import com.lantaren.jsonapi.Annotations.Type;
import com.lantaren.jsonapi.Models.Resource;

@Type("parties")
public class Party extends Resource {

    private Group group;

    private String title;

    @SerialName("have_media")
    private String hasMedia;

    @SerialName("avatar_210")
    private String avatar210;

    @SerialName("avatar_390")
    private String avatar390;

    public Group getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getHasMedia() {
        return hasMedia;
    }

    public String getAvatar210() {
        return avatar210;
    }

    public String getAvatar390() {
        return avatar390;
    }
}
