package com.amazon.avod.playbackclient.subtitle.internal.attributes;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Dimension is an immutable object to represent dimension values and also provides parsing
 * functionality for instances of specific regex/type of input that are supported.
 * Currently the class supports parsing for default (auto) and percentage-based values.
 */
@Immutable
public class Dimension {

    /**
     * "auto"
     */
    @VisibleForTesting
    @SuppressWarnings("all")
    static final String AUTO_STRING = "auto";

    /**
     * The auto dimension value represented as <X:-1, Y:-1>.
     */
    public static final Dimension AUTO = new Dimension(-1, -1);

    /**
     * Defines the format for the values in dimension strings.
     *  - Group 1: X-Value
     *  - Group 2: Y-Value
     */
    private static final String PERCENTAGE_IN_RANGE = "(\\d{0,2}\\.?\\d{0,2}|\\d{0,2}\\.?\\d{0,2})";
    /**
     * Each value is up to two digits, an optional dot and up to two more digits, so "999" or
     * "12.34" match. Each value is followed by a unit: %, vh or vw. The two values
     * need whitespace between them, and leading or trailing whitespace is allowed. A value may
     * also match empty or as a lone dot.
     */
    private static final Pattern PERCENTAGE_REGEX = Pattern.compile(
            "\\s*" + PERCENTAGE_IN_RANGE + "(?:%|vh|vw)" + "\\s+" + PERCENTAGE_IN_RANGE + "(?:%|vh|vw)" + "\\s*");

    private final double mX;

    private final double mY;

    private Dimension(final double x, final double y) {
        mX = x;
        mY = y;
    }

    /**
     * Parses properly formatted input string. Input string are in one of two formats:
     * specific keyword auto or the 'percent horizontal %percent vertical' format. For example
     * 25% 50% means 25% to the left and 50% to the top. If the parsed values are out of
     * bounds, then we return null instead of throwing an exception. Users of this class have
     * the option to decide whether and how to continue in this case.
     *
     * @param value
     *            raw input value denoting the arbitrary size of the dimension.
     * @return a dimension instance corresponding to the parsed value. null indicates
     *         failure to convert the string.
     */
    @Nullable
    public static Dimension from(@Nonnull final String value) {
        // A null value throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(value, "Cannot parse a null dimension");

        // If the string corresponds to the auto keyword, then return immediately
        if (AUTO_STRING.equals(value)) {
            // Only the exact lowercase keyword matches; "Auto" or " auto " go on to the regex and
            // fail it.
            return AUTO;
        }

        // Attempt to parse dimension with regex
        final Matcher matcher = PERCENTAGE_REGEX.matcher(value);
        // Text that does not match throws IllegalArgumentException. Null is returned only for
        // well-formed values outside the bounds.
        Preconditions.checkArgument(
            matchesRegex(matcher),
            "Could not parse dimension string %s", value);

        // Compute and return values
        final double x = Double.parseDouble(matcher.group(1));
        // An empty or lone-dot group, as in "% 5%", passes the regex but throws
        // NumberFormatException here.
        final double y = Double.parseDouble(matcher.group(2));
        // The regex allows values up to 9999, so "999% 5%" parses and then returns null here.
        if (isDimensionWithinBounds(x, y)) {
            return new Dimension(x, y);
        } else {
            DLog.errorf("Invalid dimension values received: %f, %f", x, y);
        }

        // Return null since we know at least one value was invalid and the user should know
        // about it.
        return null;
    }

    /**
     * Validates with existence logic for max and min values. Both x and y values are between [0]
     * and [100] in percentage.
     */
    private static boolean isDimensionWithinBounds(final double x, final double y) {
        // Both bounds are inclusive, so 0 and 100 are accepted.
        return x >= 0 && y >= 0 && x <= 100. && y <= 100.;
    }

    /**
     * Checks whether input is a valid raw representation for dimension.
     *
     * @param input raw input to be checked
     * @return {@code true} if input is a valid raw representation for Dimensions;
     * {@code false} otherwise.
     */
    public static boolean isValid(@Nullable final String input) {
        // Checks format and number parsing only, not the 0..100 bounds. "999% 5%" is valid here,
        // while from() returns null for it.
        if (null == input) {
            return false;
        } else {
            // If the string corresponds to the auto keyword, then return immediately
            if (AUTO_STRING.equals(input)) {
                return true;
            }

            // Attempt to parse dimension with regex
            final Matcher matcher = PERCENTAGE_REGEX.matcher(input);
            if (!matchesRegex(matcher)) {
                return false;
            }

            // Catches the empty or lone-dot groups the regex lets through.
            try {
                Double.parseDouble(matcher.group(1));
                Double.parseDouble(matcher.group(2));
            } catch (final NumberFormatException e) {
                return false;
            }

            return true;
        }
    }

    /**
     * Checks whether the matcher matches the regex.
     *
     * @param matcher
     *            The matcher to check
     * @return true if it matched the regex, false otherwise.
     */
    private static boolean matchesRegex(final Matcher matcher) {
        // The whole string must match. The group count comes from the pattern, which always has
        // two groups.
        return matcher.matches() && matcher.groupCount() == 2;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Dimension)) {
            return false;
        }
        final Dimension otherDimension = (Dimension) other;

        // Compares boxed doubles, which is consistent with hashCode.
        return Objects.equal(mX, otherDimension.getX()) &&
               Objects.equal(mY, otherDimension.getY());
    }

    /**
     * @return The x position as a double in the range of [0-100] for the top left position of an
     *         object.
     */
    public double getX() {
        // AUTO returns -1, which lies outside the parsed range.
        return mX;
    }

    /**
     * @return The y position as a double in the range of [0-100] for the top left position of an
     *         object.
     */
    public double getY() {
        return mY;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mX, mY);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("x", mX)
            .add("y", mY)
            .toString();
    }

}
