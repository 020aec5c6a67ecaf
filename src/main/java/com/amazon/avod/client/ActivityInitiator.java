package com.amazon.avod.client;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.client.activity.DetailPageInitiator;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that can initiate activities.
 */
public class ActivityInitiator {
    
    /**
     * An object that can initiate a details page activity.
     */
    private DetailPageInitiator mDetailPageInitiator;

    /**
     * Initialization latch helper.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Holds the static instance of this Class.
     */
    private static class SingletonHolder {
        /**
         * The holder delays creation until the first getInstance. The field is volatile so a
         * replacement made by resetInstance is seen by other threads.
         */
        private static volatile ActivityInitiator sInstance = new ActivityInitiator();
    }

    /**
     * Singleton accessor for this class.
     */
    public static ActivityInitiator getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        // The latch is replaced along with the instance, so the new instance must be initialized
        // again. Callers still holding the old reference keep the old instance.
        SingletonHolder.sInstance = new ActivityInitiator();
    }
    
    /**
     * Gets the DetailPageInitiator.
     */
    @Nonnull
    public Optional<DetailPageInitiator> getDetailPageInitiator() {
        mInitializationLatch.checkInitialized();
        // An absent Optional means initialize was given null.
        return Optional.fromNullable(mDetailPageInitiator);
    }
    
    /**
     * Initializes the ActivityInitiator with a DetailPageInitiator.
     * @param detailPageInitiator object that knows how to launch Detail Pages, may be null.
     */
    public void initialize(@Nullable final DetailPageInitiator detailPageInitiator) {

        // The latch starts before the assignment and completes after it. Moving the assignment
        // past complete would let isInitialized report true before the initiator is stored.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        mDetailPageInitiator = detailPageInitiator;
        
        mInitializationLatch.complete();
    }

    /**
     * Returns true if this ActivityInitiator has already been initialized.
     */
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }
}
