/*
 * Keeps a viewer's wished subtitle language code and subtitle type as one immutable value whose
 * equality and hash rest on just those two fields, so two preferences built from the same code and
 * type compare equal and can serve as map or set keys.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The subtitle a viewer would like: a language (IETF tag) and a subtitle type.
 */
@Immutable
public class SubtitleLanguagePreference {
    /**
     * May be null; equals compares it with Guava's null-aware Objects.equal, so two preferences
     * that both lack a code are equal.
     */
    private final String mLanguageCode;
    private final SubtitleType mSubtitleType;

    /**
     * Stores both values as given, nulls included, with no check or normalising: "en-US" and
     * "en-us" make unequal preferences, since String equality is case sensitive.
     */
    public SubtitleLanguagePreference(@Nullable final String languageCode, @Nullable final SubtitleType subtitleType) {
        mLanguageCode = languageCode;
        mSubtitleType = subtitleType;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public SubtitleType getSubtitleType() {
        return mSubtitleType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubtitleLanguagePreference)) {
            return false;
        }
        final SubtitleLanguagePreference that = (SubtitleLanguagePreference) obj;
        // The code is compared by value, the type by reference with ==, so an instance of a
        // subclass still counts as equal when both fields match.
        return Objects.equal(mLanguageCode, that.mLanguageCode) && mSubtitleType == that.mSubtitleType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals reads, so equal preferences always get equal
        // hashes.
        return Objects.hashCode(mLanguageCode, mSubtitleType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("languageCode", mLanguageCode)
                .add("subtitleType", mSubtitleType)
                .toString();
    }
}
