/*
 * Two token kinds made Parcelable by name: writeToParcel writes name() and CREATOR reads it back
 * with valueOf, so writer and reader must agree on the constant names rather than on their order.
 */
package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of token a user is registered with. Parcelled by name.
 */
public enum TokenType implements Parcelable {
    AT_MAIN, ACCESS;

    public static final Creator<TokenType> CREATOR = new Creator<TokenType>() {
        @Override
        public TokenType createFromParcel(final Parcel in) {
            // Throws IllegalArgumentException when the string read matches no constant.
            return TokenType.valueOf(in.readString());
        }

        @Override
        public TokenType[] newArray(final int size) {
            return new TokenType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
