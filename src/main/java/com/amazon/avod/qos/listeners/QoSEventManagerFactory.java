package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the {@link QoSEventManager} of each download, with its own content and licensing listeners.
 */
@Singleton
public class QoSEventManagerFactory {
    private final MediaSystemSharedContext mSharedContext;
    private final QosEventReporterFactory mEventReporterFactory;

    @Inject
    public QoSEventManagerFactory(@Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final QosEventReporterFactory eventReporterFactory) {
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        mEventReporterFactory = Preconditions.checkNotNull(eventReporterFactory, "eventReporterFactory");
    }

    /**
     * @param videoSpec the specification of the content being downloaded
     * @return a new manager whose listeners are not bound yet
     */
    @Nonnull
    public QoSEventManager newQoSEventManager(@Nonnull final VideoSpecification videoSpec) {
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        return new QoSEventManager(mEventReporterFactory,
                videoSpec,
                new ErrorReportingConfiguration(),
                QoSConfig.INSTANCE,
                new ContentManagementEventListener(mSharedContext.getAppContext()),
                new LicenseAcquisitionEventListener());
    }
}
