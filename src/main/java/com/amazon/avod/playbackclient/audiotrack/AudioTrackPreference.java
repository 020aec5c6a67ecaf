package com.amazon.avod.playbackclient.audiotrack;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Model audio track preference as, optionally, a language, a particular sub type within that
 * language, and a particular audio track index within that language and subtype.
 * <p>
 * Any combination of the three items can be null including all them.
 */
@Immutable
public class AudioTrackPreference {

    /**
     * All fields are final and set only in the constructor. The index is kept as a String, the
     * form in which AudioTrackConfig stores it.
     */
    private final String mLanguageCode;
    private final String mSubtype;
    private final String mIndex;

    public AudioTrackPreference(@Nullable final String languageCode,
                               @Nullable final String subtype,
                               @Nullable final String index) {
        mLanguageCode = languageCode;
        mSubtype = subtype;
        mIndex = index;
    }

    @Nullable
    public String getIndex() {
        return mIndex;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public String getSubtype() {
        return mSubtype;
    }

    /**
     * Used in preference logging. MoreObjects prints null fields as "null", so an unset field
     * shows explicitly.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("languageCode", getLanguageCode())
                .add("subtype", getSubtype())
                .add("index", getIndex())
                .toString();
    }

}
