/*
 * Maps the service's entity type strings to constants: lookup scans every constant and returns the
 * one whose service string equals the input exactly, or absent for null or unmatched input.
 */
package com.amazon.avod.core.constants;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Identifies the type of entity content is classified as.
 */
public enum EntityType {
    MOVIE("Movie"),
    TV_SHOW("TV Show"),
    LIVE_SPORTING_EVENT_UX_1("Live Sporting Event UX 1");

    private final String mServiceString;

    private EntityType(final String serviceString) {
        mServiceString = Preconditions.checkNotNull(serviceString, "serviceString");
    }

    public static Optional<EntityType> lookup(@Nullable final String roughEntityType) {
        if (null == roughEntityType) {
            return Optional.absent();
        }

        for (final EntityType type : values()) {
            // The match is exact and case-sensitive, so "TV Show" gives TV_SHOW, while "TV_SHOW"
            // or "tv show" give absent.
            if (Objects.equal(type.mServiceString, roughEntityType)) {
                return Optional.of(type);
            }
        }
        return Optional.absent();
    }
}
