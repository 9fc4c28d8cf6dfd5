/*
 * Represents a public event from the server: images, colour scheme, location with radius, event
 * dates, an availability window and attendance flags, carried between components as a Parcelable.
 * All date strings use the pattern yyyy-MM-dd'T'HH:mm:ssZ, without milliseconds. getDatesString
 * formats the event dates for display in US English, and isActive tests whether today's start of
 * day falls inside the availability window. Equality rests on id alone.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PublicEvent extends Resource implements Parcelable {
	public static final String PUBLIC_EVENT_ATTEND = "attend";
	public static final String PUBLIC_EVENT_LEAVE = "leave";

	@SerializedName("name")
	public String title;

	@SerializedName("discover_spinner_url")
	public String spinnerImageURL;
	
	@SerializedName("discover_background_url")
	public String backgroundImageURL;
	
	@SerializedName("promo_image_url")
	public String promoImageURL;
	
	@SerializedName("color_scheme")
	public String colorScheme;
	
	@SerializedName("longitude")
	public String longitude;

	@SerializedName("latitude")
	public String latitude;

	/**
	 * Boxed so a radius absent from the JSON stays null rather than 0.
	 */
	@SerializedName("radius")
	public Integer radius;
	
	@SerializedName("start_datetime")
	public String startDate;
	
	@SerializedName("end_datetime")
	public String endDate;
	
	@SerializedName("availability_start_datetime")
	public String availabilityStartDate;
	
	@SerializedName("availability_end_datetime")
	public String availabilityEndDate;
	
	@SerializedName("attend_on_create")
	public boolean attendOnCreate;
	
	@SerializedName("attending")
	public boolean attending;
	

	public boolean wasSeen;
	
	/**
	 * Shared static formatters; Joda formatters are immutable. dtfOut prints a zero-padded day and
	 * the full month name, such as "05 March".
	 */
	static DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd MMMM").withLocale(Locale.US);
	/**
	 * Z accepts offsets such as +0200; a string with fractional seconds does not match and parsing
	 * throws.
	 */
	static DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withLocale(Locale.US);
	
	public PublicEvent(String id, String title, String promoImageURL, String backgroundImageURL, String spinnerImageURL, String colorScheme,
			String longitude, String latitude, String startDate, String endDate, String availabilityStartDate, String availabilityEndDate, Integer radius,
			boolean attendOnCreate, boolean attending, boolean wasSeen) {

		this.id = id;
		this.title = title;
		this.promoImageURL = promoImageURL;
		this.backgroundImageURL = backgroundImageURL;
		this.spinnerImageURL = spinnerImageURL;
		this.colorScheme = colorScheme;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
		this.startDate = startDate;
		this.endDate = endDate;
		this.availabilityStartDate = availabilityStartDate;
		this.availabilityEndDate = availabilityEndDate;
		this.attendOnCreate = attendOnCreate;
		this.attending = attending;
		this.wasSeen = wasSeen;
	}
	
	/**
	 * Mirrors writeToParcel order. radius travels as a value, so a missing radius stays null.
	 */
	private PublicEvent(Parcel parcel) {
		id = parcel.readString();
		title = parcel.readString();
		spinnerImageURL = parcel.readString();
		backgroundImageURL = parcel.readString();
		promoImageURL = parcel.readString();
		colorScheme = parcel.readString();
		longitude = parcel.readString();
		latitude = parcel.readString();
		radius = (Integer) parcel.readValue(Integer.class.getClassLoader());
		startDate = parcel.readString();
		endDate = parcel.readString();
		availabilityStartDate =  parcel.readString();
		availabilityEndDate = parcel.readString();
		attendOnCreate = parcel.readByte() != 0;
		attending = parcel.readByte() != 0;
		wasSeen = parcel.readByte() !=0;
	}
	
	public String getDatesString(){
		// Either string failing to match dtfIn makes parseDateTime throw IllegalArgumentException.
		DateTime startDateTime =  dtfIn.parseDateTime(this.startDate);
		DateTime endDateTime =  dtfIn.parseDateTime(this.endDate);
		
		// Only day and month are compared: the 5th to the 5th of March gives "05 March", and the
		// 5th to the 7th gives "05 March - 07 March".
		if (startDateTime.getDayOfMonth() == endDateTime.getDayOfMonth() && startDateTime.getMonthOfYear() == endDateTime.getMonthOfYear()){
			return this.dtfOut.print(startDateTime);
		} else {
			return String.format("%s - %s", this.dtfOut.print(startDateTime), this.dtfOut.print(endDateTime));
		}
		
		
	}
	
	public boolean isActive() {
		DateTime today = new DateTime();
        // Truncating to local midnight means a window that starts later today tests inactive
        // today, while one that ends later today tests active.
        today = today.toLocalDate().toDateTimeAtStartOfDay();
		
		DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withLocale(Locale.US);
		
		DateTime fromDateTime =  dtfIn.parseDateTime(this.availabilityStartDate);
		DateTime toDateTime =  dtfIn.parseDateTime(this.availabilityEndDate);
		
		// Both ends are inclusive.
		return ((fromDateTime.getMillis() <= today.getMillis()) && (today.getMillis() <= toDateTime.getMillis()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor field for field; moving one write shifts
		// every later read.
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(spinnerImageURL);
		dest.writeString(backgroundImageURL);
		dest.writeString(promoImageURL);
		dest.writeString(colorScheme);
		dest.writeString(longitude);
		dest.writeString(latitude);
		// writeValue writes a type tag first, so a null radius survives and readValue hands back
		// an Integer.
		dest.writeValue(radius);
		dest.writeString(startDate);
		dest.writeString(endDate);
		dest.writeString(availabilityStartDate);
		dest.writeString(availabilityEndDate);
		// Booleans travel as bytes, 1 for true and 0 for false.
		dest.writeByte((byte) (attendOnCreate ? 1 : 0));
		dest.writeByte((byte) (attending ? 1 : 0));
		dest.writeByte((byte) (wasSeen ? 1 : 0));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PublicEvent that = (PublicEvent) o;

		// Case-insensitive: ids "AbC" and "abc" compare equal.
		if (!id.equalsIgnoreCase(that.id)) return false;

		return true;
	}

	public static final Parcelable.Creator<PublicEvent> CREATOR = new Parcelable.Creator<PublicEvent>() {
		public PublicEvent createFromParcel(Parcel in) {
			return new PublicEvent(in);
		}

		public PublicEvent[] newArray(int size) {
			return new PublicEvent[size];
		}
	};
}
