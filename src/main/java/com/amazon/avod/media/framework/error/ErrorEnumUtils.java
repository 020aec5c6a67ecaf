package com.amazon.avod.media.framework.error;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collection of Utils for working with Enums extending the ErrorEnum interface
 *
 */
public class ErrorEnumUtils {

    /**
     * Shared interface for all ErrorEnum's
     *
     */
    public interface ErrorEnum {
        /**
         * @return The error code associated with this error
         */
        int getErrorCode();

        /**
         * @return The description of this error
         */
        String getDescription();
    }

    /**
     * @param <E> Enum that implements the Error Enum interface
     * @param errorCode Error code to convert to an enum, if the error code is not found then null is returned
     * @param values A map of errors keyed off of their error codes
     * @return Will return the E corresponding to the errorCode
     */
    public static <E extends Enum<E> & ErrorEnum> E fromErrorCode(final int errorCode, @Nonnull final Map<Integer, E> values) {
        // A null map fails here with NullPointerException, before any lookup.
        Preconditions.checkNotNull(values);

        if (values.containsKey(errorCode)) {
           return values.get(errorCode);
        }

        // Unknown codes are logged and return null, so callers must handle null.
        DLog.devf("Error code %d is not a known error code", errorCode);
        return null;
    }

    /**
     * @param <E> Enum that implements the Error Enum interface
     * @param errorCode Error code to lookup a description for
     * @param errorCodes A Map of error codes to their errors
     * @return The descriptions that matches the error code, if the code is not supported then what the error
     * code represents will be returned in hex format.
     */
    public static <E extends Enum<E> & ErrorEnum> String mapErrorCodeToDescription(final int errorCode, @Nonnull final Map<Integer, E> errorCodes) {
        Preconditions.checkNotNull(errorCodes);
        // The membership check comes first, so toString only receives a value that is in the map.
        if (containsErrorCode(errorCode, errorCodes)) {
            return toString(fromErrorCode(errorCode, errorCodes));
        } else {
            // For example, 255 gives "Unsupported error: 0xff". %x prints an int as unsigned, so
            // -1 gives "0xffffffff".
            return String.format("Unsupported error: 0x%x", errorCode);
        }
    }

    /**
     * Represents the inputed error as a string
     * @param error The error to make a string out of
     * @return The string representation of the error, this will be of the format
     *          "Error 0x##: ERROR-ENUM-NAME: Error description"
     */
    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST", justification = "It is a bug from findbugs")
    public static <E extends Enum<E> & ErrorEnum> String toString(@Nonnull final E error) {
        Preconditions.checkNotNull(error);

        // For example, code 16 on constant FOO gives "Error 0x10: FOO: <description>".
        return String.format("Error 0x%x: %s: %s", error.getErrorCode(), error.name(), error.getDescription());
    }

    /**
     * @param <E> Enum that implements the Error Enum interface
     * @param errorCode Error code to look for
     * @param errorCodes Map of errorCodes
     * @return true if the error code is in the Map
     */
    public static <E extends Enum<E> & ErrorEnum> boolean containsErrorCode(final int errorCode,
            @Nonnull final Map<Integer, E> errorCodes) {
        Preconditions.checkNotNull(errorCodes);
        return errorCodes.containsKey(errorCode);
    }

    /**
     * @param <E> Enum that implements the Error Enum interface
     * @param values the values to map
     * @return a Map with the values keyed by their errorCode
     */
    public static <E extends Enum<E> & ErrorEnum> Map<Integer, E> createErrorMap(@Nonnull final E[] values) {
        Preconditions.checkNotNull(values);

        // The returned HashMap is mutable and not shared.
        final Map<Integer, E> map = new HashMap<Integer, E>();
        for (final E value : values) {
            // If two constants share a code, the later one in the array replaces the earlier, and
            // the earlier can no longer be found by code.
            map.put(value.getErrorCode(), value);
        }
        return map;
    }


}
