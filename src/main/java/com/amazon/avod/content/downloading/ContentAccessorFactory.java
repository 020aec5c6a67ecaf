/*
 * Builds the per-session ContentAccessor for a content session. The injected constructor fills in
 * singleton playback and quality configs and a BitrateSelectorFactory, then the full constructor
 * null-checks every dependency and folds many of them into one DownloadTaskFactory.
 * newContentAccessor picks the accessor class from the session type and hands each new accessor
 * that same DownloadTaskFactory, event bus and DownloadService. Streaming sessions also get a
 * fresh download availability controller, chosen from the session configuration and the session's
 * heuristics. All fields are final and set once, so accessors built for different sessions share
 * only these held dependencies.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.caching.CacheContentAccessor;
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor;
import com.amazon.avod.content.downloading.streaming.StreamingContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Factory for {@link ContentAccessor}s.
 */
public class ContentAccessorFactory {

    /**
     * Handed to every accessor and to the heuristics availability controller, and also passed into
     * the DownloadTaskFactory.
     */
    private final ContentManagementEventBus mEventDispatcher;
    /**
     * Used only by the download and cache accessors; streaming accessors don't receive it.
     */
    private final FileSystem mFileSystem;
    /**
     * Given both to the DownloadTaskFactory and to every accessor directly.
     */
    private final DownloadService mDownloadService;
    /**
     * Read on each streaming accessor creation to decide whether heuristics-based download
     * controls apply.
     */
    private final ContentSessionConfiguration mSessionConfiguration;
    /**
     * Built once in the constructor and shared by every accessor this factory creates.
     */
    private final DownloadTaskFactory mDownloadTaskFactory;
    /**
     * Kept for the download and cache accessors; the same object also goes into the
     * DownloadTaskFactory.
     */
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    /**
     * Injection entry point: fixes the three configuration singletons and derives the
     * BitrateSelectorFactory from the injected arguments, so callers supply only the twelve
     * runtime dependencies.
     */
    @Inject
    public ContentAccessorFactory(@Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final DefaultQualityConfiguration defaultConfiguration,
            @Nonnull final DownloadService downloadService,
            @Nonnull final ExecutorService executor,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final Mp4FragmentParser parser,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final DeviceCapability deviceCapability,
            @Nonnull final ContentSessionConfiguration sessionConfiguration,
            @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool) {

        // The same SmoothStreamingPlaybackConfig and MediaQualityConfig singletons go both to this
        // factory and to the BitrateSelectorFactory, so quality selection and download tasks read
        // one configuration.
        this(eventBus,
                defaultConfiguration,
                downloadService,
                executor,
                fileSystem,
                parser,
                contentStore,
                networkHistoryManager,
                deviceCapability,
                sessionConfiguration,
                heuristicConfig,
                bufferPool,
                SmoothStreamingPlaybackConfig.INSTANCE,
                MediaQualityConfig.INSTANCE,
                LiveStreamingPlaybackConfig.getInstance(),
                new BitrateSelectorFactory(defaultConfiguration,
                        sessionConfiguration,
                        heuristicConfig,
                        SmoothStreamingPlaybackConfig.INSTANCE,
                        networkHistoryManager,
                        MediaQualityConfig.INSTANCE,
                        contentStore,
                        deviceCapability));
    }

    /**
     * Lets tests replace the configuration singletons and the bitrate selector factory that the
     * public constructor otherwise fixes.
     */
    @VisibleForTesting
    ContentAccessorFactory(@Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final DefaultQualityConfiguration defaultConfiguration,
            @Nonnull final DownloadService downloadService,
            @Nonnull final ExecutorService executor,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final Mp4FragmentParser parser,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final DeviceCapability deviceCapability,
            @Nonnull final ContentSessionConfiguration sessionConfiguration,
            @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool,
            @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
            @Nonnull final MediaQualityConfig mediaQualityConfig,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final BitrateSelectorFactory bitrateSelectorFactory) {
        // Every argument is null-checked, including those only passed on, so a missing dependency
        // fails at construction with its parameter name rather than later inside an accessor.
        mEventDispatcher = checkNotNull(eventBus, "eventBus");
        mFileSystem = checkNotNull(fileSystem, "fileSystem");
        mDownloadService = checkNotNull(downloadService, "downloadService");
        mSessionConfiguration = checkNotNull(sessionConfiguration, "sessionConfiguration");
        mSmoothStreamingPlaybackConfig = checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");


        // These are not stored in fields; they are checked so a failure names the parameter, and
        // some are then consumed by the DownloadTaskFactory below.
        checkNotNull(defaultConfiguration, "defaultConfiguration");
        checkNotNull(executor, "executor");
        checkNotNull(parser, "parser");
        checkNotNull(contentStore, "contentStore");
        checkNotNull(networkHistoryManager, "networkHistoryManager");
        checkNotNull(deviceCapability, "deviceCapability");
        checkNotNull(heuristicConfig, "heuristicConfig");
        checkNotNull(bufferPool, "bufferPool");
        checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        checkNotNull(bitrateSelectorFactory, "bitrateSelectorFactory");


        // Built only after all checks pass, so it never receives a null; mEventDispatcher is
        // already assigned above, which is why the field can be passed here.
        mDownloadTaskFactory = new DownloadTaskFactory(
                bitrateSelectorFactory,
                defaultConfiguration,
                downloadService,
                executor,
                parser,
                contentStore,
                smoothStreamingPlaybackConfig,
                liveStreamingPlaybackConfig,
                bufferPool,
                sessionConfiguration,
                mEventDispatcher);
    }

