package com.amazon.identity.auth.device.utils;

/**
 * Argument checks.
 */
public final class ValidationUtils {
    private ValidationUtils() {
    }

    /**
     * @throws IllegalArgumentException naming the argument when it is null
     */
    public static void checkNotNull(final Object value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
