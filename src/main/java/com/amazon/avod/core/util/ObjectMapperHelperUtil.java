package com.amazon.avod.core.util;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util class for converting nullable values to primitives or immutable collections.
 */
public class ObjectMapperHelperUtil {
    /**
     * Default values to be used in case the given value of an instance variable is null
     */
    private static final int DEFAULT_INT = 0;
    /**
     * Shared by both long conversions, so a null seconds value and a null plain long both become
     * 0.
     */
    private static final long DEFAULT_LONG = 0L;
    private static final double DEFAULT_DOUBLE = 0.0;
    private static final boolean DEFAULT_BOOLEAN = false;

    /**
     * @param list of strings, can be empty.
     * @return Immutable copy of list.
     */
    public @Nonnull ImmutableList<String> convertListToImmutableList(@Nullable final List<String> list) {
        // A null list yields an empty list, never null.
        if (list == null) {
            return ImmutableList.of();
        }
        // Nulls are removed from the caller's list in place, because ImmutableList.copyOf rejects
        // null elements. The given list must therefore be modifiable, and the caller sees it
        // without its nulls afterwards.
        list.removeAll(Collections.singleton(null));
        return ImmutableList.copyOf(list);
    }

    /**
     * Converts a given value represented in seconds unit to milliseconds unit. If the given
     * value is null, returns the default value.
     *
     * @param value of a Long type represented in seconds to be converted.
     * @return value of a long type of milliseconds unit. Returns the default value if the given
     * value is null.
     */
    public long convertLongToMillisOrDefault(@Nullable final Long value) {
        // For example, 90 seconds gives 90000 ms. TimeUnit.toMillis clamps to Long.MAX_VALUE or
        // Long.MIN_VALUE on overflow instead of wrapping. A null input gives 0, which cannot be
        // told apart from a real zero.
        return value == null ? DEFAULT_LONG : TimeUnit.SECONDS.toMillis(value);
    }

    /**
     * Helper method to convert a Double value to the primitive double value or to the default value
     * if the given value is null.
     *
     * @param value Double value to be converted.
     * @return the primitive double value of the given parameter or the default value if the
     *         given parameter is null.
     */
    public double convertOrDefault(@Nullable final Double value) {
        return value == null ? DEFAULT_DOUBLE : value.doubleValue();
    }

    /**
     * Helper method to convert an Integer value to the primitive int value or to the default value
     * if the given value is null.
     *
     * @param value Integer value to be converted.
     * @return the primitive int value of the given parameter or the default value if the
     *         given parameter is null.
     */
    public int convertOrDefault(@Nullable final Integer value) {
        // Null maps to 0, so callers cannot tell a missing value from an explicit zero. The same
        // holds for the other overloads.
        return value == null ? DEFAULT_INT : value.intValue();
    }

    /**
     * Helper method to convert a Long value to the primitive long value or to the default value
     * if the given value is null.
     *
     * @param value Long value to be converted.
     * @return the primitive long value of the given parameter or the default value if the
     *         given parameter is null.
     */
    public long convertOrDefault(@Nullable final Long value) {
        return value == null ? DEFAULT_LONG : value.longValue();
    }

    /**
     * Helper method to convert a boolean value to the primitive boolean value or to the default value
     * if the given value is null.
     *
     * @param value Boolean value to be converted.
     * @return the primitive boolean value of the given parameter or the default value if the
     *         given parameter is null.
     */
    public boolean convertOrDefault(@Nullable final Boolean value) {
        return value == null ? DEFAULT_BOOLEAN: value.booleanValue();
    }
}
