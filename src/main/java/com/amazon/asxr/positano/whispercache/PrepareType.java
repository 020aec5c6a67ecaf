package com.amazon.asxr.positano.whispercache;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The various different types of preparations that the whisper cache performs
 */
public enum PrepareType {
    /**
     * Fills the content cache only.
     */
    CONTENT_CACHE,
    /**
     * Builds a player stack for the first item and also fills the content cache.
     */
    PLAYER_STACK;

    /** @return true if content prepared using this type should be inserted in the content cache  */
    public static boolean includesContentCache(@Nonnull final PrepareType prepareType) {
        Preconditions.checkNotNull(prepareType);

        return (prepareType == CONTENT_CACHE)
                || (prepareType == PLAYER_STACK);
    }

    /** @return true if content prepared using this type should be inserted in player stack  */
    public static boolean includesPlayerStack(@Nonnull final PrepareType prepareType) {
        Preconditions.checkNotNull(prepareType);

        return (prepareType == PLAYER_STACK);
    }
}
