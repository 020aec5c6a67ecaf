package com.amazon.avod.qos;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.qos.listeners.ContentManagementEventListener;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.listeners.LicenseAcquisitionEventListener;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.CompositeSmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * An event reporter implementation that reports and translates all relevant events from a
 * VideoPresentation renderer for smooth streaming playback.
 */
public class SmoothStreamingVideoPresentationEventReporter implements VideoPresentationEventReporter {
    
    /**
     * Listens for content management events from the presentation framework.
     */
    private final ContentManagementEventListener mContentEventListener;
    
    /**
     * Listens for licensing events from the presentation framework.
     */
    private final LicenseAcquisitionEventListener mLicensingEventListener;

    /**
     * Listens for smooth streaming playback events from the presentation framework.
     */
    private final PlaybackEventListener mPlaybackEventListener;

    /**
     * Aggregating reporter implementation for the smooth streaming playback session.
     */
    private CompositeSmoothStreamingEventReporter mQosReporter;

    /**
     * Encapsulates the given presentation controller and reporting framework into a single
     * common interface with additional support for playback events from other sources.
     */
    private DefaultPlaybackEventReporter mPlaybackReporterView;
    
    /**
     * Used to create all reporters.
     */
    private final QosEventReporterFactory mReporterFactory;

    /**
     * Declare a context-level standalone event reporter
     */
    private StandaloneEventReporter mStandaloneEventReporter;
    
    /**
     * QoS reporter wrapper for {@link ResolutionRampUpTimeReporter} for multiple target resolutions.
     */
    private List<ResolutionRampUpTimeReporter> mResolutionRampUpTimeReporters;
    
    /**
     * Reports PMET metrics.
     */
    private final PMETEventReporter mPMETEventReporter;

    /**
     * Constructs a new SmoothStreamingVideoPresentationEventReporter.
     * 
     * @param reporterFactory Creates reporter implementations
     * @param mediaSystemSharedContext shared context between media systems among which these objects can be shared
     */
    @Inject
    public SmoothStreamingVideoPresentationEventReporter(
            @Nonnull final QosEventReporterFactory reporterFactory,
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext) {
        // All listeners built here share the application context and executor taken from the
        // shared media context.
        this(reporterFactory, 
                new ContentManagementEventListener(mediaSystemSharedContext.getAppContext()),
                new LicenseAcquisitionEventListener(),
                new PlaybackEventListener(mediaSystemSharedContext.getExecutorService(), mediaSystemSharedContext.getAppContext()),
                new PMETEventReporter());
    }
    
    /**
     * Constructs a new SmoothStreamingVideoPresentationEventReporter.
     * 
     * @param reporterFactory Creates reporter implementations.
     * @param contentEventListener Listens for content management events from the presentation 
     * framework.
     * @param licenseEventListener Listens for licensing events from the presentation framework.
     * @param smoothStreamingEventListener Listens for playback events from the presentation 
     * framework.
     * @param pmetEventReporter Reports PMET metrics
     */
    @VisibleForTesting
    SmoothStreamingVideoPresentationEventReporter(
            @Nonnull final QosEventReporterFactory reporterFactory,
            @Nonnull final ContentManagementEventListener contentEventListener,
            @Nonnull final LicenseAcquisitionEventListener licenseEventListener,
            @Nonnull final PlaybackEventListener smoothStreamingEventListener,
            @Nonnull final PMETEventReporter pmetEventReporter) {
        mReporterFactory = checkNotNull(reporterFactory, "reporterFactory");
        
        mContentEventListener = checkNotNull(contentEventListener, "contentListener");
        mLicensingEventListener = checkNotNull(licenseEventListener, "licensingListener");
        mPlaybackEventListener = checkNotNull(smoothStreamingEventListener, "playbackListener");
        
        mPMETEventReporter = checkNotNull(pmetEventReporter, "pmetEventReporter");
    }

