package com.amazon.avod.util;

import amazon.android.config.ConfigurationValue;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * A discrete configuration of "fast-cache-slow-update" value using time.  Uses the concept of TTL (Time-To-Live) to
 * determine when the value should be updated, while in between TTL delay, allows for the value to be cached for fast
 * reference and low overhead.
 */
public class TtlConfig {
    /**
     * Indicates how to handle the situation where the stored last update time is in the future.
     */
    public enum LastUpdateInTheFutureHandling {
        /** Resets the last updated time to zero. */
        CLEAR_VALUE,
        /** Sets the last updated time to now. */
        REPAIR_FOR_NEXT_TIME,
    }
    
    /**
     * Both values are read from configuration on every call; this class keeps no copy of them.
     */
    private final ConfigurationValue<Long> mTtlMillis;
    private final ConfigurationValue<Long> mLastUpdatedMillis;
    
    private final LastUpdateInTheFutureHandling mLastUpdateInTheFutureHandling;
    
    /**
     * @param ttlMillis Time in milliseconds
     * @param lastUpdatedMillis Time in millis
     */
    public TtlConfig(@Nonnull final ConfigurationValue<Long> ttlMillis, @Nonnull final ConfigurationValue<Long> lastUpdatedMillis) {
        this(ttlMillis, lastUpdatedMillis, LastUpdateInTheFutureHandling.CLEAR_VALUE);
    }

    /**
     * Constructs the TtlConfig.
     * @param ttlMillis Time in millis
     * @param lastUpdatedMillis Time in millis
     * @param handling How to handle the situation where the stored "last update" is in the future
     */
    public TtlConfig(@Nonnull final ConfigurationValue<Long> ttlMillis, @Nonnull final ConfigurationValue<Long> lastUpdatedMillis,
            @Nonnull final LastUpdateInTheFutureHandling handling) {
        mTtlMillis = Preconditions.checkNotNull(ttlMillis, "ttlMillis");
        mLastUpdatedMillis = Preconditions.checkNotNull(lastUpdatedMillis, "lastUpdatedMillis");
        mLastUpdateInTheFutureHandling = Preconditions.checkNotNull(handling, "handling");
    }

    /**
     * A stored update time after the current clock would push expiry beyond one TTL from now.
     * CLEAR_VALUE stores 0, so with a TTL of 60000 expiry falls at 60000 ms after the epoch and
     * the entry reads as expired. REPAIR_FOR_NEXT_TIME stores now, so a full TTL starts again.
     */
    private void repairIfNeeded() {
        if (mLastUpdatedMillis.getValue() > System.currentTimeMillis()) {
            // The clock is read again here, so the logged difference is approximate.
            DLog.warnf("TtlConfig: stored value is %dms in the future; repairing using %s",
                    mLastUpdatedMillis.getValue() - System.currentTimeMillis(), mLastUpdateInTheFutureHandling);
            if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.CLEAR_VALUE) {
                mLastUpdatedMillis.updateValue(0L);
            } else if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.REPAIR_FOR_NEXT_TIME) {
                setLastUpdatedToNow();
            }
        }
    }
    
    /**
     * @return Last updated time in milliseconds
     */
    public long getLastUpdatedMillis() {
        // Care needs to be taken not to surface in-the-future values to clients
        repairIfNeeded();
        return mLastUpdatedMillis.getValue();
    }

    public long getNextExpiryMillis() {
        repairIfNeeded();
        // getLastUpdatedMillis repairs again; after the first repair that second check finds
        // nothing to change.
        return getLastUpdatedMillis() + getTtlMillis();
    }

    /**
     * @return ttl in milliseconds
     */
    public long getTtlMillis() {
        return mTtlMillis.getValue();
    }
    
    /**
     * @return true if expired
     */
    public boolean isExpired() {
        repairIfNeeded();
        // Expiry is inclusive. With a last update of 1000 and a TTL of 500, the value is expired
        // at any time from 1500 on; a TTL of 0 expires as soon as it is set.
        return getNextExpiryMillis() <= System.currentTimeMillis();
    }
    
    /**
     * Updates the last updated milliseconds to now.
     */
    public void setLastUpdatedToNow() {
        mLastUpdatedMillis.updateValue(System.currentTimeMillis());
    }
    
    @Override
    public String toString() {
        // May write to the stored update time through the repair step.
        return String.format("%s %s", isExpired() ? "Expired" : "Will expire", new Date(getNextExpiryMillis()));
    }
}
