/*
 * Maps a "chatrooms" JSON:API resource onto fields through @SerialName and tells apart the parties
 * it holds. getOwnParty and getOtherParty compare each party's group id, ignoring case, with the
 * current group id read from SettingsManager on every call.
 */
package com.privelia.android.model.jsonapi;

import com.lantaren.jsonapi.Annotations.SerialName;
import com.lantaren.jsonapi.Annotations.Type;
import com.lantaren.jsonapi.Models.JSONList;
import com.lantaren.jsonapi.Models.Resource;
import com.privelia.android.utils.SettingsManager;

@Type("chatrooms")
public class Chatroom extends Resource {

    public static final int CHATROOM_TYPE_MATCH = 1;
    public static final int CHATROOM_TYPE_INTERNAL = 2;

    @SerialName("latest_message")
    private Message latestMessage;
    @SerialName("chat_channel")
    private String channel;
    @SerialName("chat_message")
    private String message;
    @SerialName("chat_feedback")
    private String feedback;
    @SerialName("chatroom_type")
    private String type;

    @SerialName("seen")
    private boolean wasSeen;
    @SerialName("new_messages")
    private int newMessages;

    @SerialName("parties")
    public JSONList<Party> parties;

    public Message getLatestMessage() {
        return latestMessage;
    }

    public String getChannel() {
        return channel;
    }

    public String getMessage() {
        return message;
    }

    public String getFeedback() {
        return feedback;
    }

    public int getNewMessages() {
        return newMessages;
    }

    public boolean isWasSeen() {
        return wasSeen;
    }

    /**
     * Walks parties in list order and returns the first whose group id matches the current group.
     * Returns null when parties is null or no party matches. Every party needs a group with an id,
     * since both are dereferenced.
     */
    public Party getOwnParty() {
        if (this.parties != null) {
            String currentGroupId = SettingsManager.getInstance().getCurrentGroup();

            for (Party party : this.parties) {
                if (party.getGroup().getId().equalsIgnoreCase(currentGroupId)) {
                    return party;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first party whose group id differs, so parties [own, other] give other. Returns
     * null when parties is null or every party belongs to the current group.
     */
    public Party getOtherParty() {
        if (this.parties != null) {
            String currentGroupId = SettingsManager.getInstance().getCurrentGroup();

            for (Party party : this.parties) {
                if (!party.getGroup().getId().equalsIgnoreCase(currentGroupId)) {
                    return party;
                }
            }
        }

        return null;
    }
}
