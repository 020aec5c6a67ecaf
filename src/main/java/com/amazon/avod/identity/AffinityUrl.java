/*
 * Builds a device affinity identifier of the form andr-api-manufacturer-model-appversion,
 * lowercased with Locale.US. Each part goes through its own prepare method: integers are
 * range-checked, strings are stripped to ASCII alphanumerics and optionally cut to a prefix plus
 * suffix, and the API level is always hashed. When the hashing flag is set,
 * getHashAwareSubstringLength turns truncation off and hashIfRequired replaces manufacturer and
 * model with fixed-length SHA-256 prefixes. Bad values become fixed placeholder strings and are
 * counted through Profiler metrics.
 */
package com.amazon.avod.identity;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.annotation.Nonnull;

public class AffinityUrl {
    public static final String AFFINITY_ANCHOR = "andr";
    static final int MAX_API_LENGTH = 3;
    static final int MAX_API_HASH_LENGTH = 10;
    static final int MAX_APP_VERSION_LENGTH = 10;
    static final int MAX_MANUFACTURER_PREFIX_LENGTH = 8;
    static final int MAX_MANUFACTURER_SUFFIX_LENGTH = 8;
    /**
     * 16 equals the manufacturer prefix plus suffix (8 + 8), so the hashed and truncated forms
     * have the same maximum length; the model works the same way with 18 = 9 + 9.
     */
    static final int MAX_MANUFACTURER_LENGTH = 16;
    static final int MAX_MODEL_PREFIX_LENGTH = 9;
    static final int MAX_MODEL_SUFFIX_LENGTH = 9;
    static final int MAX_MODEL_LENGTH = 18;

    /**
     * Sentinel returned by getHashAwareSubstringLength in hashing mode;
     * prepareStringForAffinityIdentifier tests for it explicitly to skip truncation.
     */
    static final int NO_MAX_LENGTH = Integer.MAX_VALUE;

    // The strings below are carefully selected to be of their respective max lengths
    // when used in getAffinityIdentifier
    static final String HASH_FAILURE = "hashfailed";
    static final String INTEGER_LONGER_THAN_EXPECTED = "big";
    static final String INTEGER_NEGATIVE_WTF = "neg";

    static final String ANDROID_IDENTIFIER = "andr";

    private final DeviceProperties mDeviceProperties;
    /**
     * Drives two behaviours together: when true, strings are not truncated, and manufacturer and
     * model are replaced by hash prefixes.
     */
    private final boolean mShouldHashManufacturerAndModel;

    // Names and suffixes for metrics used for tracking affinity identifier errors
    static final String NO_SUCH_ALGORITHM_METRIC = "NoSuchAlgorithm";
    static final String UNSUPPORTED_ENCODING_METRIC = "UnsupportedEncoding";
    static final String API_OVERFLOW_METRIC = "ApiLevel";
    static final String APP_VERSION_OVERFLOW_METRIC = "AppVersion";
    static final String TOO_LONG_METRIC_SUFFIX = "_TooLong";
    static final String NEGATIVE_METRIC_SUFFIX = "_Negative";

    @VisibleForTesting
    AffinityUrl(@Nonnull final DeviceProperties deviceProperties, final boolean shouldHashUdids) {
        this.mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        this.mShouldHashManufacturerAndModel = shouldHashUdids;
    }

    public AffinityUrl(final boolean shouldHashUdids) {
        this(DeviceProperties.getInstance(), shouldHashUdids);
    }

    /**
     * Each call reports one count under AffinityUrlError, tagged with the given name, for example
     * ApiLevel_TooLong.
     */
    private void reportAffinityUrlError(@Nonnull final String metricName) {
        SimpleCounterMetric affinityUrlErrorMetric =
                new SimpleCounterMetric("AffinityUrlError", ImmutableList.of("Counter", metricName));
        Profiler.reportCounterMetric(affinityUrlErrorMetric);
    }

