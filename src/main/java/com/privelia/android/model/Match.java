/*
 * Represents a chatroom between groups, read by Gson or restored from a Parcel, with its channel
 * names, latest message and the parties taking part. The matched group id and party id are worked
 * out on demand by checking the parties list against the user's group, which comes from
 * SettingsManager when no id is passed, and are then cached in their fields. MatchesComparator
 * orders chats by latest activity, and equality compares channel hashes.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.privelia.android.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Comparator;

public class Match extends Resource implements Parcelable {

    public final static String CHATROOM_TYPE_MATCH = "group_match";
    public final static String CHATROOM_TYPE_INTERNAL = "group_internal";

    @SerializedName("chat_channel")
    private String channelId;

    @SerializedName("chat_message")
    private String messageChannel;

    @SerializedName("chat_feedback")
    private String feedbackChannel;

    @SerializedName("created")
    public String matchedOn;

    /**
     * Not bound to JSON; set by the constructor or derived lazily by getMatchedGroupId and
     * getGroupPartyId.
     */
    public String matchedGroupId;
    public String partyId;

    @SerializedName("chatroom_type")
    public String type;

    @SerializedName("latest_message")
    public Message latestMessage;

    public Group matchedGroup;

    @SerializedName("new_messages")
    public int newMessages;

    @SerializedName("parties")
    public ArrayList<Party> parties = new ArrayList<Party>();

    /**
     * A UI selection flag that is neither bound to JSON nor parceled.
     */
    public boolean selected;

    @SerializedName("seen")
    public boolean seen;

    public Match(String channelId, String messageChannel, String feedbackChanel, String matchedOn, String type,
                 String partyId, String latestMessage, String matchedGroupId, Group group) {
        this.channelId = channelId;
        this.messageChannel = messageChannel;
        this.feedbackChannel = feedbackChanel;
        this.matchedOn = matchedOn;
        this.latestMessage = null;
        this.type = type;
        this.partyId = partyId;
        this.matchedGroupId = matchedGroupId;
        this.matchedGroup = group;

    }

    public String getChatroomChannel() {
        return channelId;
    }

    public String getChannelHash() {
        // Removes every occurrence of chatroom_, so chatroom_abc gives abc; a null channelId
        // throws NullPointerException.
        return channelId.replace("chatroom_", "");
    }

    public String getMessageChannel() {
        return messageChannel;
    }

    public String getFeedbackChannel() {
        return feedbackChannel;
    }


    @Override
    public String toString() {
        //Not very pretty.
        return id;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(messageChannel);
        dest.writeString(feedbackChannel);
        dest.writeString(matchedOn);
        dest.writeString(matchedGroupId);
        dest.writeString(partyId);
        dest.writeString(type);
        // The message is written with the caller's flags and the group with 0; the constructor
        // reads both back in the same order, each with its own class's loader.
        dest.writeParcelable(latestMessage, flags);
        dest.writeParcelable(matchedGroup, 0);
        dest.writeString(id);
        dest.writeList(parties);
    }

    private Match(Parcel in) {
        this.channelId = in.readString();
        this.messageChannel = in.readString();
        this.feedbackChannel = in.readString();
        this.matchedOn = in.readString();
        this.matchedGroupId = in.readString();
        this.partyId = in.readString();
        this.type = in.readString();
        this.latestMessage = in.readParcelable(Message.class.getClassLoader());
        this.matchedGroup = in.readParcelable(Group.class.getClassLoader());
        this.id = in.readString();
        this.parties = in.readArrayList(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
        public Match createFromParcel(Parcel source) {
            return new Match(source);
        }

        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    public static class MatchesComparator implements Comparator<Match> {

        @Override
        public int compare(Match lhs, Match rhs) {
            // Uses the latest message time when there is one and otherwise the match creation
            // time; both chosen strings must be non-null.
            String lhsTime = lhs.latestMessage != null ? lhs.latestMessage.time : lhs.matchedOn;
            String rhsTime = rhs.latestMessage != null ? rhs.latestMessage.time : rhs.matchedOn;

            // The arguments are swapped to give descending string order, so the later time sorts
            // first whenever the time strings sort lexically as they do in time.
            return rhsTime.compareTo(lhsTime);
        }
    }

    public String getMatchedGroupId() {
        return getMatchedGroupId(SettingsManager.getInstance().getCurrentGroup());
    }

    public String getMatchedGroupId(String userGroupId) {
        // For internal chatrooms the user's own group id always wins and overwrites any cached
        // value.
        if (type.equalsIgnoreCase(CHATROOM_TYPE_INTERNAL)) {
            matchedGroupId = userGroupId;
        }

        // Otherwise a missing or empty id is derived once from the parties and kept, so later
        // calls return the cached value even for another userGroupId.
        if (matchedGroupId == null || matchedGroupId.isEmpty()) {
            matchedGroupId = groupIdForMatchedGroup(userGroupId);
        }

        return matchedGroupId;
    }

    public String getGroupPartyId() {
        return getGroupPartyId(SettingsManager.getInstance().getCurrentGroup());
    }

    public String getGroupPartyId(String userGroupId) {
        if (partyId == null || partyId.isEmpty()) {
            partyId = getPartyId(userGroupId);
        }

        return partyId;
    }

    private String groupIdForMatchedGroup(String groupId) {
        // An empty id or a null parties list yields an empty string; otherwise groupId must parse
        // as an int, or parseInt throws NumberFormatException.
        if (groupId.isEmpty() || parties == null) {
            return "";
        }
        int parsedUserGroupId = Integer.parseInt(groupId);
        // Returns the first party of another group: for user group 12 with parties of groups 12
        // and 34 the result is "34".
        for (Party party : parties) {
            if (party.groupId != parsedUserGroupId) {
                return Integer.toString(party.groupId);
            }
        }

        return "";
    }

    /**
     * Finds the user's own party: for group 12 with parties (group 12, party 5) and (group 34,
     * party 9) it returns "5", and an empty string when none matches.
     */
    private String getPartyId(String groupId) {
        int parsedUserGroupId = Integer.parseInt(groupId);
        for (Party party : parties) {
            if (party.groupId == parsedUserGroupId) {
                return Integer.toString(party.partyId);
            }
        }
        return "";
    }

    public Party getPartyForMatchedGroup() {
        return getPartyForMatchedGroup(SettingsManager.getInstance().getCurrentGroup());
    }

    public Party getPartyForMatchedGroup(String userGroupId) {
        if (parties != null) {
            int parsedUserGroupId = Integer.parseInt(userGroupId);

            for (Party p : parties) {
                // Returns the first party of another group, or in an internal chatroom simply the
                // first party; null when parties is null or every party belongs to the user's
                // group.
                if (p.groupId != parsedUserGroupId || type.equalsIgnoreCase(CHATROOM_TYPE_INTERNAL)) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        // Matches compare by channel hash, ignoring case, so two objects for the same chatroom are
        // equal even when their message data differs.
        if (object != null && object instanceof Match && getChannelHash() != null) {
            sameSame = this.getChannelHash().equalsIgnoreCase(((Match) object).getChannelHash());
        }
        return sameSame;
    }
}
