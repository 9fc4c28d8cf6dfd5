/*
 * Models a group as Gson reads it from JSON, with its members, images, public events, status and
 * period, and moves a subset of those fields through a Parcel. Display getters fall back when data
 * is missing: the title falls back to member first names and the location to the first entry of
 * the locations list. Avatar URLs are built once from the ConnectionManager base URL and then
 * kept. GroupStatus and GroupPeriod are small nested Parcelables that Gson fills from the status
 * and period objects.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gson.annotations.SerializedName;
import com.privelia.android.utils.ConnectionManager;

import java.util.ArrayList;

public class Group extends Resource implements Parcelable {

    @SerializedName("title")
    public String groupTitle;

    @SerializedName("alternative_title")
    public String alternateTitle;

    @SerializedName("group_type")
    public String groupType;

    @SerializedName("description")
    public String description;

    @SerializedName("location")
    private String location;

    @SerializedName("location_names")
    private ArrayList<String> locations = new ArrayList<String>();

    @SerializedName("users")
    public ArrayList<User> members = new ArrayList<User>();

    @SerializedName("state")
    public String state;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("longitude")
    public String longitude;

    @SerializedName("latitude")
    public String latitude;

    /**
     * The getter turns a null here back into an empty string, so callers always get a non-null
     * value.
     */
    private String groupsListEvents = "";

    public Group() {}

    @SerializedName("images")
    public ArrayList<ProfileImage> groupImage;

    /**
     * Starts as an empty list, so addPublicEvent and getActivePublicEvent can use it directly
     * unless it is later replaced with null.
     */
    public ArrayList<PublicEvent> publicEvents = new ArrayList<PublicEvent>();

    @SerializedName("token")
    public String token;

    @SerializedName("average_age")
    public int averageAge;

    /**
     * Filled lazily by getGroupAvatar210 while still null; unlike avatar390 it has no JSON
     * binding.
     */
    public String avatar210;

    @SerializedName("avatar_390")
    public String avatar390;

    @SerializedName("status")
    public GroupStatus status;

    @SerializedName("period_selection")
    public GroupPeriod period;

    @SerializedName("period_active")
    public boolean periodActive;

    @SerializedName("user_count")
    public int userCount;

    @SerializedName("helloed")
    public boolean helloed;

    public GroupNotification notification;

    /**
     * A plain flag with no JSON binding that is not written to the parcel, so a copy read back
     * from a Parcel holds false.
     */
    public boolean isFromList = false;

    public Group(String id, String description, String location, ArrayList<String> interests, ArrayList<User> members,
                 ArrayList<Event> events, ArrayList<String> locations, String groupsListEvents, String groupType,
                 String groupTitle, String imageURL, String state, String countryCode, String longitude, String latitude,
                 ArrayList<PublicEvent> publicEvents) {

        this.id = id;
        this.description = description;
        this.locations = locations;
        this.location = location;
        this.state = state;
        this.countryCode = countryCode;
        this.longitude = longitude;
        this.latitude = latitude;
        this.members = members;

        this.groupType = groupType;
        this.groupTitle = groupTitle;

        // Double-brace initialisation creates an anonymous ArrayList subclass whose initialiser
        // adds one ProfileImage for imageURL, so groupImage holds exactly one entry after this
        // constructor.
        this.groupImage = new ArrayList<ProfileImage>() {{ add(new ProfileImage(imageURL)); }};

        this.publicEvents = publicEvents;
        // Runs last, once both location and locations are set, so an empty location can take the
        // first name from the list.
        normalizeLocation();
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Normalises before reading, so a group with an empty location and a filled locations list
     * returns that list's first entry.
     */
    public String getLocation() {
        normalizeLocation();
        return location;
    }

    public void normalizeLocation() {
        // For example, a null location with two names in locations takes the first name; a
        // non-empty location is never overwritten here.
        if (Strings.isNullOrEmpty(location) && locations != null && !locations.isEmpty()) {
            location = locations.get(0);
        }

        if (locations != null && locations.isEmpty()) return;
        if (Strings.isNullOrEmpty(location)) {
            locations = new ArrayList<>();
            locations.add(location);
        }
    }

    public int getGroupAvarageAge() {
        return averageAge;
    }

    public void addPublicEvent(PublicEvent event) {
        // Skips duplicates by PublicEvent equality, so adding the same event twice leaves one
        // entry.
        if (publicEvents.contains(event)) return;
        publicEvents.add(event);
    }

    public String getGroupType() {
        return groupType == null ? "" : groupType;
    }

    public String getGroupTitle() {
        // Falls back in order to the title, then the alternative title, then the members' first
        // names joined with a comma and a space, so two members give "A, B" and no members give an
        // empty string.
        return !Strings.isNullOrEmpty(groupTitle) ? groupTitle :
                !Strings.isNullOrEmpty(alternateTitle) ? alternateTitle :
                        Joiner.on(", ").join(Collections2.transform(members, new Function<User, String>() {
                            @Override
                            public String apply(User user) {
                                return user.firstName;
                            }
                        }));
    }


    public String getFirstTwoMembersNames() {
        // Takes at most two names and leaves the separator off after the last one, so one member
        // gives just that name and no members give an empty string.
        int iterations  = Math.min(2, members.size());
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < iterations; i++) {
            buffer.append(members.get(i).firstName);
            buffer.append(i == iterations -1 ? "" : ", ");
        }

        return buffer.toString();
    }

    public void setGroupsListEvents(String gle) {
        this.groupsListEvents = gle;
    }

    public String getGroupsListEvents() {
        if (groupsListEvents == null) {
            groupsListEvents = "";
        }
        return groupsListEvents;
    }

    @Override
    public String toString() {
        //Not very pretty.
        return id;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the fields listed here, in an order the Parcel constructor reads back one for
     * one, so the two must stay in step.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(location);
        // writeList stores each element with its type, so readArrayList needs a class loader that
        // can find User, ProfileImage and PublicEvent.
        dest.writeList(locations);
        dest.writeList(members);
        dest.writeString(state);
        dest.writeString(countryCode);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeString(groupsListEvents);
        dest.writeString(id);
        dest.writeString(groupType);
        dest.writeString(groupTitle);
        dest.writeList(groupImage);
        dest.writeList(publicEvents);
    }

    private Group(Parcel in) {
        this.description = in.readString();
        this.location = in.readString();
        // Group's class loader resolves the element classes of each list read back.
        this.locations = in.readArrayList(getClass().getClassLoader());
        this.members = in.readArrayList(getClass().getClassLoader());
        this.state = in.readString();
        this.countryCode = in.readString();
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.groupsListEvents = in.readString();
        this.id = in.readString();
        this.groupType = in.readString();
        this.groupTitle = in.readString();
        this.groupImage = in.readArrayList(getClass().getClassLoader());
        this.publicEvents = in.readArrayList(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public PublicEvent getActivePublicEvent() {
        // Only the first public event is checked; if it is inactive, null is returned even when a
        // later event is active.
        return publicEvents.size() > 0 && publicEvents.get(0).isActive() ? publicEvents.get(0) : null;
    }

    public String getGroupAvatar210() {
        // Built once and cached: the URL takes the protocol and host of ConnectionManager's base
        // URL at the first call, then the public group-avatar path with this group's id and size
        // 210, so a later change of base URL is not reflected.
        if (avatar210 == null) {
            avatar210 = String.format("%s://%s/client/public/group-avatar/%s?size=210",
                    ConnectionManager.getInstance().getBaseURL().getProtocol(),
                    ConnectionManager.getInstance().getBaseURL().getHost(), id);
        }
        return avatar210;
    }

    public String getGroupAvatar390() {
        // Same lazy pattern as the 210 variant, but a value Gson supplied under avatar_390 is used
        // as it is and never rebuilt.
        if (avatar390 == null) {
            avatar390 = String.format("%s://%s/client/public/group-avatar/%s?size=390",
                    ConnectionManager.getInstance().getBaseURL().getProtocol(),
                    ConnectionManager.getInstance().getBaseURL().getHost(), id);
        }
        return avatar390;
    }

    public String getDescription() {
        return Strings.isNullOrEmpty(description) ? "" : description;
    }

    /**
     * Values groupType can be compared with; getGroupType returns an empty string instead of null,
     * so such comparisons do not hit a null.
     */
    public static final String GROUP_TYPE_EVENT = "event";
    public static final String GROUP_TYPE_USER = "user";

    public static class GroupStatus extends Resource implements Parcelable {

        /**
         * Gson fills this from the text key of the status object.
         */
        @SerializedName("text")
        public String statusText;

        public GroupStatus(String statusText) {
            this.statusText = statusText;
        }

        /**
         * Reads back the single string that writeToParcel writes.
         */
        protected GroupStatus(Parcel in) {
            statusText = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(statusText);
        }

        public static final Creator<GroupStatus> CREATOR = new Creator<GroupStatus>() {
            @Override
            public GroupStatus createFromParcel(Parcel in) {
                return new GroupStatus(in);
            }

            @Override
            public GroupStatus[] newArray(int size) {
                return new GroupStatus[size];
            }
        };
    }

    /**
     * Period selection and last period date, built by Gson, from a parcel or from stored values.
     */
    public static class GroupPeriod extends Resource implements Parcelable {

        /**
         * The raw period selection string, written to the parcel before lastActive and read back
         * in the same order.
         */
        @SerializedName("period")
        public String period;

        @SerializedName("last_period_date")
        public String lastActive;

        public GroupPeriod(String period, String lastActive) {
            this.period = period;
            this.lastActive = lastActive;
        }

        protected GroupPeriod(Parcel in) {
            period = in.readString();
            lastActive = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(period);
            parcel.writeString(lastActive);
        }

        public static final Creator<GroupPeriod> CREATOR = new Creator<GroupPeriod>() {
            @Override
            public GroupPeriod createFromParcel(Parcel in) {
                return new GroupPeriod(in);
            }

            @Override
            public GroupPeriod[] newArray(int size) {
                return new GroupPeriod[size];
            }
        };
    }
}
