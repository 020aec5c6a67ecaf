/*
 * Builds the composite download task for a content session, with one adapter per selected stream.
 * Each adapter pairs a new stream state and size estimator with its own concurrent fragment
 * downloader. The constructor turns the shared services into a stream state factory and a single
 * download tracker factory that every downloader it creates reuses. newDownloadTask picks its path
 * from the context. When heuristics are present it builds DASH downloaders for video, every
 * selected audio stream and an optional subtitle stream, all sharing one synchronizer and driven
 * by the heuristics. Otherwise it builds smooth streaming downloaders for one audio and one video
 * stream, each with its own bitrate selector.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.dash.quality.downloading.ConcurrentFragmentDownloaderDash;
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DashAudioVideoDownloadSynchronizer;
import com.amazon.avod.content.dash.quality.heuristic.CompositeHeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.BitrateSelectorFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateFactory;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateImpl;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Creates the download tasks of a content session.  When the context provides {@link Heuristics}, DASH fragment
 * downloaders driven by them are used; otherwise smooth streaming fragment downloaders are used.
 */
public class DownloadTaskFactory {
    private final StreamStateFactory mStreamStateFactory;
    private final DownloadTrackerFactory mDownloadTrackerFactory;
    private final BitrateSelectorFactory mBitrateSelectorFactory;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveConfig;
    private final ContentManagementEventBus mEventBus;

    public DownloadTaskFactory(final BitrateSelectorFactory bitrateSelectorFactory,
            final DefaultQualityConfiguration defaultQualityConfiguration,
            final DownloadService downloadService, final ExecutorService executorService,
            final Mp4FragmentParser mp4FragmentParser, final SmoothStreamingContentStore contentStore,
            final SmoothStreamingPlaybackConfig config, final LiveStreamingPlaybackConfig liveConfig,
            final SurgingResourcePool<GrowableBuffer> bufferPool,
            final ContentSessionConfiguration contentSessionConfiguration,
            final ContentManagementEventBus eventBus) {
        // Both helper factories are built once here, so every task made by this factory shares the
        // same executor, content store and configuration.
        mStreamStateFactory = new StreamStateFactory(defaultQualityConfiguration, executorService, contentStore,
                config, contentSessionConfiguration);
        // A single tracker factory means download handles are numbered from one counter across
        // every stream of every task this factory builds.
        mDownloadTrackerFactory = new DownloadTrackerFactory(downloadService, mp4FragmentParser, config,
                contentStore, bufferPool);
        mBitrateSelectorFactory = bitrateSelectorFactory;
        mConfig = config;
        mLiveConfig = liveConfig;
        mEventBus = eventBus;
    }

    private static boolean isDashContent(final ContentSessionContext context) {
        final ContentUrl contentUrl = context.getContentUrl();
        return ContentUrl.isDashUrl(contentUrl);
    }