    /**
     * Builds the affinity identifier from the API level, manufacturer, model and app version
     * of the device.
     *
     * @return the key
     */
    @Nonnull
    public String getAffinityIdentifier() {
        final String prepareApiVersion = prepareApiVersionForAffinityIdentifier(
                mDeviceProperties.getApiLevel(),
                API_OVERFLOW_METRIC,
                MAX_API_LENGTH);

        // The manufacturer is prepared first because the model step strips it as a prefix; that
        // comparison uses the unhashed form, even in hashing mode.
        final String prepareManufacturer = prepareStringForAffinityIdentifier(
                Strings.nullToEmpty(mDeviceProperties.getManufacturer()),
                getHashAwareSubstringLength(MAX_MANUFACTURER_PREFIX_LENGTH),
                getHashAwareSubstringLength(MAX_MANUFACTURER_SUFFIX_LENGTH));

        final String prepareModel = prepareModelForAffinityIdentifier(
                Strings.nullToEmpty(mDeviceProperties.getModel()),
                prepareManufacturer,
                getHashAwareSubstringLength(MAX_MODEL_PREFIX_LENGTH),
                getHashAwareSubstringLength(MAX_MODEL_SUFFIX_LENGTH));

        final String prepareAppVersion = prepareIntegerForAffinityIdentifier(
                mDeviceProperties.getAppVersion(),
                APP_VERSION_OVERFLOW_METRIC,
                MAX_APP_VERSION_LENGTH);

        // Hash some of the values if needed before putting them together
        final String affinityId = Joiner.on("-").join(
                AFFINITY_ANCHOR,
                prepareApiVersion,
                hashIfRequired(prepareManufacturer, MAX_MANUFACTURER_LENGTH),
                hashIfRequired(prepareModel, MAX_MODEL_LENGTH),
                prepareAppVersion);

        // Hex digests are already lowercase; this also covers the other parts, and Locale.US
        // avoids locale-specific case rules.
        return affinityId.toLowerCase(Locale.US);
    }

