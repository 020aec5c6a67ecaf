/*
 * Sends three kinds of DRM error event (a reset, a failed reset and a retried licensing error) to
 * a PlaybackEventReporter. Each event carries a fixed event name, the exception's message and a
 * detail string that depends on the kind. The session-ID constructor asks the factory for a
 * standalone reporter for that session and passes it to the constructor that takes a reporter
 * directly.
 */
package com.amazon.avod.drm.reporting;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Encapsulates the reporting of DRM events.
 */
public class DrmReporter {
    
    /**
     * Event names passed as the first argument to reportError, one per reporting method.
     */
    private static final String DRM_RESET = "DrmReset";
    private static final String DRM_RESET_FAILURE = "DrmResetFailure";
    private static final String RETRIED_LICENSING_EXCEPTION = "RetriedLicensingException";

    private final PlaybackEventReporter mEventReporter;

    public DrmReporter(@Nonnull final EventReporterFactory eventReporterFactory,
                       @Nonnull final String sessionId) {
        // Delegates to the reporter constructor, so the null check there also covers the
        // factory-built reporter.
        this(eventReporterFactory.newStandaloneEventReporter(sessionId));
    }

    @VisibleForTesting
    public DrmReporter(@Nonnull final PlaybackEventReporter eventReporter) {
        // A null reporter fails here at construction instead of on the first report.
        mEventReporter = Preconditions.checkNotNull(eventReporter);
    }

    /**
     * Reports that a DRM reset was performed.
     */
    public void reportDrmReset(final MediaException exception) {
        // The detail argument is null, so only the name and the exception's message are sent; the
        // exception must be non-null because its message is read directly.
        mEventReporter.reportError(DRM_RESET,
                                          exception.getMessage(),
                                          null);
    }

    /**
     * Reports that a DRM reset was attempted but the reset call failed.
     */
    public void reportDrmResetFailure(final MediaException exception) {
        // The detail is a fixed sentence, so reports differ only by the exception's message.
        mEventReporter.reportError(DRM_RESET_FAILURE,
                                          exception.getMessage(),
                                          "DRM auto reset system decided to perform a reset, but drm reset call failed");
    }

    /**
     * Reports {@link MediaException} information for a licensing error whose call is retried.
     */
    public void reportRetriedLicensingException(@Nonnull final MediaException e) {
        // Fails fast with a NullPointerException before anything is reported.
        Preconditions.checkNotNull(e);
        // The detail is e.toString(), which for a Throwable gives the class name followed by the
        // message.
        mEventReporter.reportError(RETRIED_LICENSING_EXCEPTION,
                                          e.getMessage(),
                                          e.toString());
    }
}
