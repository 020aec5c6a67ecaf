package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.TimeSpan;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import javax.annotation.Nonnull;

class HeuristicsConfigurationValidator {
    /**
     * 48 hours = 172,800,000 ms, the largest accepted callback delay.
     */
    private static final long MAX_DELAY_TIME_MILLIS = TimeSpan.fromHours(48).getTotalMilliseconds();
    /**
     * 1 minute = 60,000 ms, the smallest accepted callback delay.
     */
    private static final long MIN_DELAY_TIME_MILLIS = TimeSpan.fromMinutes(1).getTotalMilliseconds();

    /**
     * A helper to parse a long out of a {@link Map}.
     */
    @VisibleForTesting
    static long getLongValue(final Map<String, String> map,
                             final String property) throws InvalidConfigurationException {
        // A missing key and a non-numeric value are reported with different messages, so the error
        // shows which one occurred.
        final String value = map.get(property);
        if (value == null) {
            throw new InvalidConfigurationException(String.format("Key %s not found", property));
        }
        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            throw new InvalidConfigurationException(String.format("%s is not a long number", value));
        }
    }

    /**
     * Validates a long is in a given range.
     */
    @VisibleForTesting
    static void validateLongInRange(final long value, final long min, final long max)
            throws InvalidConfigurationException {
        // Both bounds are inclusive: exactly 60,000 or 172,800,000 passes.
        if (value > max || value < min) {
            throw new InvalidConfigurationException(
                    String.format("%s is not in range %s-%s", value, min, max));
        }
    }


    /**
     * Checks for the validity of the system-wide playback properties
     *
     * @param playbackSettings {@link Map} holding the playback properties to be validated
     * @throws {@link InvalidConfigurationException} thrown when validation fails
     *
     */
    public void validate(@Nonnull final Map<String, String> playbackSettings) throws InvalidConfigurationException {
        // Only callback_delayMillis is checked; any other keys in the map pass through
        // unvalidated.
        if(playbackSettings == null){
            throw new InvalidConfigurationException("configuration input is null!");
        }

        //validate callback delay time
        long callbackDelayTime = getLongValue(playbackSettings, "callback_delayMillis");
        validateLongInRange(callbackDelayTime, MIN_DELAY_TIME_MILLIS, MAX_DELAY_TIME_MILLIS);

    }

}