    @Nonnull
    @VisibleForTesting
    String getHash(@Nonnull final String text, @Positive final int trimToLength) {
        try {
            // SHA-256 over the UTF-8 bytes, as a hex string
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] hash = md.digest(text.getBytes("UTF-8"));

            // Signum 1 makes the 32 digest bytes a non-negative number; toString(16) drops leading
            // zeros before the trim to 10, 16 or 18 characters.
            final BigInteger bi = new BigInteger(1, hash);

            return bi.toString(16).substring(0, trimToLength);
        } catch (final NoSuchAlgorithmException e) {
            reportAffinityUrlError(NO_SUCH_ALGORITHM_METRIC);
        } catch (final UnsupportedEncodingException e) {
            reportAffinityUrlError(UNSUPPORTED_ENCODING_METRIC);
        }
        return HASH_FAILURE;
    }

    @Positive
    @VisibleForTesting
    int getHashAwareSubstringLength(final int substringLength) {
        // In hashing mode every limit becomes Integer.MAX_VALUE, so manufacturer and model stay
        // whole before hashing; otherwise the passed limit, such as 8, applies.
        return mShouldHashManufacturerAndModel ? NO_MAX_LENGTH : substringLength;
    }

    @Nonnull
    public String getSimplifiedIdentifier() {
        return ANDROID_IDENTIFIER;
    }

    @Nonnull
    @VisibleForTesting
    String hashIfRequired(final String value, final int length) {
        // Only manufacturer and model pass through here; the API level is hashed unconditionally
        // in prepareApiVersionForAffinityIdentifier.
        return mShouldHashManufacturerAndModel
                ? getHash(value, length)
                : value;
    }

    /**
     * Performs the steps of hashing and truncating the api level
     *
     * @return the API level for an AffinityID to use
     */
    @Nonnull
    @VisibleForTesting
    String prepareApiVersionForAffinityIdentifier(final int api,
                                                  @Nonnull final String metricName,
                                                  @Positive final int maxLength) {
        final String stringifiedInteger = prepareIntegerForAffinityIdentifier(api,
                                                                              metricName,
                                                                 maxLength);
        // Example: API level 28 becomes "28" (2 characters, within the limit of 3) and then the
        // first 10 hex digits of its SHA-256; any level of 1000 or more becomes "big" first, so
        // all such levels share one hash.
        return getHash(stringifiedInteger, MAX_API_HASH_LENGTH);
    }

    @Nonnull
    @VisibleForTesting
    String prepareIntegerForAffinityIdentifier(final int integerValue, @Nonnull final String metricName, @Positive final int maxLength) {
        // Example: -1 gives "neg" and reports AppVersion_Negative; API level 1000 has 4 digits,
        // over the limit of 3, so it gives "big" and reports ApiLevel_TooLong. An int has at most
        // 10 digits, so the app-version limit of 10 never triggers the overflow branch.
        String intVersionStr;
        // Check for negative values
        if (integerValue < 0) {
            // Something went wrong
            reportAffinityUrlError(metricName + NEGATIVE_METRIC_SUFFIX);
            intVersionStr = INTEGER_NEGATIVE_WTF;
        } else {
            intVersionStr = Integer.toString(integerValue);
            // Check for overflow
            if (intVersionStr.length() > maxLength) {
                // Log it
                reportAffinityUrlError(metricName + TOO_LONG_METRIC_SUFFIX);
                intVersionStr = INTEGER_LONGER_THAN_EXPECTED;
            }
        }
        return intVersionStr;
    }

    @Nonnull
    @VisibleForTesting
    String prepareModelForAffinityIdentifier(@Nonnull final String model,
                                             @Nonnull final String preparedManufacturer,
                                             @Positive final int maxPrefixLength,
                                             @Positive final int maxSuffixLength) {
        // Prepare the model
        final String preparedModel = prepareStringForAffinityIdentifier(model, maxPrefixLength, maxSuffixLength);

        // Example: manufacturer "Google" prepares to "google" and model "Google Pixel 3" to
        // "googlepixel3", so the result is "pixel3"; since the prepared manufacturer is only
        // alphanumerics, replaceFirst's regex matches it literally.
        return preparedModel.startsWith(preparedManufacturer)
                ? preparedModel.replaceFirst(preparedManufacturer, "")
                : preparedModel;
    }

    @Nonnull
    @VisibleForTesting
    String prepareStringForAffinityIdentifier(@Nonnull final String originalValue,
                                              @Positive final int maxPrefixLength,
                                              @Positive final int maxSuffixLength) {
        // Stripping happens before the length check, so removed spaces and punctuation do not
        // count toward the limits.
        final String cleanedValue = stripAwayNonAlphanumericCharacters(originalValue);

        // When hashing, both limits are Integer.MAX_VALUE and their sum overflows to -2, so the
        // length test alone would pass; the NO_MAX_LENGTH checks are what skip truncation. Example
        // without hashing: "Samsung Electronics" cleans to the 18-character "SamsungElectronics",
        // which is over 8 + 8, so it becomes "SamsungE" plus "ctronics", lowercased to
        // "samsungectronics".
        final int originalStrLength = cleanedValue.length();

        // Don't use the substring if our max prefix+suffix are too large
        return ((originalStrLength > maxPrefixLength + maxSuffixLength) &&
                maxPrefixLength != NO_MAX_LENGTH && maxSuffixLength != NO_MAX_LENGTH)
                    ? (cleanedValue.substring(0, maxPrefixLength)
                            + cleanedValue.substring(originalStrLength - maxSuffixLength)).toLowerCase(Locale.US)
                    : cleanedValue.toLowerCase(Locale.US);
    }

    @Nonnull
    @VisibleForTesting
    String stripAwayNonAlphanumericCharacters(@Nonnull final String input) {
        // \P{Alnum} matches anything outside ASCII letters and digits, so accented and non-Latin
        // letters are removed along with spaces and punctuation.
        return input.replaceAll("\\P{Alnum}", "");
    }
}
