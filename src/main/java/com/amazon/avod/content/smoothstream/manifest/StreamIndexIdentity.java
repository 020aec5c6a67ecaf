/*
 * Identifies a stream index by its type, language and FourCC. equals and hashCode both use exactly
 * these three fields, so two identities with the same values act as the same key in a hash map or
 * set.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StreamIndexIdentity {
    private final StreamType mStreamType;
    private final String mLanguage;
    private final String mFourCC;

    /**
     * streamType and fourCC are required and throw NullPointerException with their names when
     * null. The checks run in field order, so a null streamType is reported first.
     */
    public StreamIndexIdentity(@Nonnull StreamType streamType, @Nullable String language, @Nonnull String fourCC) {
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mLanguage = language; //nullable since we can't guarantee language to exist
        mFourCC = Preconditions.checkNotNull(fourCC, "fourCC");
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain StreamIndexIdentity, which keeps equals symmetric.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final StreamIndexIdentity that = (StreamIndexIdentity) other;

        // StreamType is an enum, so == is enough for it. Objects.equal treats two null languages
        // as equal.
        return mStreamType == that.mStreamType &&
                Objects.equal(mLanguage, that.mLanguage) &&
                Objects.equal(mFourCC, that.mFourCC);
    }

    @Nonnull
    public String getFourCC() {
        return mFourCC;
    }

    @Nullable
    public String getLanguage() {
        return mLanguage;
    }

    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identities get equal hash
        // codes.
        return Objects.hashCode(mStreamType, mLanguage, mFourCC);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mStreamType", mStreamType)
                .add("mLanguage", mLanguage)
                .add("mFourCC", mFourCC)
                .toString();
    }
}
