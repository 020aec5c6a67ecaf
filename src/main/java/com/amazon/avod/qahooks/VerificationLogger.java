/*
 * Sends a QA log event each time a playback session starts or stops buffering, tagged with the
 * playing title's id and the buffer event type. initialize must run first: it stores the video
 * specification that both callbacks read, then registers this object with the presentation's
 * player. Buffer progress updates are ignored.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logs the start and end buffering status to the QA logger.
 */
public class VerificationLogger implements PlaybackSessionBufferEventListener {

    /**
     * Read by both buffer callbacks, so it must be set by initialize before any buffer event
     * arrives.
     */
    @VisibleForTesting
    VideoSpecification mVideoSpec;

    /**
     * Initializes the VerificationLogger with a video presentation.
     *
     * @param videoPresentation the VideoPresentation to use.
     */
    public void initialize(@Nonnull final VideoPresentation videoPresentation) {
        Preconditions.checkNotNull(videoPresentation, "presentation parameter cannot be null.");
        mVideoSpec = Preconditions.checkNotNull(videoPresentation.getSpecification(), "video specification in presentation cannot be null.");
        // Registration comes after mVideoSpec is set, so no callback can run against an unset
        // specification.
        videoPresentation.getPlayer().addListener(this);
    }

    @Override
    public void onBufferProgress(final float percentage) {
        // Intentional No-op
    }

    @Override
    public void onBufferEnd(final PlaybackBufferEventType type, final PlaybackEventContext context) {
        // The ASIN and TITLE_ID metrics both carry the specification's title id, and the buffer
        // type is logged by its enum name.
        QALog.newQALog(QALog.QAEvent.BUFFERING_ENDED)
                .addMetric(QALog.QAMetric.ASIN, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.TITLE_ID, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.BUFFER_EVENT_TYPE, type.name())
                .send();
    }

    @Override
    public void onBufferStart(final PlaybackBufferEventType type, final PlaybackEventContext context, @Nullable final String reason) {
        // The reason argument is not logged; only the title id and buffer type are.
        QALog.newQALog(QALog.QAEvent.BUFFERING_STARTED)
                .addMetric(QALog.QAMetric.ASIN, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.TITLE_ID, mVideoSpec.getTitleId())
                .addMetric(QALog.QAMetric.BUFFER_EVENT_TYPE, type.name())
                .send();
    }
}
