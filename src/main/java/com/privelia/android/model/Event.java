/*
 * Wraps an event id and its date string, and turns the date into a millisecond timestamp or short
 * display labels by parsing it with a shared formatter from Utilities. Two of the parsing methods
 * first set Joda's process-wide default zone to UTC, and that zone also decides what "today" means
 * in the comparisons. Equality and hashing use the date alone, and instances travel as
 * Parcelables.
 */
package com.privelia.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.privelia.android.R;
import com.privelia.android.utils.Utilities;

import java.text.DateFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class Event extends Resource implements Parcelable {

    @SerializedName("date")
    public String date;

    @SerializedName("id")
    public String id;

    public Event(String id, String date) {
        this.id = id;
        this.date = date;
    }


    public long getTimestamp() {
        // This changes the default zone for the whole process, not only this call, so any later
        // DateTime or LocalDate built without a zone uses UTC.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        DateTime datTime = Utilities.dateFormaterWithSecond.parseDateTime(date);
        return datTime.getMillis();
    }

    public String getFormatedDate() {
        DateTimeZone.setDefault(DateTimeZone.UTC);
        DateTime currentDate = Utilities.dateFormaterWithSecond.parseDateTime(date);
        String eventDate = "";
        // new LocalDate() reads today in the default zone, here UTC, so near midnight local time
        // the label can differ from the device's date.
        if(currentDate.toLocalDate().equals(new LocalDate())) {
            eventDate = "Today";
        } else {
            int day = currentDate.getDayOfMonth();
            // getMonthOfYear runs from 1 to 12 while the months array is 0-based, hence the minus
            // one; month 3 gives index 2, the third English month name.
            String month = (new DateFormatSymbols(Locale.US).getMonths())[currentDate.getMonthOfYear() - 1];
            eventDate = "" + day + " " + month;
        }
        return eventDate;
    }

    public String getFormatedDateWithEnter(Context context) {
        // This method does not set the default zone, so it uses whatever zone is current, which is
        // UTC once either method above has run.
        DateTime currentDate = Utilities.dateFormaterWithSecond.parseDateTime(date);
        String eventDate = "";
        if(currentDate.toLocalDate().equals(new LocalDate())) {
            eventDate = context.getResources().getString(R.string.today);
        } else {
            int day = currentDate.getDayOfMonth();
            String month = (new DateFormatSymbols(Locale.US).getMonths())[currentDate.getMonthOfYear() - 1];
            // Day 7 in the third month yields "7", a newline and the first three letters of the
            // month name; the month is always English, while "today" comes from resources.
            eventDate = "" + day + "\n" + month.substring(0, 3);
        }
        return eventDate;
    }

    public String getFormatedDateWithSDF() {
        // A 19-character value returns its first ten characters; a null date, or one of ten
        // characters or fewer, yields an empty string.
        return date != null && date.length() > 10 ? date.substring(0, 10) : "";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(id);
    }

    public Event() {}

    private Event(Parcel in) {
        this.date = in.readString();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // Only the date is compared, which matches hashCode, so two events with different ids and
        // the same date string are equal and collapse into one in a set.
        if (!date.equals(event.date)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
