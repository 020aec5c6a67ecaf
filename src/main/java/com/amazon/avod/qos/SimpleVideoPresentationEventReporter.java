package com.amazon.avod.qos;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.QoSVideoPlayerEventInterpreter;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * An event reporter implementation that reports and translates all relevant events from a
 * VideoPresentation.
 */
public class SimpleVideoPresentationEventReporter implements VideoPresentationEventReporter {
    
    /**
     * Handles delivering events from the VideoPresentation to the reporter. It is retained here 
     * to prevent it from being garbage collected.
     */
    private QoSVideoPlayerEventInterpreter mEventInterpreter;
    
    /**
     * Encapsulates the given presentation controller and reporting framework into a single
     * common interface with additional support for playback events from other sources.
     */
    private DefaultPlaybackEventReporter mReporterView;

    /**
     * Constructs a new SimpleVideoPresentationEventReporter.
     * 
     * @param reporterFactory Creates reporter implementations
     */
    @Inject
    public SimpleVideoPresentationEventReporter(
            @Nonnull final QosEventReporterFactory reporterFactory) {
        mQosEventReporterFactory = reporterFactory;
    }

    /**
     * QoS Event reporter factory.
     */
    private final QosEventReporterFactory mQosEventReporterFactory;
    
    @Override
    @Nonnull
    public PlaybackEventReporter getPlaybackReporter() {
        // mReporterView is assigned only in initialize, so this must not be called before
        // initialize has run.
        return mReporterView;
    }

    @Override
    public String getUserWatchSessionId() {
        // This dereferences mReporterView, so calling it before initialize throws
        // NullPointerException.
        return mReporterView.getUserWatchSessionId();
    }

    @Override
    public void initialize(@Nonnull final VideoPresentation presentation,
                           @Nonnull final String userWatchSessionId) {
        DLog.logf("Initializing reporting for session ID=%s", userWatchSessionId);
        final QosClientContext context =
                QosClientContext.forPlayback(userWatchSessionId, presentation.getSpecification());
        // The same reporter feeds both the interpreter and the view. Presentation events and
        // events from other sources therefore reach one reporter.
        final com.amazon.avod.qos.reporter.PlaybackEventReporter reporter =
                mQosEventReporterFactory.newSimpleQosEventReporter(context);
        mEventInterpreter = new QoSVideoPlayerEventInterpreter(reporter);
        // The interpreter is attached to the presentation before the view exists. Because it is
        // held in a field, it stays reachable for as long as this object is.
        mEventInterpreter.initialize(presentation);
        mReporterView = new DefaultPlaybackEventReporter(
                context,
                reporter,
                mQosEventReporterFactory.newStandaloneEventReporter(userWatchSessionId));
    }
    
}