    /**
     * Binds to a content session event dispatcher.
     * 
     * @param eventDispatcher Event dispatcher for a single content session.
     */
    public void bindForContentSession(@Nonnull final EventDispatcher eventDispatcher) {
        // This depends on mQosReporter, which is created in initialize. Calling it earlier throws
        // NullPointerException.
        mContentEventListener.bind(eventDispatcher, 
                mQosReporter.getContentReporter(), 
                mQosReporter.getSmoothStreamingReporter());
        mLicensingEventListener.bind(eventDispatcher, mQosReporter.getLicensingReporter());
    }

    /**
     * Binds to a playback event transport
     * 
     * @param transport The transport to bind to
     */
    public void bindForPlayback(@Nonnull final PlaybackEventTransport transport) {
        // This must run after initialize, which creates mQosReporter, the ramp-up reporters and
        // mPlaybackReporterView.
        mPlaybackEventListener.bind(transport, mQosReporter.getPlaybackReporter());
        // Each ramp-up reporter registers on the same transport and unregisters itself once its
        // band is held, or when the stream cannot reach it.
        for (final ResolutionRampUpTimeReporter rampUpTimeReporter : mResolutionRampUpTimeReporters) {
            rampUpTimeReporter.bind(transport);
        }

        // This uses the same standalone reporter and primitive session ID as the ramp-up
        // reporters. No reference to it is kept in this class.
        new PeakBitrateReachedEventReporter(transport, mStandaloneEventReporter, 
                mPlaybackReporterView.getPrimitiveSessionId());
    }
    
    /**
     * 
     * @return The PMET event reporter
     */
    @Nonnull
    public PMETEventReporter getPMETEventReporter() {
        return mPMETEventReporter;
    }
    
    @Override
    @Nonnull
    public PlaybackEventReporter getPlaybackReporter() {
        return mPlaybackReporterView;
    }

    @Override
    public String getUserWatchSessionId() {
        return mPlaybackReporterView.getUserWatchSessionId();
    }

    @Override
    public void initialize(@Nonnull final VideoPresentation presentation,
                           @Nonnull final String userWatchSessionId) {
        final QosClientContext context =
                QosClientContext.forPlayback(userWatchSessionId, presentation.getSpecification());
        // Order matters here. mQosReporter must exist first. The standalone reporter must exist
        // before the view that wraps it. The primitive session ID is read from the view before the
        // ramp-up reporters are built.
        mQosReporter = mReporterFactory.newQosEventReporter(context);
        
        final com.amazon.avod.qos.reporter.PlaybackEventReporter playbackReporter =
                    checkNotNull(mQosReporter.getPlaybackReporter());
        mStandaloneEventReporter = mReporterFactory.newStandaloneEventReporter(userWatchSessionId);
        mPlaybackReporterView = new DefaultPlaybackEventReporter(
                context,
                playbackReporter,
                mStandaloneEventReporter);

        final String primitiveSessionId = mPlaybackReporterView.getPrimitiveSessionId();
        
        // There is one reporter per target band, each timed and reported independently. Bands
        // above the stream's highest resolution release themselves when metadata arrives.
        mResolutionRampUpTimeReporters = Lists.newArrayList(
                new ResolutionRampUpTimeReporter(ResolutionBand.HD, mStandaloneEventReporter, primitiveSessionId),
                new ResolutionRampUpTimeReporter(ResolutionBand.HD_1080P, mStandaloneEventReporter, primitiveSessionId),
                new ResolutionRampUpTimeReporter(ResolutionBand.ULTRA_HD, mStandaloneEventReporter, primitiveSessionId));

    }
    
    /**
     * Unregisters all listeners from their event source.
     */
    public void releaseAll() {
        // The three listeners are released first. If initialize never ran, the ramp-up list is
        // null and the loop below throws NullPointerException.
        mContentEventListener.release();
        mLicensingEventListener.release();
        mPlaybackEventListener.release();
        
        // release is called again even on ramp-up reporters that already unregistered themselves
        // after reporting.
        for (final ResolutionRampUpTimeReporter rampUpTimeReporter : mResolutionRampUpTimeReporters) {
            rampUpTimeReporter.release();
        }
    }

    public void setAudioLanguage(final String language) {
        mPlaybackEventListener.setAudioLanguage(language);
    }

    public void setDeliveryType(final DeliveryType deliveryType) {
        mPlaybackEventListener.setDeliveryType(deliveryType);
    }
}
