package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Status information for a single plugin's execution.
 */
public interface PluginLoadStatus {

    /**
     * Availability of the resource.
     */
    public enum Availability {
        /** Availability is unknown. */
        UNKNOWN,
        /** Resource is available. */
        AVAILABLE,
        /** Resource is unavailable. */
        UNAVAILABLE
    }

    /**
     * Reason for cancellation. Not applicable in non-cancel scenarios.
     */
    public enum CancellationReason {
        /** Status is not in a cancelled state (hence is a 'no reason'). */
        NOT_APPLICABLE,
        /** Cancellation was triggered because there was no data connection. */
        NO_DATA_CONNECTION,
        /** Cancellation was triggered because there was no compatible content available. */
        CONTENT_UNAVAILABLE,
        /** Cancellation was triggered because the content was disabled from the server. */
        DISABLED_FROM_SERVER,
        /** Cancellation was triggered because the content was disabled from the user . */
        DISABLED_BY_USER,
    }

    /**
     * Source of the loaded content.
     */
    public enum Source {
        /** Content Fetcher Plugin load source is unknown. */
        UNKNOWN,
        /** Content Fetcher Plugin is loading from disk. */
        DISK,
        /** Content Fetcher Plugin has loaded over the network. */
        NETWORK
    }

    /**
     * State of a Content Fetcher Plugin from initialization through completion.
     */
    public enum Status {
        /** Load status is unknown. */
        UNKNOWN,
        /** Load is in progress. */
        LOADING,
        /** Load has completed. */
        LOADED,
        /** Load has been cancelled. */
        CANCELLED,
        /** Load has ended with errors. */
        ERRORED;

        /**
         * UNKNOWN and LOADING are the only non-completion statuses. This set must stay equal to
         * PluginResponseHolder.ACCEPTED_EXIT_STATUSES, which the transition rules rely on.
         */
        private static final Set<Status> COMPLETED_STATUSES = Sets.newHashSet(LOADED, ERRORED, CANCELLED);

        /**
         * Is a load status one which indicates the loading process has ended.
         *
         * @param status status to evaluate.
         * @return true if the status is a completion condition (loaded, errored or cancelled), otherwise false.
         */
        public static boolean isCompletionStatus(final PluginLoadStatus.Status status) {
            // A null status returns false, because HashSet.contains accepts null.
            return COMPLETED_STATUSES.contains(status);
        }
    }

    /**
     * Availability of the Content Fetcher Plugin's resource.
     */
    Availability getAvailability();

    /**
     * Reason for cancellation. Not applicable in non-cancel scenarios.
     */
    CancellationReason getCancellationReason();

    /**
     * The type of error encountered by the ContentFetcherPlugin.
     */
    PluginErrorType getErrorType();

    /**
     * Where Content Fetcher Plugin content came from to generate the load result.
     */
    Source getSource();

    /**
     * The state of the ContentFetcerPlugin at this point in its lifecycle.
     */
    Status getStatus();
}