    /**
     * Heuristics variant: the downloader gets no bitrate selector and relies on the heuristics
     * passed in.
     */
    private DownloadTaskAdapter newDashStreamSpecificDownloadTask(final ContentSessionContext context,
            final StreamIndex streamIndex, final DownloadEventsListener listener,
            final ConcurrentFragmentDownloader fragmentDownloader,
            final Heuristics mHeuristic,
            final ContentViewPersistence contentViewPersistence) throws ContentException {
        // Registers this stream's handle with the heuristics under its stream index before the
        // downloader that uses them is initialized.
        mHeuristic.setStreamHandle(streamIndex.getIndex(), streamIndex.getStreamHandle());
        // The stream state comes first because the size estimator and the downloader are both
        // built around it.
        final StreamStateImpl streamState = mStreamStateFactory.newStreamState(context, streamIndex,
                contentViewPersistence);
        final ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, streamIndex, streamState);
        fragmentDownloader.initialize(context, streamIndex, streamState, null, listener, mHeuristic);
        // The adapter is returned in NOT_STARTED state and downloads nothing until start is
        // called.
        return new DownloadTaskAdapter(context, streamIndex, sizeEstimator, streamState, fragmentDownloader);
    }

    /**
     * Smooth streaming variant: a bitrate selector made for this stream drives quality choice, and
     * null is passed where the heuristics would go.
     */
    private DownloadTask newStreamSpecificDownloadTask(final ContentSessionContext context,
            final StreamIndex streamIndex, final DownloadEventsListener listener,
            final ConcurrentFragmentDownloader fragmentDownloader,
            final ContentViewPersistence contentViewPersistence) {
        final StreamStateImpl streamState = mStreamStateFactory.newStreamState(context, streamIndex,
                contentViewPersistence);
        final ContentSizeEstimator sizeEstimator = mStreamStateFactory.newSizeEstimator(context, streamIndex, streamState);
        final ConcurrentFragmentDownloader concFragmentDownloader = fragmentDownloader;
        concFragmentDownloader.initialize(context, streamIndex, streamState,
                mBitrateSelectorFactory.newBitrateSelector(context, streamIndex), listener, null);
        return new DownloadTaskAdapter(context, streamIndex, sizeEstimator, streamState, concFragmentDownloader);
    }

    public CompositeDownloadTask newDownloadTask(@Nonnull final ContentSessionContext context,
            @Nonnull final ContentUrlSelector contentUrlSelector, @Nonnull final DownloadEventsListener listener,
            @Nonnull final ContentViewPersistence contentViewPersistence) throws ContentException {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(contentUrlSelector, "contentUrlSelector");
        Preconditions.checkNotNull(listener, "listener");
        Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");

        // The video stream is used by both paths: it is the first task on the heuristics path and
        // the second on the smooth streaming path.
        final StreamIndex videoStreamIndex = context.getStreamSelections().getVideoStream();
        final CompositeDownloadTask compositeDownloadTask;
        // The presence of heuristics on the context chooses between the two paths.
        if (context.getHeuristics() != null) {
            final Heuristics mHeuristic = context.getHeuristics();
            // The callbacks object wraps the heuristics and, once filled in below, is also the
            // composite task that is returned.
            final CompositeHeuristicsCallbacks compositeHeuristicsCallbacks = new CompositeHeuristicsCallbacks(mHeuristic);
            // The heuristics are initialized with the callbacks before any downloader is created
            // or any stream handle is set.
            mHeuristic.initialize(compositeHeuristicsCallbacks, context);

            DLog.logf("HeuristicAlgorithm %s Version %f", mHeuristic.getAlgorithm(), mHeuristic.getVersionInfo());
            // A single synchronizer, with its threshold converted to nanoseconds, is shared by
            // every downloader built on this path.
            final DashAudioVideoDownloadSynchronizer mSynchronizer = new DashAudioVideoDownloadSynchronizer(
                    mConfig.getDashAudioVideoDownloadSynchronizationThreshold().getTotalNanoSeconds());
            // Only the video downloader takes its stream behavior from the heuristics; audio and
            // subtitle downloaders use StreamBehavior.DEFAULT.
            final ConcurrentFragmentDownloaderDash videoFragmentDownloader = new ConcurrentFragmentDownloaderDash(
                    mDownloadTrackerFactory, contentUrlSelector, mConfig,
                    mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, videoStreamIndex, true),
                    mEventBus, mHeuristic.getStreamBehavior(), mSynchronizer);
            // Adapters are added in this order: video, then each audio stream in the order the
            // selections list them, then the subtitle stream if there is one.
            final ImmutableList.Builder<DownloadTaskAdapter> builder = new ImmutableList.Builder<DownloadTaskAdapter>()
                    .add(newDashStreamSpecificDownloadTask(
                            context, videoStreamIndex, listener, videoFragmentDownloader,
                            mHeuristic, contentViewPersistence));
            // Maps each stream's index to its downloader as heuristics callbacks; Guava's builder
            // throws IllegalArgumentException on build if two streams share an index.
            final ImmutableMap.Builder<Integer, HeuristicsCallbacks> builderStreamIndexToFragmentDownloaderMap =
                    ImmutableMap.builder();
            builderStreamIndexToFragmentDownloaderMap.put(videoStreamIndex.getIndex(), videoFragmentDownloader);

            // Each audio selection gets its own downloader and task, so with no audio selections
            // the session has only video plus any subtitle.
            for (final AudioStreamAndQualityPair audioStreamAndQualityPair
                    : context.getStreamSelections().getAudioStreamAndQualityPairs()) {
                final StreamIndex audioStreamIndex = audioStreamAndQualityPair.getAudioStream();
                final ConcurrentFragmentDownloaderDash audioFragmentDownloader =
                        new ConcurrentFragmentDownloaderDash(
                                mDownloadTrackerFactory, contentUrlSelector, mConfig,
                                mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, audioStreamIndex, true),
                                mEventBus, StreamBehavior.DEFAULT, mSynchronizer);
                builder.add(newDashStreamSpecificDownloadTask(
                                context, audioStreamIndex, listener, audioFragmentDownloader,
                                mHeuristic, contentViewPersistence));
                builderStreamIndexToFragmentDownloaderMap.put(audioStreamIndex.getIndex(), audioFragmentDownloader);
            }

            final StreamIndex subtitleStreamIndex = context.getStreamSelections().getSubtitleStream();
            // Subtitles are optional; without one, no subtitle task or map entry is added.
            if (subtitleStreamIndex != null) {
                final ConcurrentFragmentDownloaderDash subtitleFragmentDownloader =
                        new ConcurrentFragmentDownloaderDash(
                                mDownloadTrackerFactory, contentUrlSelector, mConfig,
                                mBitrateSelectorFactory.newBitrateSelectionComponentSet(context, subtitleStreamIndex, true),
                                mEventBus, StreamBehavior.DEFAULT, mSynchronizer);
                builder.add(newDashStreamSpecificDownloadTask(
                                context, subtitleStreamIndex, listener, subtitleFragmentDownloader,
                                mHeuristic, contentViewPersistence));
                builderStreamIndexToFragmentDownloaderMap.put(subtitleStreamIndex.getIndex(), subtitleFragmentDownloader);
            }

            // The list and map are handed over only after every downloader and adapter has been
            // created.
            compositeHeuristicsCallbacks.setDownloadTaskAdapters(
                    builder.build(), builderStreamIndexToFragmentDownloaderMap.build());
            compositeDownloadTask = compositeHeuristicsCallbacks;
        } else {
            // This path always builds exactly two tasks, audio then video, and ignores any
            // subtitle stream.
            final StreamIndex audioStreamIndex = context.getStreamSelections().getAudioStream();
            // Each stream gets its own downloader, and both share the tracker factory, URL
            // selector and config.
            final ConcurrentFragmentDownloader audioFragmentDownloader =
                    new SmoothStreamingConcurrentFragmentDownloader(
                            mDownloadTrackerFactory, contentUrlSelector, mConfig);
            final ConcurrentFragmentDownloader videoFragmentDownloader =
                    new SmoothStreamingConcurrentFragmentDownloader(
                            mDownloadTrackerFactory, contentUrlSelector, mConfig);
            final ImmutableList<DownloadTask> taskList = ImmutableList.of(
                    newStreamSpecificDownloadTask(context, audioStreamIndex, listener, audioFragmentDownloader,
                            contentViewPersistence),
                    newStreamSpecificDownloadTask(context, videoStreamIndex, listener, videoFragmentDownloader,
                            contentViewPersistence));
            compositeDownloadTask = new CompositeDownloadTask();
            compositeDownloadTask.setDownloadTasks(taskList);
        }
        return compositeDownloadTask;
    }
}
