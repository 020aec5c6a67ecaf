/*
 * Immutable value describing a stream in a newly appended period. Null inputs are replaced by
 * empty strings or UNSUPPORTED, so equality and hashing never meet null.
 */
package com.amazon.avod.content.smoothstream.manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fired when the latest manifest update included a new period at the end containing a stream
 * with these identifying characteristics.
 */
public final class ManifestRefreshFoundNewPeriodEvent {
    @Nonnull
    private final String mId;
    @Nonnull
    private final StreamType mStreamType;
    @Nonnull
    private final String mLanguage;

    public ManifestRefreshFoundNewPeriodEvent(@Nullable final String id,
                                              @Nullable final StreamType streamType, @Nullable final String language) {
        // A null id and an empty id are stored the same way, so an event built with null equals
        // one built with "".
        mId = id == null ? "" : id;
        mStreamType = streamType == null ? StreamType.UNSUPPORTED : streamType;
        mLanguage = language == null ? "" : language;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(getClass().equals(obj.getClass()))) {
            return false;
        }
        ManifestRefreshFoundNewPeriodEvent other = (ManifestRefreshFoundNewPeriodEvent) obj;
        // A compareTo result of zero matches equals for String and enum values, so this is plain
        // field-by-field equality.
        return mId.compareTo(other.mId) == 0
                && mStreamType.compareTo(other.mStreamType) == 0
                && mLanguage.compareTo(other.mLanguage) == 0;
    }

    @Nonnull
    public String getId() {
        return mId;
    }

    @Nonnull
    public String getLanguage() {
        return mLanguage;
    }

    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;

    }
    @Override
    public int hashCode() {
        // XOR of the three field hashes; equal events have equal fields and therefore equal
        // hashes.
        return mId.hashCode() ^ mStreamType.hashCode() ^ mLanguage.hashCode();
    }
}
