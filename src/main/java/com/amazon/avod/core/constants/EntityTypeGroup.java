/*
 * Maps the service's entity group strings to constants: lookup compares the input exactly against
 * each constant's service string and returns absent for null or any other text.
 */
package com.amazon.avod.core.constants;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Identifies the group of entities content is classified as.
 */
public enum EntityTypeGroup {
    VOD("VOD"),
    LIVE("LIVE");

    private final String mServiceString;

    private EntityTypeGroup(final String serviceString) {
        mServiceString = Preconditions.checkNotNull(serviceString, "serviceString");
    }

    public static Optional<EntityTypeGroup> lookup(@Nullable final String roughEntityTypeGroup) {
        if (null == roughEntityTypeGroup) {
            return Optional.absent();
        }

        for (final EntityTypeGroup type : values()) {
            // The match is case-sensitive, so "live" gives absent; the stored strings equal the
            // constant names here, but matching uses the stored string.
            if (Objects.equal(type.mServiceString, roughEntityTypeGroup)) {
                return Optional.of(type);
            }
        }
        return Optional.absent();
    }
}
