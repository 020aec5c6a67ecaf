/*
 * Holds an image URL with its pixel width and height, and passes them through an Android parcel as
 * a string followed by two ints.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageLink implements Parcelable {

    public final String mImageUrl;
    public final int mImageHeightPx;
    public final int mImageWidthPx;

    /**
     * Creates an image link with the given URL and pixel dimensions.
     */
    public ImageLink(final String imageUrl, final int imageWidthPx, final int imageHeightPx) {
        mImageUrl = imageUrl;
        mImageWidthPx = imageWidthPx;
        mImageHeightPx = imageHeightPx;
    }

    /**
     * Reads the URL, then width, then height, matching writeToParcel; note that the public
     * constructor also takes width before height.
     */
    public ImageLink(Parcel in) {
        mImageUrl = in.readString();
        mImageWidthPx = in.readInt();
        mImageHeightPx = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageUrl);
        dest.writeInt(mImageWidthPx);
        dest.writeInt(mImageHeightPx);
    }

    /**
     * Rebuilds each link through the parcel constructor, so reads follow the write order.
     */
    public static final Creator<ImageLink> CREATOR = new Creator<ImageLink>() {
        @Override
        public ImageLink createFromParcel(Parcel in) {
            return new ImageLink(in);
        }

        @Override
        public ImageLink[] newArray(int size) {
            return new ImageLink[size];
        }
    };
}
