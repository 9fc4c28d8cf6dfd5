package com.privelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.privelia.android.database.DatabaseHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message is read from and written to a Parcel field by field, so the private Parcel constructor
 * and writeToParcel must list the fields in the same order.
 */
public class Message extends Resource implements Parcelable {
	public static final String MESSAGES = "messages";
	public static final String MESSAGE_ACTION = "msg";

	@SerializedName("value")
	public String value;

	@SerializedName("timestamp")
	public String time;

	@SerializedName("user_id")
	public int senderId;

	@SerializedName("party_id")
	public int partyId;
	
	/**
	 * The media belonging to this Message.
	 */
	@SerializedName("media")
	public ArrayList<Media> media = new ArrayList<Media>();
	
	/**
     * The action attached to the message. e.g. "msg".
     */
	@SerializedName("action")
	public String action;
	
	/**
     * The User who sent this message.
     */
	public User sender;
	
	/**
	 * Signifies whether this message was seen.
	 */
	public boolean wasSeen = false;


	/**
	 * Reads fields in the order writeToParcel writes them. sender and action are not parceled, so
	 * a copy has them null and getSender reloads the sender.
	 */
	private Message(Parcel parcel) {
		value = parcel.readString();
		time = parcel.readString();
		senderId = parcel.readInt();
		partyId = parcel.readInt();
		id = parcel.readString();
		media = parcel.readArrayList(getClass().getClassLoader());
		wasSeen = parcel.readInt() == 1;
	}

	public Message(String id, String value, String time, int senderID, int partyID, boolean wasSeen){
		this.id = id;
		this.value = value;
		this.time = time;
		this.senderId = senderID;
		this.partyId = partyID;
		this.wasSeen = wasSeen;
	}

	/**
	 * Only id and value are read. The other fields keep their defaults: an empty media list, zero
	 * ids, and a null time.
	 */
	public Message(JSONObject json) throws JSONException{
		this.id = json.getString("id");
		this.value = json.getString("value");
	}

	/**
	 * True only when the list is non-null, non-empty and every item is image/jpeg or video/mp4. A
	 * single item of any other type makes the whole message count as having no media.
	 */
	public boolean hasMedia() {
		boolean hasMedia = false;
		if (this.media != null) {
			// only jpeg images and mp4 videos count as media
			for (Media media : this.media) {
				if (!(media.contentType.equalsIgnoreCase("image/jpeg") || media.contentType.equalsIgnoreCase("video/mp4"))) {
					return hasMedia;
				}
			}

			if (this.media.size() > 0) {
				hasMedia = true;
			}
		}

		return hasMedia;
	}
	
	@Override
	public String toString() {
		return this.value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(time);
		dest.writeInt(senderId);
		dest.writeInt(partyId);
		dest.writeString(id);
		dest.writeList(media);
		dest.writeInt(wasSeen ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		// Messages are equal by id, ignoring case. A message with a null id equals nothing.
		if (o != null && o instanceof Message) {
			if (id != null) {
				equals = id.equalsIgnoreCase(((Message) o).id);
			}
		}
		return equals;
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	/**
     * Gets the People who sent this message.
     * @param context The context.
     * @return The people who sent this.
     */
    public User getSender(Context context) {
        // The sender is looked up in the database once and then cached in sender for later calls.
        if (this.sender == null) {
            this.sender = DatabaseHelper.getInstance(context).getUserById(Integer.toString(this.senderId));
        }

        return this.sender;
    }
	
	/**
	 * Returns whether the media is expired.
	 * @return The expired state.
	 */
	public boolean isExpired() {
		// A message without qualifying media always counts as expired.
		boolean isExpired = true;
		//if the message has a media, test the ttl
		if (hasMedia()) {
			DateTime messageTimeStamp = getTimestamp();
			// ttl is taken in seconds and only the first media item's ttl is used. For example,
			// ttl 10 makes the message expire 10,000 ms after its timestamp.
			long messageTimeStampMilis = messageTimeStamp.getMillis() + 1000 * this.media.get(0).ttl;
			DateTime todayTimeStamp = new DateTime();
			isExpired = messageTimeStampMilis < todayTimeStamp.getMillis();
		}
		return isExpired;
	}
	
	/**
     * Gets the timestamp as DateTime.
     * @return The timestamp as DateTime.
     */
    public DateTime getTimestamp() {
        // The pattern requires milliseconds and a numeric offset. A timestamp without ".SSS" fails
        // to parse and throws.
        DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return dtfIn.parseDateTime(this.time);
    }
}
