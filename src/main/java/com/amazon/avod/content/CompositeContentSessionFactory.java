/*
 * Routes each content-session request to one of four delegate factories and forwards the call with
 * its arguments unchanged. The choice depends on the first content URL and the session type. All
 * three public creation methods call getContentSessionFactory first, so every overload routes the
 * same way. DASH URLs go to the download factory for DOWNLOAD and to the plain DASH factory for
 * PROGRESSIVE_PLAYBACK. Other DASH session types go to the Miyagi factory only when the heuristics
 * synchronizer is initialized and the service config enables Miyagi. Non-DASH URLs always go to
 * the smooth streaming heuristics factory.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of {@link ContentSessionFactory}, which multiplexes to the right content session factory based on the url type and the content session type.
 */
@Singleton
public class CompositeContentSessionFactory implements ContentSessionFactory {

    //@formatter:off
    private final ContentSessionFactory mDashSessionFactory;
    /**
     * Chosen only for DASH sessions that are neither DOWNLOAD nor PROGRESSIVE_PLAYBACK, and only
     * when both the synchronizer and the Miyagi config check pass.
     */
    private final ContentSessionFactory mDashMiyagiContentSessionFactory;
    /**
     * Chosen for every DASH URL whose session type is DOWNLOAD, whatever the Miyagi settings are.
     */
    private final ContentSessionFactory mDashDownloadContentSessionFactory;
    /**
     * Queried on every routing call. If it has not initialized, DASH streaming sessions fall back
     * to the plain DASH factory even when Miyagi is enabled.
     */
    private final DefaultHeuristicsConfigurationSynchronizer mDefaultHeuristicsConfigurationSynchronizer;
    /**
     * Handles every URL that ContentUrl.isDashUrl rejects, regardless of session type.
     */
    private final ContentSessionFactory mSmoothStreamingDashHeuristicsContentSessionFactory;
    /**
     * Kept as the config object rather than a cached boolean, so isMiyagiEnabled is read at each
     * session creation.
     */
    private final AVODServiceConfig mAVODServiceConfig;
    //@formatter:on

    /**
     * Creates a {@link CompositeContentSessionFactory} that picks between the Dash, Miyagi, download
     * and smooth streaming content session factories.
     */
    //@formatter:off
    @Inject
    public CompositeContentSessionFactory(
            final DashContentSessionFactory dashContentSessionFactory,
            final DashMiyagiContentSessionFactory dashMiyagiContentSessionFactory,
            final SmoothStreamingDashHeuristicsContentSesionFactory smoothStreamingDashHeuristicsContentSessionFactory,
            final DashDownloadContentSessionFactory dashDownloadContentSessionFactory,
            final DefaultHeuristicsConfigurationSynchronizer defaultHeuristicsConfigurationSynchronizer) {
        // Supplies the process-wide AVODServiceConfig instance to the package-private constructor.
        // Tests call that constructor directly to inject their own config.
        this( dashContentSessionFactory,
              dashMiyagiContentSessionFactory,
              smoothStreamingDashHeuristicsContentSessionFactory,
              dashDownloadContentSessionFactory,
              defaultHeuristicsConfigurationSynchronizer,
              AVODServiceConfig.getInstance());
    }
    //@formatter:on

    @VisibleForTesting
    //@formatter:off
    CompositeContentSessionFactory(
            final DashContentSessionFactory dashContentSessionFactory,
            final DashMiyagiContentSessionFactory dashMiyagiContentSessionFactory,
            final SmoothStreamingDashHeuristicsContentSesionFactory smoothStreamingDashHeuristicsContentSessionFactory,
            final DashDownloadContentSessionFactory dashDownloadContentSessionFactory,
            final DefaultHeuristicsConfigurationSynchronizer defaultHeuristicsConfigurationSynchronizer,
            final AVODServiceConfig AVODServiceConfig) {
        //@formatter:on

        mDashSessionFactory = dashContentSessionFactory;
        mDashMiyagiContentSessionFactory = dashMiyagiContentSessionFactory;
        mDashDownloadContentSessionFactory = dashDownloadContentSessionFactory;
        mDefaultHeuristicsConfigurationSynchronizer = defaultHeuristicsConfigurationSynchronizer;
        mSmoothStreamingDashHeuristicsContentSessionFactory = smoothStreamingDashHeuristicsContentSessionFactory;
        mAVODServiceConfig = AVODServiceConfig;

    }

