package com.amazon.avod.util.task;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.Currency;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for number formatting functions
 *
 */
public class NumberFormatUtils {

    /** Converts a percentage rating on a 0 to 100 scale to the average star rating on a 1.0 to 5.0 scale. */
    public static float convertPercentageRatingToStarRating(final double percentageRating) {
        // Worked values: 0 gives 1.0, 50 gives 3.0 and 100 gives 5.0. Input is not clamped, so 120
        // gives 5.8.
        return (float)(1.0 + percentageRating / 25.0f);
    }


    /**
     * @param currencyCode ISO 4217 alphabetic currency code to format currency as
     * @param price to format
     *
     * @return a string containing the formatted currency amount for a specific currency.
     *         Absent if caller-supplied {@code currencyCode} is missing or invalid.
     */
    @Nonnull
    public static Optional<String> formatCurrency(@Nullable final String currencyCode, @Nonnegative final double price) {
        Preconditions2.checkNonNegative(price, "price");

        if (Strings.isNullOrEmpty(currencyCode)) {
            DLog.warnf("Cannot format currency without currencyCode.");
            return Optional.absent();
        }

        // Layout and separators come from the default locale. Only the currency itself is replaced
        // below.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        try {
            // Currency.getInstance throws IllegalArgumentException for codes that are not ISO
            // 4217. When propagateIfWeakMode does not rethrow, the caller gets absent.
            final Currency currency = Currency.getInstance(currencyCode);
            formatter.setCurrency(currency);
        } catch (IllegalArgumentException e) {
            DLog.exceptionf(e, "Cannot format currency %s with invalid ISO 4217 code.", currencyCode);
            Throwables2.propagateIfWeakMode(e);
            return Optional.absent();
        }

        return Optional.of(formatter.format(price));
    }

    /**
     * @param count to format
     * @return a string containing the formatted review count for a specific locale.
     */
    public static String formatReviewCount(@Nonnegative final int count) {
        Preconditions2.checkNonNegative(count, "count");

        // Grouping uses the default locale's separator, so 12345 becomes "12,345" in an English
        // locale.
        NumberFormat formatter = NumberFormat.getInstance();

        formatter.setGroupingUsed(true);
        return formatter.format(count);
    }

    /**
     * @param rating to format
     * @return a string containing the formatted review rating for a specific locale.
     */
    public static String formatReviewRating(@Nonnegative final double rating) {
        Preconditions2.checkNonNegative(rating, "rating");

        NumberFormat formatter = NumberFormat.getInstance();

        // Exactly one fraction digit: 4 becomes "4.0". At most four integer digits are kept, so
        // larger values lose their leading digits.
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMaximumIntegerDigits(4);
        return formatter.format(rating);
    }
}
