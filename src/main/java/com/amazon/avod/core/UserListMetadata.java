/*
 * Parcelable value object describing one user list, built from JSON, from explicit values, or as
 * an empty placeholder whose null id marks it as a dummy list.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Metadata for a user list
 */
public class UserListMetadata implements Parcelable {
    private final String mListId;
    private final String mListTitle;
    private final String mPublic;
    private final String mListType;
    private final boolean mIsDefault;

    private UserListMetadata() {
        mListId = null;
        mListTitle = null;
        mPublic = null;
        mListType = null;
        mIsDefault = false;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every field.
     */
    public UserListMetadata(Parcel in) {
        mListId = in.readString();
        mListTitle = in.readString();
        mPublic = in.readString();
        mListType = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false.
        mIsDefault = in.readInt() == 1;
    }

    public UserListMetadata(String listId,
                            String listTitle,
                            String isPublic,
                            String listType,
                            boolean isDefault) {
        mListId = listId;
        mListTitle = listTitle;
        mPublic = isPublic;
        mListType = listType;
        mIsDefault = isDefault;
    }

    /**
     * optString and optBoolean supply defaults instead of throwing when a key is missing; a
     * missing isDefaultProfile gives false.
     */
    public static UserListMetadata fromJSON(JSONObject ob) {
        return new UserListMetadata(
                ob.optString("listId"),
                ob.optString("listTitle"),
                ob.optString("public"),
                ob.optString("listType"),
                ob.optBoolean("isDefaultProfile"));
    }

    /**
     * Placeholder with all string fields null, so isDummyList returns true for it.
     */
    public static UserListMetadata getUserEmptyList() {
        return new UserListMetadata();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getListId() {
        return mListId;
    }

    public String getListTitle() {
        return mListTitle;
    }

    public String getListType() {
        return mListType;
    }

    public String getPublic() {
        return mPublic;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public boolean isDummyList() {
        // Only the null id is checked; lists from fromJSON or a parcel with an id are never
        // dummies.
        return getListId() == null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mListId);
        dest.writeString(mListTitle);
        dest.writeString(mPublic);
        dest.writeString(mListType);
        dest.writeInt(mIsDefault ? 1 : 0);
    }

    public static final Parcelable.Creator<UserListMetadata> CREATOR
            = new Parcelable.Creator<UserListMetadata>() {
        @Override
        public UserListMetadata createFromParcel(Parcel in) {
            return new UserListMetadata(in);
        }

        @Override
        public UserListMetadata[] newArray(int size) {
            return new UserListMetadata[size];
        }
    };
}
