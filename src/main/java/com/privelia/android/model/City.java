/*
 * Holds a city as Gson maps it from JSON, with its image URLs and districts, and passes it between
 * Android components as a Parcelable. Districts are read by position, and the parcel form writes
 * both lists through Java serialization, which is why District implements Serializable.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class City extends Resource implements Parcelable {

    @SerializedName("id")
    public String cityId;

    @SerializedName("localized_name")
    public String cityName;

    @SerializedName("country")
    public String country;

    @SerializedName("image_urls")
    public ArrayList<String> images = new ArrayList<String>();

    @SerializedName("districts")
    public ArrayList<District> districts = new ArrayList<District>();

    public static class District implements Serializable {
        @SerializedName("localized_name")
        public String disrtName;

        @SerializedName("id")
        public String id;

        @SerializedName("image_urls")
        public ArrayList<String> images = new ArrayList<String>();

    }

    private class Image {
        @SerializedName("source")
        public String link;
    }

    public City() {}

    /**
     * Throws IndexOutOfBoundsException when pos is outside 0 to districts.size() - 1.
     */
    public District getDistrict(int pos) {
        return districts.get(pos);
    }

    public String getDistrictAvatarAtPosition(int pos) {
        // Returns the first image URL of the district, or an empty string when it has none; a
        // district with three images gives the one at index 0.
        return districts.get(pos).images.size() > 0 ? districts.get(pos).images.get(0) : "";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads are positional, so the write order here must match the Parcel constructor exactly; a
     * new field goes into both at the same spot.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cityName);
        dest.writeString(country);
        // Both lists go through Java serialization, so every element, including each District,
        // must be Serializable.
        dest.writeSerializable(images);
        dest.writeSerializable(districts);
        dest.writeString(id);
    }

    private City(Parcel in) {
        this.cityName = in.readString();
        this.country = in.readString();
        this.images = (ArrayList<String>) in.readSerializable();
        this.districts = (ArrayList<District>) in.readSerializable();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        City city = (City) o;

        // Equality rests on id alone, so two cities with the same id but different names or
        // districts compare equal.
        if (!id.equals(city.id)) return false;

        return true;
    }
}
