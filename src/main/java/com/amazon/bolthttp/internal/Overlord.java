package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.ThreadingModel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The {@link Commander} of the Overlord affinity: runs its Commands one at a time on the
 * threading model's single-threaded {@link ThreadingModel.ExecutorType#OVERLORD} executor, so
 * the in-flight request bookkeeping in {@link OverlordSharedState} is never touched by two
 * threads at once.
 */
final class Overlord extends ExecutorCommander<Affinity.OverlordAffinity, OverlordSharedState> {
    Overlord(@Nonnull OverlordSharedState sharedState) {
        super(Preconditions.checkNotNull(sharedState, "sharedState"), ThreadingModel.ExecutorType.OVERLORD);
    }
}
