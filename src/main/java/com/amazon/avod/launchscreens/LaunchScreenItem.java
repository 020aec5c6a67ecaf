/*
 * Holds one launch screen as two non-null strings, its URL and its page type, which can be passed
 * between Android components in a Parcel or written with Java serialization.
 */
package com.amazon.avod.launchscreens;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A single launch screen, identified by its URL and page type.
 */
public class LaunchScreenItem implements Parcelable, Serializable {
    
    public static final Parcelable.Creator<LaunchScreenItem> CREATOR = new Parcelable.Creator<LaunchScreenItem>() {
        @Override
        public LaunchScreenItem createFromParcel(final Parcel in) {
            // Reads the URL first and the page type second, the same order writeToParcel writes
            // them; changing only one of the two orders would swap the fields on rebuild.
            return new LaunchScreenItem(in.readString(), in.readString());
        }

        @Override
        public LaunchScreenItem[] newArray(final int size) {
            return new LaunchScreenItem[size];
        }
    };

    public final String mScreenUrl;
    public final String mPageType;

    public LaunchScreenItem(@Nonnull final String screenUrl, @Nonnull final String pageType) {
        mScreenUrl = Preconditions.checkNotNull(screenUrl, "screenUrl");
        mPageType = Preconditions.checkNotNull(pageType, "pageType");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mScreenUrl);
        dest.writeString(mPageType);
    }
}