    /**
     * Only the first entry of the content URL list decides the factory; any further URLs do not
     * affect routing.
     */
    private ContentSessionFactory getContentSessionFactory(@Nonnull final AudioVideoUrls urls, @Nonnull final ContentSessionType contentSessionType) {
        final ContentUrl url = urls.getContentUrls().get(0);

        final ContentSessionFactory contentSessionFactory;
        // Example: a DASH URL with a streaming session type, an initialized synchronizer and
        // Miyagi enabled yields the Miyagi factory. If either condition is false, the same request
        // yields mDashSessionFactory.
        if (ContentUrl.isDashUrl(url)) {

            if (contentSessionType == ContentSessionType.DOWNLOAD) {
                contentSessionFactory = mDashDownloadContentSessionFactory;
            } else if ( contentSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK ) {
                contentSessionFactory = mDashSessionFactory;
            } else {
                final boolean isHeuristicProviderSuccessfulAtStartup = mDefaultHeuristicsConfigurationSynchronizer.isInitialized();
                // Because && short-circuits, isMiyagiEnabled is not consulted while the
                // synchronizer reports it is uninitialized.
                contentSessionFactory = isHeuristicProviderSuccessfulAtStartup && mAVODServiceConfig.isMiyagiEnabled() ?
                                         mDashMiyagiContentSessionFactory : mDashSessionFactory;
            }

        } else {
            // Smooth streaming sessions are never split by session type, so DOWNLOAD and
            // PROGRESSIVE_PLAYBACK land here too.
            contentSessionFactory = mSmoothStreamingDashHeuristicsContentSessionFactory;
        }

        return contentSessionFactory;
    }

    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification videoSpecification, @Nonnull final File downloadPath,
                                            @Nonnull final ContentSessionType contentSessionType, @Nonnull final AudioVideoUrls urls,
                                            @Nonnull final ContentSessionConfiguration contentSessionConfiguration, @Nonnull final DrmScheme drmScheme,
                                            @Nonnull final RendererSchemeType rendererSchemeType, @Nonnull final LifecycleProfiler upstreamLifecycleProfiler,
                                            @Nullable final LiveWindowDuration chunkStorageDuration, @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter) {

        // The session configuration and all other arguments pass through untouched; this class
        // only picks the delegate.
        final ContentSessionFactory sessionFactory = getContentSessionFactory(urls, contentSessionType);
        return sessionFactory.newContentSession(videoSpecification, downloadPath, contentSessionType, urls, contentSessionConfiguration, drmScheme,
                                                rendererSchemeType, upstreamLifecycleProfiler, chunkStorageDuration, contentManagementEventBus, playbackEventReporter);
    }

    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification videoSpecification, @Nonnull final File downloadPath,
                                            @Nonnull final ContentSessionType contentSessionType, @Nonnull final AudioVideoUrls urls,
                                            @Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler upstreamLifecycleProfiler, @Nullable final LiveWindowDuration chunkStorageDuration,
                                            @Nullable final String sessionId, @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter) {

        // This overload takes a session id in place of a session configuration. The id may be null
        // and is forwarded as-is to the chosen delegate.
        final ContentSessionFactory sessionFactory = getContentSessionFactory(urls, contentSessionType);
        return sessionFactory.newContentSession(videoSpecification, downloadPath, contentSessionType, urls, drmScheme, rendererSchemeType, upstreamLifecycleProfiler,
                                                chunkStorageDuration, sessionId, contentManagementEventBus, playbackEventReporter);
    }

    @Override
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification videoSpecification, @Nonnull final File downloadPath,
                                                      @Nonnull final ContentSessionType contentSessionType, @Nonnull final AudioVideoUrls urls,
                                                      @Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType,
                                                      @Nonnull final LifecycleProfiler upstreamLifecycleProfiler, @Nonnull final PlaybackEventReporter playbackEventReporter) {

        // Single-file sessions follow the same routing rules. For example, a DASH URL with a
        // DOWNLOAD session type reaches the download factory's newSingleFileContentSession.
        final ContentSessionFactory sessionFactory = getContentSessionFactory(urls, contentSessionType);
        return sessionFactory.newSingleFileContentSession(videoSpecification, downloadPath, contentSessionType, urls, drmScheme, rendererSchemeType,
                                                          upstreamLifecycleProfiler, playbackEventReporter);
    }
}
