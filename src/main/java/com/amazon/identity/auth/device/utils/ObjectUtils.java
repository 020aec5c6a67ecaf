package com.amazon.identity.auth.device.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return true if both are null or the first equals the second
     */
    public static boolean equals(final Object first, final Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Copies a value: null and immutable values are returned as they are, {@link Copyable}s copy
     * themselves, dates and other {@link Cloneable}s are cloned.
     *
     * @throws CloneNotSupportedException for a mutable value that cannot be copied
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(final T value) throws CloneNotSupportedException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value instanceof Copyable) {
            return (T) ((Copyable) value).copy();
        }
        if (value instanceof Date) {
            return (T) ((Date) value).clone();
        }
        if (value instanceof byte[]) {
            return (T) ((byte[]) value).clone();
        }
        if (value.getClass().isArray()) {
            final int length = Array.getLength(value);
            final Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return (T) copy;
        }
        if (value instanceof Cloneable) {
            try {
                final Method clone = value.getClass().getMethod("clone");
                return (T) clone.invoke(value);
            } catch (final ReflectiveOperationException e) {
                throw new CloneNotSupportedException("Cannot clone " + value.getClass().getName());
            }
        }
        throw new CloneNotSupportedException("Cannot copy " + value.getClass().getName());
    }
}
