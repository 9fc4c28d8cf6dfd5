/*
 * Holds one user image: its source URL and a flag marking it as the profile image. Both are mapped
 * by Gson and parceled in the order URL, flag byte, id, which the private Parcel constructor reads
 * back. equals and hashCode use only URL and flag, so two images with different ids but the same
 * source and flag compare equal.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProfileImage extends Resource implements Parcelable  {
	

	@SerializedName("is_profile_image")
	private boolean isProfile;
	
	@SerializedName("source")
	private String URL;
	

	
public ProfileImage(String id,String URL,boolean isProfile) {
	this.id = id;
	this.URL = URL;
	this.isProfile = isProfile;
}
	

public String getURL() {
	return URL;
}

/**
 * Returns the value just stored, so the call can be used inline.
 */
public String setURL(String uRL) {
	URL = uRL;
	return uRL;
}


public void setIsProfile(boolean isProfile)
{
	this.isProfile = isProfile;
}

public boolean getIsProfile() {
	return isProfile;
}

@Override
public String toString() {
	return this.URL;
}

@Override
public int describeContents() {
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(URL);
	dest.writeByte((byte) (isProfile ? 1 : 0));
	dest.writeString(id);

}



public ProfileImage() {
}

public ProfileImage(String URL) {
	this.URL = URL;
}

public static final Parcelable.Creator<ProfileImage> CREATOR = new Parcelable.Creator<ProfileImage>() {
	public ProfileImage createFromParcel(Parcel in) {
		return new ProfileImage(in);
	}

	public ProfileImage[] newArray(int size) {
		return new ProfileImage[size];
	}
};

private ProfileImage(Parcel in) {
	URL = in.readString();
	isProfile = in.readByte() != 0;
	id = in.readString();
	
}



@Override
public boolean equals(Object o) {
	if (this == o) return true;
	if (o == null || getClass() != o.getClass()) return false;

	ProfileImage that = (ProfileImage) o;

	if (isProfile != that.isProfile) return false;
	if (!URL.equals(that.URL)) return false;

	return true;
}

@Override
public int hashCode() {
	// Same fields as equals: URL hash times 31, plus 1 for a profile image, so one URL with the
	// flag true and with it false differs by 1.
	int result = URL.hashCode();
	result = 31 * result + (isProfile ? 1 : 0);
	return result;
}
}
