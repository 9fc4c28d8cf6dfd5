/*
 * Holds one party from the server, mapped by Gson and carried between components as a Parcelable,
 * with the party's last-check time kept in SharedPreferences. The private Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and isLoading is not parceled, so it
 * comes back false. hasMedia() decides from the last entry of messages alone, using
 * Message.isExpired().
 */
package com.privelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Party extends Resource implements Parcelable {
	/**
	 * Name of the SharedPreferences file; inside it each key is a partyId in decimal and each
	 * value is epoch milliseconds.
	 */
	public static String PREFS_NAME = "com.privelia.android.model.Party";
	@SerializedName("have_media")
	public boolean hasMedia;
	@SerializedName("party_id")
	public int partyId;
	@SerializedName("group_id")
	public int groupId;
	@SerializedName("avatar_210")
	public String avatar210;
	@SerializedName("avatar_390")
	public String avatar390;
	@SerializedName("alternative_title")
	public String alternateTitle;
	@SerializedName("title")
	public String title;
	public ArrayList<Message> messages;
	
	// loading state of the party
	public boolean isLoading = false;

	public Party(){}
	
	/**
	 * messages is read with this class's loader so the Message creator can be found.
	 */
	private Party(Parcel in) {
		hasMedia = in.readByte() != 0;
		partyId = in.readInt();
		groupId = in.readInt();
		avatar210 = in.readString();
		avatar390 = in.readString();
		alternateTitle = in.readString();
		title = in.readString();
		messages = in.readArrayList(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (hasMedia ? 1 : 0));
		dest.writeInt(partyId);
		dest.writeInt(groupId);
		dest.writeString(avatar210);
		dest.writeString(avatar390);
		dest.writeString(alternateTitle);
		dest.writeString(title);
		dest.writeList(messages);
	}
	
    public static final Parcelable.Creator<Party> CREATOR = new Parcelable.Creator<Party>() {
        public Party createFromParcel(Parcel in) {
            return new Party(in);
        }

        public Party[] newArray(int size) {
            return new Party[size];
        }
    };
	/**
	 * A null or empty list gives false. Otherwise only the last message counts: if it has media
	 * with ttl 60 sent 30 seconds ago, the result is true whatever earlier messages hold. The
	 * have_media field is not consulted here.
	 */
	public boolean hasMedia() {
		ArrayList<Message> activeMessages = getActiveMessages();
		return (activeMessages != null && activeMessages.size()!= 0) ? !(activeMessages.get(activeMessages.size() - 1)).isExpired() : false;
	}

	private ArrayList<Message> getActiveMessages() {
		return this.messages;
	}

	/**
	 * Returns the same list reference as messages, unfiltered.
	 */
	public ArrayList<Message> getUnseenMessages() {
		return getActiveMessages();
	}

	public void setLastCheck(Context context) {

		// commit() writes synchronously; party 42 is stored under key "42".
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(Integer.toString(this.partyId), DateTime.now().getMillis()).commit();

	}

	public DateTime getLastCheck(Context context) {

		// A party never checked has no key, so the default 0 gives epoch millisecond 0.
		return new DateTime(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(Integer.toString(this.partyId), 0));

	}

	public String getTitle() {
		// title wins when non-empty, then alternateTitle, else the empty string, so the result is
		// never null.
		return (!Strings.isNullOrEmpty(title)) ? title : (!Strings.isNullOrEmpty(alternateTitle)) ? alternateTitle : "";
	}
}
