package com.amazon.avod.sdk.internal;

/** Utility class for handling nullable arguments. */
public final class ArgUtils
{
    /**
     * Private so this static utility class cannot be instantiated.
     */
    private ArgUtils()
    {
    }

    /**
     * Returns an argument if it's not null, or a fallback value if the argument is null.
     *
     * @param arg The input argument
     * @param fallback The fallback value
     * @param <T> The type object being verified
     * @return The input value if it's not null, the fallback otherwise
     */
    public static <T> T argOrFallback(final T arg, final T fallback)
    {
        // The fallback itself may be null, in which case null is returned.
        return arg != null ? arg : fallback;
    }

    /**
     * Verifies a type is not null.
     *
     * @param arg The input argument
     * @param errorMessage The error message to be thrown
     * @param <T> The type object being verified
     * @return The input object if not null
     * @throws IllegalArgumentException If the input arg is null
     */
    public static <T> T verifyNotNull(final T arg, final String errorMessage)
    {
        // Returns the argument unchanged so the check can be used inline in an assignment.
        if (arg == null)
        {
            throw new IllegalArgumentException(errorMessage);
        }
        return arg;
    }
}
