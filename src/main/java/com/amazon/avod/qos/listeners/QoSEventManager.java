package com.amazon.avod.qos.listeners;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An object that encapsulates the setup of the collection of QoS Event listeners for Downloads.
 * It handles binding/unbinding the listeners and occasional utility operations on QoSEventListeners.
 */
@NotThreadSafe
public class QoSEventManager {

    /**
     * An array containing all of the configured QoS listeners which take care of listening to content and licensing events.
     */
    private QosEventListenerBase[] mQosEventListeners;

    /**
     * A reference to the video specification that was used to download the content.
     */
    private final VideoSpecification mVideoSpec;

    /**
     * Built from the download client context and supplies the content, smooth streaming and
     * licensing reporters handed to the listeners on each bind.
     */
    private final CompositeSmoothStreamingEventReporter mCompositeReporter;

    /**
     * Created from the same context's user watch session id, so its events share the session id
     * with the composite reporter's events.
     */
    private final PlaybackEventReporter mReporter;

    private final ErrorReportingConfiguration mErrorConfig;

    private final QoSConfig mConfig;

    /**
     * Supplied by the caller and not bound here; binding happens only in bindListeners, and the
     * three setters below write only to the content listener.
     */
    final ContentManagementEventListener mContentListener;
    final LicenseAcquisitionEventListener mLicensingListener;

    public QoSEventManager(final QosEventReporterFactory eventReporterFactory,
                    final VideoSpecification videoSpec,
                    final ErrorReportingConfiguration errorConfig,
                    final QoSConfig config,
                    final ContentManagementEventListener contentListener,
                    final LicenseAcquisitionEventListener licensingListener) {
        mVideoSpec = videoSpec;
        // Both reporters below are derived from this one context, so they describe the same
        // download of this video specification.
        QosClientContext qosClientContext = QosClientContext.forContentDownload(videoSpec);
        this.mCompositeReporter = eventReporterFactory.newQosEventReporter(qosClientContext);
        this.mReporter = eventReporterFactory.newStandaloneEventReporter(qosClientContext.getUserWatchSessionId());
        this.mErrorConfig = errorConfig;
        this.mConfig = config;
        mContentListener = contentListener;
        mLicensingListener = licensingListener;
    }

    /**
     * Binds the content and licensing listeners to the given session. Cache sessions are
     * skipped unless the config allows reporting metrics for caching.
     *
     * @param newSession        the new session that was just opened.
     * @param contentSessionTypeOpened the type of the session that was just opened.
     */
    public void bindListeners(final ContentSession newSession,
                               final ContentSessionType contentSessionTypeOpened) {
        // When a cache session is skipped, nothing is bound and mQosEventListeners keeps its
        // previous value, which is null if no earlier bind succeeded.
        if ((contentSessionTypeOpened == ContentSessionType.CONTENT_CACHE
                || contentSessionTypeOpened == ContentSessionType.LIVE_CACHE)
                && !mConfig.shouldReportMetricsForCaching()) {
            DLog.logf("DWNLD Not reporting qos for content cache events because server config is off");
            return;
        }

        // Both listeners take the same session's event dispatcher, so content and licensing events
        // of one session go to one composite reporter.
        mContentListener.bind(newSession.getEventDispatcher(),
                mCompositeReporter.getContentReporter(), mCompositeReporter.getSmoothStreamingReporter());

        mLicensingListener.bind(newSession.getEventDispatcher(),
                mCompositeReporter.getLicensingReporter());

        // Assigned only after both binds, so releaseListeners releases exactly the listeners bound
        // by the most recent non-skipped call.
        mQosEventListeners = new QosEventListenerBase[]
                        {mContentListener, mLicensingListener} ;
    }

    /**
     * @return the standalone {@link PlaybackEventReporter} created for this download.
     */
    @Nonnull
    public PlaybackEventReporter getPlaybackEventReporter() {
        return mReporter;
    }
    /**
     * Responsible for releasing any expensive references held
     * by components of the {@link QoSEventManager}
     */
    public void releaseListeners() {
        // Null until a non-cache session, or a cache session with caching metrics enabled, has
        // been bound; release is then a no-op.
        if (mQosEventListeners != null) {
            for (final QosEventListenerBase listener : mQosEventListeners) {
                listener.release();
            }
        }
    }

    /**
     * Simple helper to report a content exception. Fatal exceptions are reported with
     * severity 3; otherwise the severity comes from the error reporting configuration.
     */
    public void reportErrorFetchingContentUrls(final ContentException ce, final boolean isFatalException) {

        final String code = ce.toString();
        // Falls back to the UNKNOWN_ERROR subtype when the error code has no mapping; if that key
        // is also unmapped, subType is null.
        final String subType = (ContentManagementEventListener.ERROR_SUBTYPE_MAP.get(ce.getErrorCode()) != null ?
            ContentManagementEventListener.ERROR_SUBTYPE_MAP.get(ce.getErrorCode()) :
            ContentManagementEventListener.ERROR_SUBTYPE_MAP.get(ContentException.ContentError.UNKNOWN_ERROR));
        // Fatal exceptions always get severity 3 regardless of configuration; non-fatal ones take
        // their severity from the config, using the status code and false.
        final int severity = isFatalException ? 3 :
            mErrorConfig.getSeverityFor(ce,false, ce.getStatusCode());
        // The request URL is sent as the message; an exception without a URL reports a null
        // message.
        final String errorMessage = ce.getUrl() != null ? ce.getUrl().toString() : null;

        mCompositeReporter.getContentReporter().onError(subType, code, severity, ce.getErrorCode().name(), errorMessage);
    }

    public void setAudioLanguage(@Nullable String audioLanguage) {
        mContentListener.setAudioLanguage(audioLanguage);
    }

    public void setContentSessionType(final ContentSessionType contentSessionType) {
        mContentListener.setContentSessionType(contentSessionType);
    }

    public void setQosNote(final String qosNote) {
        mContentListener.setQosNote(qosNote);
    }
}
