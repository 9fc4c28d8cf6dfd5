/*
 * Describes a media item by its URL, content type, preview, caption with its vertical position and
 * the ttl and view_time integers, as Gson binds them, and carries it as a Parcelable.
 */
package com.privelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Media extends Resource implements Parcelable {

    @SerializedName("url")
    public String url;

    @SerializedName("content_type")
    public String contentType;

    @SerializedName("preview")
    public String preview;

    @SerializedName("ttl")
    public int ttl;

    @SerializedName("view_time")
    public int viewTime;

    @SerializedName("caption")
    public String caption;

    @SerializedName("caption_y")
    public int captionY;

    /**
     * Set only through the constructor; it has no JSON key and is not written to the parcel, so a
     * copy read from a Parcel holds false.
     */
    public boolean wasSeen;

    /**
     * Values to compare with contentType to tell JPEG images from MP4 video.
     */
    public final static String ImageJPEG = "image/jpeg";
    public final static String Video = "video/mp4";

    public Media(String url, String contentType, String preview, String caption, int ttl, int viewTime,
                 int captionY, boolean wasSeen) {
        this.url = url;
        this.contentType = contentType;
        this.preview = preview;
        this.caption = caption;
        this.ttl = ttl;
        this.viewTime = viewTime;
        this.captionY = captionY;
        this.wasSeen = wasSeen;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The strings come first, then the three ints, and the Parcel constructor reads in that same
     * order, so a new field must go at the matching position in both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(contentType);
        dest.writeString(preview);
        dest.writeString(caption);
        dest.writeInt(ttl);
        dest.writeInt(viewTime);
        dest.writeInt(captionY);
    }

    private Media(Parcel in) {
        url = in.readString();
        contentType = in.readString();
        preview = in.readString();
        caption = in.readString();
        ttl = in.readInt();
        viewTime = in.readInt();
        captionY = in.readInt();
    }

    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
