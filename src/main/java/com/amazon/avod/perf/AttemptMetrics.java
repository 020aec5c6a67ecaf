package com.amazon.avod.perf;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Provides {@link Extra}s that distinguish metrics by attempt number.
 */
public class AttemptMetrics {

    /**
     * Commonly used extra's for tracking attempt numbers with respect to markers.
     */
    private static final ImmutableMap<Integer, ExtraWithAttempt> TRY_EXTRAS = ImmutableMap.<Integer, ExtraWithAttempt>of(
            1, ExtraWithAttempt.create(1),
            2, ExtraWithAttempt.create(2),
            3, ExtraWithAttempt.create(3));

    /**
     * This extra is used to distinguish timers by attempt number.
     */
    public static class ExtraWithAttempt extends Extra {
        @VisibleForTesting
        final static String ATTEMPT_METRIC_FORMAT = "Attempt-%s";
        private final String mAttempt;
        private final int mAttemptNumber;

        /**
         * The {@link ExtraWithAttempt} constructor.
         * @param extra the extra name.
         * @param attemptNumber the nth attempt number.
         */
        @VisibleForTesting
        ExtraWithAttempt(@Nonnull final String extra, @Positive final int attemptNumber) {
            super(extra);
            // Holds the same string passed to super, for example "Attempt-2".
            mAttempt = Preconditions.checkNotNull(extra, "name");
            mAttemptNumber = Preconditions2.checkPositive(attemptNumber, "attemptNum");
        }

        /**
         * This method can be used to create an Extra without hardcoding attempt markers upfront.
         *
         * @param attemptNumber the nth number of attempts to listen to.
         * @return the extra with attempt suffix.
         */
        @Nonnull
        public static ExtraWithAttempt create(@Positive final int attemptNumber) {
            // Rejects zero and negative values before a name such as "Attempt-0" can be built.
            Preconditions2.checkPositive(attemptNumber, "attemptNum");
            return new ExtraWithAttempt(String.format(ATTEMPT_METRIC_FORMAT, attemptNumber), attemptNumber);
        }

        /**
         * @return the nth attempt number.
         */
        @Positive
        public int getAttemptNumber() {
            return mAttemptNumber;
        }

        /**
         * @return a string representing the extra
         */
        @Nonnull
        public String getAttemptString() {
            return mAttempt;
        }
    }

    /**
     * Provides an Extra for the given attempt number for tracking attempt based analytics. For
     * attempts 1 to 3 the same Extra object is returned each time.
     *
     * @param attemptNum Integer of the attempt number to be tracked. This MUST be a positive integer.
     * @return An {@link Extra} that can be used to track metrics by attempt number.
     */
    public static Extra provideAttemptExtra(@Positive final int attemptNum) {
        Preconditions2.checkPositive(attemptNum, "attemptNum");
        // Attempts 1 to 3 reuse cached instances. From 4 up, every call returns a new object.
        // Because Conditional compares Extras by reference, an Extra for attempt 4 from one call
        // never matches another call's Extra.
        final ExtraWithAttempt extra = TRY_EXTRAS.get(attemptNum);
        return extra == null ? ExtraWithAttempt.create(attemptNum) : extra;
    }

}
