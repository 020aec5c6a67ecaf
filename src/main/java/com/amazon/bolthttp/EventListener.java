package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An abstract class to listen for diagnostic events in a Bolt HTTP lifecycle without having
 * to wrap a client.
 * <p>
 * Note that the default implementations are no ops.
 */
@ThreadSafe
public abstract class EventListener {
    /** Called when a HTTP execution concludes.
     *
     * @param event container with state, executionDuration, exception (optional,
     *             populated if we have an exception), {@link DownloadStatistics}
     * @param request original request
     */
    public void onExecutionCompleteEvent(@Nonnull ExecutionCompleteEvent event,
                                         @Nonnull Request<?> request) { }

    /** Called when a HTTP Execution starts. */
    public void onExecutionStart(@Nonnull Request<?> request) { }

    /** Called for a series of network connection steps.
     *
     * @param event container with {@link NetworkConnectionEvent.State} and time in millis.
     * @param request original request */
    public void onNetworkConnectionEvent(@Nonnull NetworkConnectionEvent event,
                                         @Nonnull Request<?> request) {}

    /** Called whenever a series of network required steps occurs.
     *
     * @param event container with state, attempt count, attempt duration, and exception
     *             (optional, populated if there is one).
     * @param request original request
     */
    public void onNetworkEvent(@Nonnull NetworkEvent event,
                               @Nonnull Request<?> request) { }

    /** Called whenever a response handler is executed.
     *
     * @param event container with state, attempt count, attempt duration, and exception
     *              (optional, populated if there is one).
     * @param request original request
     */
    public void onResponseHandlerEvent(@Nonnull ResponseHandlerEvent event,
                                       @Nonnull Request<?> request) { }

    /** Event to wrap diagnostics of a network connection attempt.
     */
    public static final class NetworkConnectionEvent {
        /**
         * The network connection step the event covers.
         */
        public enum State {
            /**
             * Each event reports one of these connection steps with its own duration in
             * milliseconds.
             */
            DNS_LOOKUP_ONLY,
            CONNECTION_SETUP_ONLY,
            REQUEST_SEND_ONLY,
            RESPONSE_FIRST_BYTE,
            RESPONSE_LAST_BYTE
        }

        private final State mState;
        private final long mAttemptDurationMillis;

        /**
         * Constructs a network connection event.
         *
         * @param state for the network steps
         * @param attemptDurationMillis overall time to attempt the network steps, can't be negative.
         */
        public NetworkConnectionEvent(@Nonnull State state, @Nonnegative long attemptDurationMillis) {
            // Zero is allowed. Duration is checked before state, so a negative duration throws
            // IllegalArgumentException even when state is also null.
            if (attemptDurationMillis < 0) {
                throw new IllegalArgumentException("attemptDuration < 0");
            }
            this.mState = checkNotNull(state, "state");
            this.mAttemptDurationMillis = attemptDurationMillis;
        }

        @Nonnegative
        public long getAttemptDurationMillis() {
            return mAttemptDurationMillis;
        }

        @Nonnull
        public State getState() {
            return mState;
        }
    }

    /** Event that communicates the overall response handler portion of the request execution.
     */
    public static final class ResponseHandlerEvent {
        /**
         * An {@link Enum} to communicate success or failure.
         */
        public enum State {
            SUCCESS, FAILURE
        }

        private final State mState;
        private final int mAttemptCount;
        /**
         * Stored as given with no range check. The getter reports it in milliseconds.
         */
        private final long mAttemptDuration;
        private final Exception mException;

        /**
         * Only state is required. Attempt count, duration and exception are stored unchecked, and
         * the exception may be null.
         */
        public ResponseHandlerEvent(@Nonnull State state,
                                    int attemptCount,
                                    long attemptDuration,
                                    Exception exception) {
            this.mState = checkNotNull(state, "state");
            this.mAttemptCount = attemptCount;
            this.mAttemptDuration = attemptDuration;
            this.mException = exception;
        }

        public int getAttemptCount() {
            return mAttemptCount;
        }

        public long getAttemptDurationMillis() {
            return mAttemptDuration;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        @Nonnull
        public State getState() {
            return mState;
        }
    }

    /** Event that communicates the overall request execution lifetime.
     */
    public static final class ExecutionCompleteEvent {
        /**
         * An {@link Enum} to communicate success or failure.
         */
        public enum State {
            SUCCESS, FAILURE
        }

        private final State mState;
        private final long mExecutionDuration;
        /**
         * Optional. The state alone tells success from failure.
         */
        private final BoltException mException;
        /**
         * Required on every event, including failures.
         */
        @Nonnull private final DownloadStatistics mDownloadStatistics;

        public ExecutionCompleteEvent(@Nonnull State state,
                                      long executionDuration,
                                      @Nullable BoltException exception,
                                      @Nonnull DownloadStatistics downloadStatistics) {
            // State is checked before download statistics. A null in either throws
            // NullPointerException.
            this.mState = checkNotNull(state, "state");
            this.mExecutionDuration = executionDuration;
            this.mException = exception;
            this.mDownloadStatistics = checkNotNull(downloadStatistics, "downloadStatistics");
        }

        public long getExecutionDurationMillis() {
            return mExecutionDuration;
        }

        @Nullable
        public BoltException getException() {
            return mException;
        }

        @Nonnull
        public DownloadStatistics getDownloadStatistics() {
            return mDownloadStatistics;
        }

        @Nonnull
        public State getState() {
            return mState;
        }
    }

    /** Event to communicate network request diagnostics. */
    public static final class NetworkEvent {
        /**
         * An {@link Enum} to communicate success or failure.
         */
        public enum State {
            SUCCESS, FAILURE
        }

        private final State mState;
        private final int mAttemptCount;
        private final long mAttemptDuration;
        private final Exception mException;

        /**
         * Only state is required. Count and duration are stored as given, and the exception may be
         * null.
         */
        public NetworkEvent(@Nonnull State state,
                            int attemptCount,
                            long attemptDuration,
                            @Nullable Exception exception) {
            this.mState = checkNotNull(state, "state");
            this.mAttemptCount = attemptCount;
            this.mAttemptDuration = attemptDuration;
            this.mException = exception;
        }

        public int getAttemptCount() {
            return mAttemptCount;
        }

        public long getAttemptDurationMillis() {
            return mAttemptDuration;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        @Nonnull
        public State getState() {
            return mState;
        }
    }
}
