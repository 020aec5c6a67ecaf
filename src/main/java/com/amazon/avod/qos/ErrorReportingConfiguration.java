package com.amazon.avod.qos;

import amazon.android.config.ConfigurationValue;

import android.util.Log;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * QOS properties relating to reporting of known errors.
 */
public class ErrorReportingConfiguration {

    /**
     * Severity overrides by error code. Errors not in the map fall back to the default severity
     * scheme.
     */
    private static final ImmutableMap<MediaErrorCode, Integer> SEVERITY_OVERRIDES =
            ImmutableMap.<MediaErrorCode, Integer>builder()
                    // client errors
                    .put(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE, 4)
                    .put(StandardErrorCode.DISK_FULL, 3)
                    // service errors
                    .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS, 3)
                    .put(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS, 3)
                    .put(ServiceErrorCode.INVALID_GEO_IP, 3)
                    // license errors
                    .put(DrmErrorCode.LICENSE_EXPIRED, 3)
                    .put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, 3)
                    .put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, 3)
                    .put(DrmErrorCode.PLAYREADY_HDCPFAIL, 3)
                    .build();

    /**
     * Get the severity that should be used for an error.
     */
    public int getSeverityFor(@Nonnull final MediaException exception,
            final boolean fromOffline,
            final int currentHttpCode) {

        // The non-fatal HTTP code check runs first, so a listed code gives severity 3 even when
        // the error code has an override of its own.
        final int severity;
        ErrorReportingConfig config = ErrorReportingConfig.getInstance();
        if (config.getNonFatalHttpCodes().contains(currentHttpCode)) {
            severity = 3;
        } else {
            // Overrides are looked up by the external code, so every internal code that maps to
            // the same external code gets the same severity.
            Integer overriddenSev = SEVERITY_OVERRIDES.get(exception.getErrorCode().getExternalCode());
            if (overriddenSev != null) {
                severity = overriddenSev;
            } else {
                // Attempt to map the cause to a code whose severity may already have an override.
                // If no override is found, use the default severity scheme.
                Throwable cause = exception.getCause();
                // Only the direct cause is checked, not the rest of the cause chain.
                if (cause != null && cause instanceof MediaException) {
                    MediaException me = (MediaException)cause;

                    Integer causeSeverity = SEVERITY_OVERRIDES.get(me.getErrorCode().getExternalCode());
                    if (causeSeverity != null) {
                        return causeSeverity;
                    }
                }

                // This default applies when there is no override for the error or its direct
                // cause: 3 for offline, 2 otherwise.
                severity = fromOffline ? 3 : 2;
            }
        }
        return severity;
    }

    /**
     * Configuration of Error Reporting.
     */
    static class ErrorReportingConfig extends MediaConfigBase {

        static ErrorReportingConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * HTTP error codes to treat as non-fatal.
         * Format: A string containing integers, delimited by semicolons.
         * Example: "200;301"
         */
        private final ConfigurationValue<Set<String>> mNonFatalHttpCodes =
                newSemicolonDelimitedStringSetConfigurationValue(
                        "playback_nonFatalHttpCodes", new String[]{"260"});

        /**
         * When {@code true}, equivalent QOS error events in a single session after a fatal error
         * will not be sent to the backend.
         */
        private final ConfigurationValue<Boolean> mShouldDedupeFatalErrorEvents =
                newBooleanConfigValue("playback_dedupeFatalQosErrorEvents", true);

        public ErrorReportingConfig() {
        }

        /**
         * Parsed non-fatal HTTP codes, cached to avoid unnecessary work.
         */
        private Set<Integer> mCachedNonFatalHttpCodes;

        @Nonnull
        public Set<Integer> getNonFatalHttpCodes() {
            // Parsed once on the first call and cached, so later changes to the configured value
            // are not picked up.
            if (mCachedNonFatalHttpCodes == null) {
                final Set<String> httpCodeSet = mNonFatalHttpCodes.getValue();
                final Set<Integer> integers = Sets.newHashSet();
                // The try wraps the whole loop, so one non-numeric entry stops parsing. Codes
                // added before it are kept, the rest are dropped, and that partial set is what
                // gets cached.
                try {
                    for (final String httpCodeString : httpCodeSet) {
                        integers.add(Integer.parseInt(httpCodeString));
                    }
                } catch (NumberFormatException e) {
                    Log.wtf("ErrorReportingConfig", e);
                }
                mCachedNonFatalHttpCodes = integers;
            }
            return mCachedNonFatalHttpCodes;
        }

        /**
         * Equivalent fatal QOS errors in the same session after the first error will not be sent to
         * the backend.
         */
        public boolean shouldDedupeFatalErrorEvents() {
            return mShouldDedupeFatalErrorEvents.getValue();
        }

        private static class SingletonHolder {
            /**
             * A holder class creates the instance on the first getInstance call, and the JVM makes
             * class initialisation thread-safe.
             */
            private static ErrorReportingConfig INSTANCE = new ErrorReportingConfig();
        }
    }
}
