package com.amazon.avod.media.downloadservice;

import com.amazon.avod.util.DataUnit;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.primitives.Longs;

/**
 * This class provides a priority scheme for DownloadRequests that can rank requests by tier and by the point in
 * time in which the data is needed. Requests with higher tiers will always take priority over requests with lower
 * tiers, regardless of the point in time the data is needed. Requests in the same tier will be given priority by the
 * point in time the request is needed.
 */
public class DownloadRequestPriority implements Comparable<DownloadRequestPriority> {
    private final PriorityTier mTier;
    /**
     * Size only appears in toString. Ordering, equals and hashCode ignore it.
     */
    private final int mApprxSizeBytes;
    private final long mTimeUntilNeededInNanoseconds;

    /**
     * Creates a DownloadRequestPriority.
     * @param tier The {@link PriorityTier} of this request.
     * @param apprxSizeBytes An approximation of how large this request is.
     * @param timeUntilNeededInNanoseconds The amount of time from now that this request is needed.
     */
    public DownloadRequestPriority(final PriorityTier tier,
                                   final int apprxSizeBytes,
                                   final long timeUntilNeededInNanoseconds) {
        mTier = tier;
        mApprxSizeBytes = apprxSizeBytes;
        mTimeUntilNeededInNanoseconds = timeUntilNeededInNanoseconds;
    }

    /**
     * Compares two priorities provided. Higher tiers will always take priority over lower ones regardless of how
     * far away the needed time is. If they are in the same tier, then the sooner request will take priority in
     * time.
     */
    @Override
    public int compareTo(final DownloadRequestPriority downloadRequestPriority) {
        // Tier decides first, and time is compared only when the tiers tie.
        int tierCompareResult = getTier().compareTo(downloadRequestPriority.getTier());

        if (tierCompareResult == 0) {
            // The smaller time sorts first. In the same tier, 5,000,000 ns against 10,000,000 ns
            // gives a negative result.
            return Longs.compare(getTimeUntilNeededInNanos(), downloadRequestPriority.getTimeUntilNeededInNanos());
        } else {
            return tierCompareResult;
        }
    }

    @Override
    public boolean equals(final Object object) {
        boolean equalObjects = true;

        if (this == object) {
            equalObjects = true;
        } else if (object == null || getClass() != object.getClass()) {
            equalObjects = false;
        } else {
            DownloadRequestPriority priorityToCompare = (DownloadRequestPriority) object;

            // Uses the same fields as compareTo and hashCode, so equal priorities always compare
            // as 0. Two priorities that differ only in size are equal.
            if (!Objects.equal(mTimeUntilNeededInNanoseconds, priorityToCompare.mTimeUntilNeededInNanoseconds)
                || !Objects.equal(mTier, priorityToCompare.mTier)) {
                equalObjects = false;
            }
        }

        return equalObjects;
    }

    public int getApprxSizeBytes() {
        return mApprxSizeBytes;
    }

    public PriorityTier getTier() {
        return mTier;
    }

    public long getTimeUntilNeededInNanos() {
        return mTimeUntilNeededInNanoseconds;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hashCode(mTier, mTimeUntilNeededInNanoseconds);
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("Tier", mTier)
                .add("Time", mTimeUntilNeededInNanoseconds)
                .add("Size (KB)", DataUnit.BYTES.toKiloBytes(mApprxSizeBytes))
                .toString();
    }
}
