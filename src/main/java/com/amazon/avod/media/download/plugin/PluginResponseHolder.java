package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class holds state (either in progress or at completion) about the results of one or more plugins' work. It's a
 * mutable state holder, resetable for pooling with the {@link #reset} method.
 *
 * <p>Reading the status of the class takes two forms, supported by the appropriately named methods:
 *
 * <ul>
 *     <li><strong>InProgressResult</strong>: Results that can be read while the load is still in progress.</li>
 *
 *     <li><strong>FinishedResult</strong>: Results read once the load is done. A status that is not a completion
 *     status is reported as an error.</li>
 * </ul>
 *
 * <p>Transitioning to a status:</p>
 *
 * <p>To change this instance's status, the {@code transitionTo*} methods must be used. Availability and source
 * are updated with the related setter methods, e.g. {@link #setPluginSource(PluginLoadStatus.Source)}.</p>
 */
public class PluginResponseHolder {
    /**
     * Contains every Status value, so the membership check in transitionToStatusInner rejects only
     * null (ImmutableSet.contains(null) is false). A new Status constant must be added here, or
     * every transition to it fails.
     */
    @VisibleForTesting
    public static final Set<PluginLoadStatus.Status> ACCEPTED_LOAD_STATUSES = ImmutableSet.of(
            PluginLoadStatus.Status.UNKNOWN,
            PluginLoadStatus.Status.LOADING,
            PluginLoadStatus.Status.LOADED,
            PluginLoadStatus.Status.ERRORED,
            PluginLoadStatus.Status.CANCELLED);
    /**
     * The only states LOADING may move to. LOADING itself is excluded, so a repeated LOADING
     * transition throws.
     */
    @VisibleForTesting
    public static final Set<PluginLoadStatus.Status> ACCEPTED_EXIT_STATUSES = ImmutableSet.of(PluginLoadStatus.Status.LOADED, PluginLoadStatus.Status.ERRORED, PluginLoadStatus.Status.CANCELLED);

    private PluginLoadStatus.Availability mAvailability;
    private PluginLoadStatus.CancellationReason mCancellationReason;
    private PluginErrorType mErrorType;
    private PluginLoadStatus.Source mLoadSource;
    private PluginLoadStatus.Status mLoadStatus;




    /**
     * Create one in UNKNOWN state.
     */
    public PluginResponseHolder() {
        this.reset();
    }

    // Simple method to configure the exact nature of the status that will be delivered to downstream observers.
    private static PluginLoadStatus deriveLoadStatus(final PluginLoadStatus.Status loadStatus,
                                                     final PluginLoadStatus.Source source,
                                                     final PluginLoadStatus.Availability contentAvailability,
                                                     @Nullable final PluginErrorType errorType,
                                                     @Nullable final PluginLoadStatus.CancellationReason cancelReason,
                                                     final boolean shouldFinish) {
        final PluginLoadStatus result;
        // Worked example: a finished read while LOADING gives ERRORED with RUNTIME; an in-progress
        // read while LOADING gives LOADING. A LOADED holder reads LOADED either way.
        final boolean expectedStatePublishedRegardless = PluginLoadStatus.Status.isCompletionStatus(loadStatus);

        // In the case where we have a status update *request*, but don't have one of the expected statuses present,
        // transition to error to guarantee observers are informed of the unexpected state and can react accordingly.
        final boolean shouldForceError = shouldFinish && !expectedStatePublishedRegardless;

        final PluginLoadStatus.Status status = shouldForceError ? PluginLoadStatus.Status.ERRORED : loadStatus;
        // RUNTIME is used only for a forced error; otherwise the stored type passes through. The
        // stored type is non-null whenever the status is ERRORED, because transitionToError sets
        // it first.
        final PluginErrorType finalError = shouldForceError ? PluginErrorType.RUNTIME : errorType;

        switch (status) {
            case CANCELLED:
                // The reason is non-null here because transitionToCancelled stores it before
                // moving to CANCELLED. A null reason would make the factory throw.
                result = PluginLoadStatusImpl.Factory.buildCancelledStatus(contentAvailability, source, cancelReason);
                break;
            case ERRORED:
                result = PluginLoadStatusImpl.Factory.buildErrorStatus(contentAvailability, source, finalError);
                break;
            default:
                // UNKNOWN | LOADING | LOADED
                result = PluginLoadStatusImpl.Factory.buildGenericStatus(contentAvailability, status, source);
                break;
        }
        return result;
    }

    private PluginLoadStatus deriveResult(final boolean resultDesired) {
        return deriveLoadStatus(getLoadStatus(),
                getLoadSource(),
                getAvailability(),
                getErrorType(),
                getCancellationReason(),
                resultDesired);
    }

    private void transitionToStatusInner(final PluginLoadStatus.Status nextStatus) {
        // Rejects only null: a null status throws IllegalArgumentException before
        // validateTransition switches on it.
        Preconditions.checkArgument(ACCEPTED_LOAD_STATUSES.contains(nextStatus), "Unexpected load status encountered %s", nextStatus);

        // Validation runs before the assignment, so a rejected transition leaves the status
        // unchanged.
        validateTransition(nextStatus);
        this.mLoadStatus = nextStatus;
    }

    // Reject elevated state transitions given the current load status, e.g. trying to transition back to unknown from
    // loading.
    private void validateTransition(final PluginLoadStatus.Status nextStatus) {
        // Allowed paths are only UNKNOWN to LOADING, then LOADING to LOADED, ERRORED or CANCELLED.
        // For example, UNKNOWN straight to LOADED or CANCELLED throws. Exit states can be left
        // only through reset().
        switch (mLoadStatus) {
            case LOADED:
            case ERRORED:
            case CANCELLED:
                // Always throws IllegalStateException.
                Preconditions.checkState(false, "Can't transition away from %s", mLoadStatus);
                break;
            case UNKNOWN:
                Preconditions.checkState(PluginLoadStatus.Status.LOADING == nextStatus, "Unknown state must transition to loading state, can't transition to %s", nextStatus);
                break;
            case LOADING:
                Preconditions.checkState(ACCEPTED_EXIT_STATUSES.contains(nextStatus), "Loading must transition to an exit state, can't transition to %s", nextStatus);
                break;
            default:
                break;
        }
    }

    /**
     * Any status other than LOADED, ERRORED or CANCELLED is reported as ERRORED with RUNTIME.
     */
    protected final PluginLoadStatus deriveFinishedResult() {
        return deriveResult(true);
    }

    protected final PluginLoadStatus deriveInProgressResult() {
        return deriveResult(false);
    }

    /**
     * Availability of the Content Fetcher Plugin's resource.
     *
     * @return the availability
     */
    public PluginLoadStatus.Availability getAvailability() {
        return mAvailability;
    }

    /**
     * @return null if not in cancelled state, otherwise a reason explaining the cancel operation.
     */
    @Nullable
    public PluginLoadStatus.CancellationReason getCancellationReason() {
        return mCancellationReason;
    }

    /**
     * Get error type of the load failure or null if not available.
     *
     * @return Get error type
     */
    @Nullable
    public PluginErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * Get load source.
     *
     * @return Get load source
     */
    public PluginLoadStatus.Source getLoadSource() {
        return mLoadSource;
    }

    /**
     * Get load status.
     *
     * @return Get load status
     */
    public PluginLoadStatus.Status getLoadStatus() {
        return mLoadStatus;
    }

    /**
     * Resets this holder to the state matching
     * {@link #PluginResponseHolder}.
     */
    public void reset() {
        // The only way out of LOADED, ERRORED or CANCELLED. Pooled holders must be reset before
        // reuse.
        this.mLoadStatus = PluginLoadStatus.Status.UNKNOWN;
        this.mLoadSource = PluginLoadStatus.Source.UNKNOWN;
        this.mAvailability = PluginLoadStatus.Availability.UNKNOWN;

        this.mErrorType = null;
        this.mCancellationReason = null;
    }

    /**
     * Set the availability of the Content Fetcher Plugin's resource. May be called multiple times.
     *
     * @param availability the availability
     */
    public void setPluginAvailability(final PluginLoadStatus.Availability availability) {
        Preconditions.checkNotNull(availability);

        this.mAvailability = availability;
    }

    /**
     * Set plugin source. May be called multiple times if the load source should change.
     *
     * @param source the source
     */
    public void setPluginSource(final PluginLoadStatus.Source source) {
        Preconditions.checkNotNull(source);

        this.mLoadSource = source;
    }

    /**
     * Transition to cancelled status.
     *
     * @param reason Reason the load was cancelled, mandatory.
     */
    public void transitionToCancelled(final PluginLoadStatus.CancellationReason reason) {
        Preconditions.checkNotNull(reason);

        // The reason is stored before the transition is validated, so it stays set even when the
        // transition throws.
        this.mCancellationReason = reason;
        transitionToStatusInner(PluginLoadStatus.Status.CANCELLED);
    }

    /**
     * Transition to errored status.
     *
     * @param errorType Error type of the failure, mandatory.
     */
    public void transitionToError(final PluginErrorType errorType) {
        Preconditions.checkNotNull(errorType);

        // The error type is stored before the transition is validated, so it stays set even when
        // the transition throws.
        this.mErrorType = errorType;
        transitionToStatusInner(PluginLoadStatus.Status.ERRORED);
    }

    /**
     * Move the load status to a state which is neither {@link PluginLoadStatus.Status#CANCELLED} nor {@link PluginLoadStatus.Status#ERRORED}.
     *
     * @param status Load status to update instance with, mandatory.
     */
    public void transitionToStatus(final PluginLoadStatus.Status status) {
        // Only UNKNOWN, LOADING and LOADED get past these checks. In practice only LOADING (from
        // UNKNOWN) or LOADED (from LOADING) succeed, and null fails in transitionToStatusInner.
        Preconditions.checkArgument(PluginLoadStatus.Status.ERRORED != status, "Cannot transition to Errored state with this method. Use transitionToError instead");
        Preconditions.checkArgument(PluginLoadStatus.Status.CANCELLED != status, "Cannot transition to Cancelled state with this method. Use transitionToCancelled instead");

        transitionToStatusInner(status);
    }

}
