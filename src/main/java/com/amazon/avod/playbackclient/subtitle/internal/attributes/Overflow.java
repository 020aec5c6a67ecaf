package com.amazon.avod.playbackclient.subtitle.internal.attributes;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the overflow behavior.
 */
public enum Overflow {

    /**
     * Keyword "visible", anything outside the region is rendered
     */
    VISIBLE,

    /**
     * Keyword "hidden", anything outside the region is hidden
     */
    HIDDEN;

    /**
     * Keys are case-sensitive lowercase keywords, so "Visible" is not found.
     */
    private static final ImmutableMap<String, Overflow> LOOKUP =
        Preconditions2.checkFullValueMapping(Overflow.class,
            ImmutableMap.of(
                "visible", VISIBLE,
                "hidden", HIDDEN));

    /**
     * @return true if value is one of the supported values
     */
    public static boolean isValid(@Nullable final String value) {
        // Null gives false rather than throwing, unlike lookup().
        return value != null && LOOKUP.containsKey(value);
    }

    /**
     * Looks up a type value for its matching Overflow
     */
    @Nonnull
    public static Overflow lookup(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "Cannot lookup a null overflow");
        // An unknown keyword throws IllegalArgumentException; callers can check isValid() first.
        Preconditions.checkArgument(
            LOOKUP.containsKey(value),
            "No Overflow enum exists for %s",
            value);
        return LOOKUP.get(value);
    }
}
