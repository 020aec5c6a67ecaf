package com.amazon.avod.content;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the supported download stores
 */
public enum DownloadStoreType {
    FRAGMENTED("Fragment"),
    SINGLE_FILE("Single")
    ;

    /**
     * A shorter type that is human-readable
     */
    private final String mShortName;

    DownloadStoreType(final String shortName) {
        mShortName = Preconditions.checkNotNull(shortName, "shortName");
    }

    /**
     * Create a {@link DownloadStoreType} from a name
     * @param name name of the {@link DownloadStoreType}
     * @return {@link DownloadStoreType} that corresponds to the name, or {@link #FRAGMENTED} if there is none
     */
    @Nonnull
    public static DownloadStoreType fromString(@Nullable final String name) {
        if (name == null) {
            return FRAGMENTED;
        }

        try {
            // valueOf needs the exact constant name, such as "SINGLE_FILE", not the short name
            // "Single". Case must match, and any other string falls back to FRAGMENTED.
            return DownloadStoreType.valueOf(name);
        } catch (IllegalArgumentException e) {
            // Fall back to default
            return FRAGMENTED;
        }
    }

    public String getShortName() {
        return mShortName;
    }
}
