package com.amazon.avod.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Casting helpers.
 */
public final class CastUtils {
    private CastUtils() {
    }

    /**
     * Casts an object if it is an instance of the given class.
     *
     * @return the object as {@code T}, or null if it is null or not an instance of {@code clazz}
     */
    @Nullable
    public static <T> T castTo(@Nullable final Object object, @Nonnull final Class<T> clazz) {
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }
}