    /**
     * Chooses how secondary downloads are gated for a streaming session.
     */
    @Nonnull
    private DownloadAvailabilityController getDownloadAvailabilityController(@Nonnull final ContentSessionContext sessionContext) {
        // Falls back to the default controller when the feature flag is off or the session has no
        // heuristics or no heuristics playback config; the heuristics controller's constructor
        // null-checks that config, so these checks keep it from throwing.
        if (!mSessionConfiguration.isHeuristicsDownloadControlsEnabled()
                || sessionContext.getHeuristics() == null
                || sessionContext.getHeuristics().getHeuristicsPlaybackConfig() == null) {
            return new DefaultDownloadAvailabilityController();
        } else {
            // A new controller for each accessor, since it keeps per-session counters and state.
            return new StreamingContentSessionDownloadAvailabilityController(
                    sessionContext.getHeuristics(), sessionContext, mEventDispatcher);
        }
    }

    /**
     * Creates a new {@link ContentAccessor} instance based on the {@link ContentSessionContext}.
     * The instance will be a {@link StreamingContentAccessor} for the {@link com.amazon.avod.content.ContentSessionType#LIVE_CACHE}
     * and {@link com.amazon.avod.content.ContentSessionType#STREAMING} ContentSessionTypes,
     * and a {@link DownloadContentAccessor} for the {@link com.amazon.avod.content.ContentSessionType#DOWNLOAD}
     * and {@link com.amazon.avod.content.ContentSessionType#PROGRESSIVE_PLAYBACK} ContentSessionTypes,
     * and a {@link CacheContentAccessor} for the {@link com.amazon.avod.content.ContentSessionType#CONTENT_CACHE}
     * ContentSessionType.
     *
     * @param sessionContext the {@link ContentSessionContext} instance of the current session
     * @param contentUrlSelector the {@link ContentUrlSelector} instance to use when selecting the Content Urls
     * @return a new {@link ContentAccessor} instance
     */
    public ContentAccessor newContentAccessor(
            @Nonnull final ContentSessionContext sessionContext,
            @Nonnull final ContentUrlSelector contentUrlSelector) {

        // A null session type makes this switch throw NullPointerException before any case is
        // tried.
        switch(sessionContext.getSessionType()) {
            // Falls through to STREAMING, so live cache sessions get the same streaming accessor
            // and availability controller.
            case LIVE_CACHE:

            case STREAMING:
                // Only this branch builds an availability controller; download and cache accessors
                // get none.
                return new StreamingContentAccessor(getDownloadAvailabilityController(sessionContext),
                        mEventDispatcher,
                        mDownloadTaskFactory,
                        mDownloadService,
                        contentUrlSelector);
            // Downloads and progressive playback both use the download accessor, which gets the
            // file system and playback config in place of an availability controller.
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                return new DownloadContentAccessor(mEventDispatcher,
                        mDownloadTaskFactory,
                        mFileSystem,
                        mSmoothStreamingPlaybackConfig,
                        mDownloadService,
                        contentUrlSelector);
            case CONTENT_CACHE:
                // Same dependencies as the download accessor, though the playback config and file
                // system come in the opposite order.
                return new CacheContentAccessor(mEventDispatcher,
                        mDownloadTaskFactory,
                        mSmoothStreamingPlaybackConfig,
                        mFileSystem,
                        mDownloadService,
                        contentUrlSelector);

            // Reached only for a session type not listed above.
            default:
                throw new IllegalArgumentException("Unrecognized sessionType");
        }
    }
}
