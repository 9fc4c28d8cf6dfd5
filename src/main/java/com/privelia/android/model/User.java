/*
 * Represents a user profile from the server, mapped by Gson and carried between components as a
 * Parcelable. The image accessors sort profileImages in place with ImageComparator before reading
 * it, which puts the profile-flagged image first. getProfileImage falls back to a picture URL
 * built from fb_id when the list is empty, and getAge parses birthday with the shared Utilities
 * formatter, returning 0 on any failure.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.privelia.android.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class User extends Resource implements Parcelable {

	@SerializedName("first_name")
	public String firstName;

	@SerializedName("last_name")
	public String lastName;
	
	@SerializedName("birthdate")
	public String birthDate;
	
	/**
	 * Separate from birthDate; the constructor fills both from one argument, and getAge reads only
	 * this one.
	 */
	@SerializedName("birthday")
	public String birthday;
	
	@SerializedName("gender")
	public String gender;

	@SerializedName("fb_id")
	public String fb_id;

	public String fb_link;
	
	@SerializedName("description")
	public String description;
	
	/**
	 * The locale of this user.
	 */
	@SerializedName("locale")
	public String locale;
	
	/**
	 * The images that belongs to a user.
	 */
	@SerializedName("profile_images")
	public ArrayList<ProfileImage> profileImages = new ArrayList<ProfileImage>();
	

public User(){}

/**
 * Reads in writeToParcel order. locale is not parceled, so it comes back null.
 */
private User(Parcel parcel){
	firstName  = parcel.readString();
	lastName =  parcel.readString();
    birthDate = parcel.readString();
	birthday = parcel.readString();
	gender = parcel.readString();
	fb_id = parcel.readString();
	// Read with this class's loader so the ProfileImage creator can be found for each entry.
	profileImages = parcel.readArrayList(getClass().getClassLoader());
	id = parcel.readString();
	fb_link = parcel.readString();
	description = parcel.readString();
}

public User(String id,String firstName,String lastName,String birthDate,String description,String gender, String fb_id, ArrayList<ProfileImage> profileImages ){
	this.id = id;
	this.firstName = firstName;
	this.lastName = lastName;
	// Both date fields get the same argument, so getAge works for users built here.
	this.birthday = birthDate;
	this.birthDate = birthDate;
	this.gender = gender;
	this.fb_id = fb_id;
	this.profileImages = profileImages;
	this.description= description;
}
	

/**
 * Gets the Profile Image of the user.
 * @return The profile image.
 */
public ProfileImage getProfileImage() {
	// Sorting reorders the user's own list, so callers holding it see the new order. With images
	// [A not profile, B profile] the result is B. An empty list yields a new image with an empty
	// id, flagged as profile, whose URL carries fb_id.
	Collections.sort(this.profileImages, new ImageComparator());
	return this.profileImages.size() > 0 ? this.profileImages.get(0) : new ProfileImage("", String.format("https://graph.facebook.com/%s/picture?type=large", this.fb_id), true);
}

/**
 * Gets all images that belongs to a user.
 * 
 * @return The images.
 */
public ArrayList<ProfileImage> getProfileImages() {
	Collections.sort(this.profileImages, new ImageComparator());
	return this.profileImages;
}


public int getAge(){
	int age = 0;
	try{
		// Any parse failure, including a null birthday, is swallowed and age stays 0. yearsBetween
		// counts whole years only, so 30 years and 11 months gives 30.
		DateTime birthDate = Utilities.dateFormaterWithSecond.parseDateTime(this.birthday);
		Years years= Years.yearsBetween(birthDate,new DateTime());
		age = years.getYears();
	}catch(Exception e){}
	return age;
}

@Override
public String toString() {
	// Prints the id, not the name.
	return this.id;
}

@Override
public int describeContents() {
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(firstName);
	dest.writeString(lastName);
	dest.writeString(birthDate);
	dest.writeString(birthday);
	dest.writeString(gender);
	dest.writeString(fb_id);
	// Each ProfileImage is written as a Parcelable together with its class name, which the reading
	// side resolves through the supplied class loader.
	dest.writeList(profileImages);
	dest.writeString(id);
	dest.writeString(fb_link);
	dest.writeString(description);
}

public String[] getPhotosUrls() {

	// The array is sized from the list, and each loop pass re-sorts through getProfileImages(), so
	// the URLs come out in the order the comparator leaves, profile image first.
	String[] urls = new String[profileImages.size()];

	for(int i = 0; i < profileImages.size(); i++){

		urls[i] = this.getProfileImages().get(i).getURL();

	}

	return urls;
	}

/**
 * Users are equal by fb_id only, and hash by it alone.
 */
@Override
public boolean equals(Object o) {
	if (this == o) return true;
	if (o == null || getClass() != o.getClass()) return false;

	User user = (User) o;

	if (!fb_id.equals(user.fb_id)) return false;

	return true;
}

@Override
public int hashCode() {
	// A null fb_id hashes to 0.
	return fb_id != null ? fb_id.hashCode() : 0;
}

public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
    public User createFromParcel(Parcel in) {
        return new User(in);
    }

    public User[] newArray(int size) {
        return new User[size];
    }
};


/**
 * Orders the images so that the profile image comes first.
 */
private class ImageComparator implements Comparator<ProfileImage>{

	@Override
	public int compare(ProfileImage lhs, ProfileImage rhs) {
		// Gives -1 whenever lhs is a profile image, 1 when only rhs is, and 0 when neither is; for
		// lhs false and rhs true the result is 1, so rhs moves ahead.
		return lhs.getIsProfile() ? -1 : rhs.getIsProfile() ? 1 : 0;
	}

}
}
