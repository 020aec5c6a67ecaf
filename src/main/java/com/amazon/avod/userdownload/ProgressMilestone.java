package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.util.Preconditions2;

import javax.annotation.Nonnull;

/**
 * The progress metadata of a download refers to milestones.
 */
public enum ProgressMilestone implements MetricParameter {
    // Explicit persistence values are stored, so they must not change.
    NOT_READY_TO_WATCH(0, "Stub"),
    READY_TO_WATCH(1, "RTW"),
    COMPLETED(2, "Done");

    private final int mPersistenceValue;
    private final String mShortQosName;

    /**
     * Describes the download and download process milestones and current metadata tracking milestone state.
     */
    ProgressMilestone(final int persistenceValue, @Nonnull final String shortQosName) {
        mPersistenceValue = persistenceValue;
        mShortQosName = shortQosName;
    }

    /**
     * @return Enum with the provided persistence value.
     */
    @Nonnull
    public static ProgressMilestone fromNumericValue(final int persistenceValue) {
        // Linear search over the few constants. A stored value that matches none is reported
        // weakly and read back as NOT_READY_TO_WATCH instead of throwing.
        for (final ProgressMilestone progressMilestone : ProgressMilestone.values()) {
            if (progressMilestone.getNumericValue() == persistenceValue) {
                return progressMilestone;
            }
        }

        ProgressMilestone notReadyToWatch = ProgressMilestone.NOT_READY_TO_WATCH;
        Preconditions2.failWeakly("Invalid value %d; returning %s", persistenceValue, notReadyToWatch);
        return notReadyToWatch;
    }

    /**
     * For (de)persistence
     */
    public int getNumericValue() {
        return mPersistenceValue;
    }

    @Override
    public String toString() {
        // Formatting prints the short name. For example, the failWeakly message above shows
        // "Stub", not NOT_READY_TO_WATCH.
        return getShortQosName();
    }

    @Nonnull
    public String getShortQosName() {
        return mShortQosName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getShortQosName();
    }
}
