package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Default implementation for overall status of a content fetcher plugin.
 *
 * <p>Instances are created through the {@link Factory} to ensure additional validation checks are run.</p>
 */
@Immutable
public class PluginLoadStatusImpl implements PluginLoadStatus {
    private final Availability mAvailability;
    private final Source mSource;
    private final CancellationReason mCancellationReason;
    private final PluginErrorType mErrorType;
    private final Status mStatus;

    /**
     * Private, so instances come only from Factory. Availability, status and source must be
     * non-null. Through Factory, the error type is non-null only for ERRORED and the cancellation
     * reason only for CANCELLED.
     */
    private PluginLoadStatusImpl(final PluginLoadStatus.Availability availability,
                                 final PluginLoadStatus.Status status,
                                 final PluginLoadStatus.Source source,
                                 final PluginErrorType errorType,
                                 final PluginLoadStatus.CancellationReason cancelReason) {
        mAvailability = Preconditions.checkNotNull(availability);
        mStatus = Preconditions.checkNotNull(status);
        mSource = Preconditions.checkNotNull(source);
        // Left unchecked because every status except ERRORED passes null here.
        mErrorType = errorType;
        // Left unchecked because every status except CANCELLED passes null here.
        mCancellationReason = cancelReason;
    }

    @Override
    public Availability getAvailability() {
        return mAvailability;
    }

    @Override
    public CancellationReason getCancellationReason() {
        return mCancellationReason;
    }

    @Override
    public PluginErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public Source getSource() {
        return mSource;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return String.format("PluginLoadStatus(Availability=%s,Status=%s,Source=%s,Error=%s)", mAvailability, mStatus, mSource, mErrorType);
    }

    /**
     * Factory methods which ensure consistency is respected between different invocation paths.
     */
    public static class Factory {
        /**
         * Build a {@link PluginLoadStatus.Status#CANCELLED} status.  A {@link com.google.common.base.Preconditions} violation will be thrown
         * if a null cancellation reason is provided.
         *
         * @param availability       Load status availability, per {@link #getAvailability()}
         * @param source             Load status source, per {@link #getSource()}
         * @param cancellationReason <em>Not null</em>.
         * @return A populated {@link PluginLoadStatusImpl} instance.
         */
        public static PluginLoadStatus buildCancelledStatus(
                final PluginLoadStatus.Availability availability,
                final PluginLoadStatus.Source source,
                final PluginLoadStatus.CancellationReason cancellationReason) {
            // Fails with a NullPointerException before any instance exists. Availability and
            // source are checked by the constructor.
            Preconditions.checkNotNull(cancellationReason);

            return new PluginLoadStatusImpl(availability, Status.CANCELLED, source, null, cancellationReason);
        }

        /**
         * Build a {@link PluginLoadStatus.Status#ERRORED} status.  A {@link com.google.common.base.Preconditions} violation will be thrown
         * if a null error type is provided.
         *
         * @param availability Load status availability, per {@link #getAvailability()}
         * @param source       Load status source, per {@link #getSource()}
         * @param errorType    <em>Not null</em>.
         * @return a populated {@link PluginLoadStatusImpl} instance.
         */
        public static PluginLoadStatus buildErrorStatus(
                final PluginLoadStatus.Availability availability,
                final PluginLoadStatus.Source source,
                final PluginErrorType errorType) {
            // Fails with a NullPointerException before any instance exists. Availability and
            // source are checked by the constructor.
            Preconditions.checkNotNull(errorType);

            return new PluginLoadStatusImpl(availability, Status.ERRORED, source, errorType, null);

        }

        /**
         * Build a status in a state other than {@link #buildErrorStatus(PluginLoadStatus.Availability, PluginLoadStatus.Source, PluginErrorType)} or {@link #buildCancelledStatus(PluginLoadStatus.Availability, PluginLoadStatus.Source, PluginLoadStatus.CancellationReason)}.
         * In order to discourage calling code which doesn't help with supplying error state, <code>Preconditions</code> are employed.  A {@link PluginLoadStatus.Status#CANCELLED}
         * of {@link PluginLoadStatus.Status#ERRORED} status will throw an IAE.  The caller should use the provided build methods instead.
         *
         * @param availability Load status availability, per {@link #getAvailability()}
         * @param status       Load status result, per {@link #getStatus()}
         * @param source       Load status source, per {@link #getSource()}
         * @return A populated {@link PluginLoadStatusImpl} instance.
         */
        public static PluginLoadStatus buildGenericStatus(
                final PluginLoadStatus.Availability availability,
                final Status status,
                final PluginLoadStatus.Source source) {
            // Both checks throw IllegalArgumentException. A null status passes them and then fails
            // in the constructor with a NullPointerException.
            Preconditions.checkArgument(Status.CANCELLED != status, "Cancellation needs to be built using buildCancelledStatus");
            Preconditions.checkArgument(Status.ERRORED != status, "Error needs to be built using buildErroredStatus");

            return new PluginLoadStatusImpl(availability, status, source, null, null);
        }
    }
}
