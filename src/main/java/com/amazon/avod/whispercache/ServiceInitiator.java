package com.amazon.avod.whispercache;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Holds the shared {@link WhisperCacheIntentInitiator} once it has been initialized.
 */
public class ServiceInitiator {
    /**
     * Assigned in initialize. It is read only through getWhisperCacheIntentInitiator, which checks
     * the latch first.
     */
    private WhisperCacheIntentInitiator mWhisperCacheIntentInitiator;
    private final InitializationLatch mInitializationLatch;

    private static class SingletonHolder {
        /**
         * The holder defers creation until first use. The field is volatile so that a replacement
         * from resetInstance is seen by all threads.
         */
        private static volatile ServiceInitiator sInstance = new ServiceInitiator();
    }

    public ServiceInitiator() {
        mInitializationLatch = new InitializationLatch(this);
    }

    /** Returns a shared instance of this class */
    @Nonnull
    public static ServiceInitiator getInstance() {
        return SingletonHolder.sInstance;
    }

    /** Resets this singleton instance to a "virgin" state for unit testing */
    @OnlyForTesting
    public static void resetInstance() {
        // Callers already holding the old instance keep using it.
        SingletonHolder.sInstance = new ServiceInitiator();
    }

    /**
     * Returns the initiator given to {@link #initialize}; fails if initialization has not completed.
     */
    @Nonnull
    public WhisperCacheIntentInitiator getWhisperCacheIntentInitiator() {
        mInitializationLatch.checkInitialized();
        return mWhisperCacheIntentInitiator;
    }

    public void initialize(@Nonnull final WhisperCacheIntentInitiator whisperCacheIntentInitiator) {
        // The latch is started before assigning and completed after, so a passing checkInitialized
        // implies the field is already set.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mWhisperCacheIntentInitiator = Preconditions
                .checkNotNull(whisperCacheIntentInitiator, "whisperCacheIntentInitiator");
        mInitializationLatch.complete();
    }
}
