/*
 * Front door for whisper caching. prepare turns each WhisperCacheItem of a request into
 * PrepareData and passes the list to an invoker that prepares a player stack, content-cache
 * requests, or both. WhisperCacheItemProcessor picks a data processor by URL type and drops items
 * it cannot handle. WhisperCacheInvoker waits for the download manager and media system to
 * initialize, then prepares a presentation for the first item and/or builds CacheRequests that
 * replace or extend a cache segment. Requests are ignored while the config disables whisper
 * caching, and clearing live cache and destroying unused stacks are forwarded to the invoker.
 */
package com.amazon.asxr.positano.whispercache;

import android.content.Context;

import com.amazon.asxr.positano.presentation.AccessRestrictedPresentationCacheFactory;
import com.amazon.asxr.positano.presentation.PresentationCache;
import com.amazon.asxr.positano.whispercache.internal.ContentPrepareDataProcessor;
import com.amazon.asxr.positano.whispercache.internal.PrepareData;
import com.amazon.asxr.positano.whispercache.internal.PrepareDataProcessor;
import com.amazon.asxr.positano.whispercache.internal.TrailerPrepareDataProcessor;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.audioformat.AudioFormatProvider;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry point for Whisper Cache functionality: prepares items into cache segments and player stacks
*/
public class WhisperCache {
    private final WhisperCacheConfig mWhisperCacheConfig;
    private final WhisperCacheItemProcessor mWhisperCacheItemProcessor;
    private final WhisperCacheInvoker mWhisperCacheInvoker;

    /**
     * The public constructor wires shared instances: the audio format provider for the processor,
     * the default invoker, and the config singleton.
     */
    public WhisperCache(Context context) {
        this(new WhisperCacheItemProcessor(AudioFormatProvider.getInstance(), context),
             new WhisperCacheInvoker(),
             WhisperCacheConfig.getInstance());
    }

    @VisibleForTesting
    WhisperCache(@Nonnull final WhisperCacheItemProcessor whisperCacheItemProcessor,
                 @Nonnull final WhisperCacheInvoker whisperCacheInvoker,
                 @Nonnull final WhisperCacheConfig whisperCacheConfig) {
        mWhisperCacheConfig = Preconditions.checkNotNull(whisperCacheConfig);
        mWhisperCacheItemProcessor = Preconditions.checkNotNull(whisperCacheItemProcessor);
        mWhisperCacheInvoker = Preconditions.checkNotNull(whisperCacheInvoker);
    }

    public void clearLiveCache(boolean clearAll) {
        mWhisperCacheInvoker.clearLiveCache(clearAll);
    }

    /**
     * Destroys Player Stacks that are not current.
     */
    public void destroyUnusedPlayerStacks() {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "WhisperCache:destroyUnusedPlayerStacks");
        mWhisperCacheInvoker.destroyUnusedPlayerStacks();
        Profiler.endTrace(traceKey);
    }
    
    /**
     * Processes the request's items and hands them to the invoker for preparation.
     */
    public void prepare(@Nonnull final WhisperCacheRequest whisperCacheRequest) {
        // The enabled check runs before tracing, so a disabled request neither starts a trace nor
        // touches the processor or invoker.
        if (!mWhisperCacheConfig.isWhisperCacheEnabled()) {
            DLog.warnf("ignoring whisper cache request: whisper caching is disabled");
            return;
        }

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "WhisperCache:prepare");

        final PrepareType prepareType = whisperCacheRequest.getPrepareType();
        final String prepareSource = whisperCacheRequest.getSource();

        // Items the processor returns null for, such as null items or unsupported URL types, are
        // dropped. The rest keep request order, which matters because the invoker gives a player
        // stack only to the first.
        final ImmutableList<PrepareData> preparationList =
            FluentIterable
                .from(whisperCacheRequest.getWhisperCacheItems())
                .transform(mWhisperCacheItemProcessor)
                .filter(Predicates.notNull())
                .toList();

        // The segment may be null, and shouldReplaceSegment decides between replacing it and
        // appending to it.
        mWhisperCacheInvoker.prepare(
            prepareType,
            prepareSource,
            preparationList,
            whisperCacheRequest.getCacheSegment(),
            whisperCacheRequest.shouldReplaceSegment());
        Profiler.endTrace(traceKey);
    }

    @VisibleForTesting
    static class WhisperCacheInvoker {
        private final PresentationCache mPresentationCache;
        private final DownloadFilterFactory mDownloadFilterFactory;

        /**
         * Takes the whisper-cache presentation cache from the access-restricted factory and the
         * shared download filter factory.
         */
        public WhisperCacheInvoker() {
            this(AccessRestrictedPresentationCacheFactory.getInstance().getWhisperCachePresentationCache(),
                 DownloadFilterFactory.getInstance());
        }

        @VisibleForTesting
        WhisperCacheInvoker(@Nonnull final PresentationCache presentationCache,
                            @Nonnull final DownloadFilterFactory downloadFilterFactory) {
            mPresentationCache = Preconditions.checkNotNull(presentationCache, "presentationCache");
            mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
        }

        public void clearLiveCache(boolean clearAll) {
            WhisperCacheListManager.getInstance().clearLiveCache(clearAll);
        }

        public void destroyUnusedPlayerStacks() {
            mPresentationCache.destroyPresentation(false, false);
        }

        public void prepare(@Nonnull final PrepareType prepareType,
                            @Nonnull final String prepareSource,
                            @Nonnull final List<PrepareData> preparationList,
                            @Nullable final WhisperCacheSegment cacheSegment,
                            final boolean shouldRepopulateCache) {
            Preconditions.checkNotNull(prepareType);
            Preconditions.checkNotNull(prepareSource);
            Preconditions.checkNotNull(preparationList);

            // An empty list returns before any initialization wait. This means a request that
            // asked for replacement leaves its segment untouched when no item survived processing.
            if (preparationList.size() == 0) {
                return;
            }

            final UserDownloadManager userDownloadManager = UserDownloadManager.getInstance();
            // Both singletons must finish initializing before downloads are looked up and stacks
            // or cache requests are created. These calls block the calling thread until they have.
            userDownloadManager.waitOnInitializationUninterruptibly();
            MediaSystem.getInstance().waitOnInitializationUninterruptibly();

            // PLAYER_STACK passes both this check and includesContentCache below. Such a request
            // gets a player stack for its first item and content-cache requests for every item,
            // while CONTENT_CACHE gets only the latter.
            if (PrepareType.includesPlayerStack(prepareType)) {
                // Only the first item in the prepare list gets a player stack.
                final PrepareData prepareData = preparationList.get(0);

                final VideoSpecification videoSpec = prepareData.getVideoSpecification();

                // Extra items are only logged here, and they can still reach the content-cache
                // step below.
                if (preparationList.size() > 1) {
                    DLog.warnf("Request is to cache the video player for multiple" +
                            " items. This is currently not supported for %s items. " +
                            "We will cache just the first asin: %s", preparationList.size(), videoSpec.getTitleId());
                }
                final VideoOptions videoOptions = prepareData.getVideoOptions();
                final User user = prepareData.getWhisperCacheItem().getUser();

                // Downloads are looked up among those visible to the first item's user.
                final Optional<UserDownload> userDownload = userDownloadManager.getDownloadForAsin(videoSpec.getTitleId(),
                        mDownloadFilterFactory.visibleDownloadsForUser(user));

                // Only a download still in progress blocks the stack, not a finished one.
                // Returning here also skips the content-cache step below for the whole request.
                if (userDownload.isPresent() && !userDownload.get().isCompleted()) {
                    // Player stacks aren't prepared for titles that are still being downloaded.
                    DLog.warnf("Skip prepare request for title %s because it is being downloaded",
                            videoSpec.getTitleId());
                    return;
                }

                DLog.logf("Sending request to prepare playback stack for %s "
                        , videoSpec.getTitleId());
                // The presentation is prepared asynchronously, so this method does not wait for
                // the stack to be ready.
                mPresentationCache.preparePresentationAsync(videoSpec, videoOptions, user);
            }

            if (PrepareType.includesContentCache(prepareType)) {
                final ImmutableList.Builder<CacheRequest> cacheRequests = ImmutableList.builder();
                // Each item is checked on its own: with item A downloaded and item B not, only B
                // produces a CacheRequest.
                for (final PrepareData prepareData : preparationList) {
                    final VideoSpecification videoSpecification = prepareData.getVideoSpecification();
                    final User user = prepareData.getWhisperCacheItem().getUser();

                    final Optional<UserDownload> userDownload = userDownloadManager.getDownloadForAsin(
                            videoSpecification.getTitleId(),
                            mDownloadFilterFactory.visibleDownloadsForUser(user));
                    // Unlike the player stack check, any download here, completed or not, excludes
                    // the item.
                    if (userDownload.isPresent()) {
                        // Don't add the request if the video is present in the downloads cache
                        DLog.logf("Not add request to prepare %s because content is downloaded", videoSpecification);
                        continue;
                    }

                    DLog.logf("Adding request to prepare %s for %s added.", prepareType, videoSpecification);

                    // Requests for the REACTIVE segment are marked non-deferrable, and every other
                    // segment, a null one included, gives deferrable requests.
                    cacheRequests.add(CacheRequest.newBuilder(user)
                            .setVideoSpecification(videoSpecification)
                            .setSource(prepareSource)
                            .setIsEntitledToWatch(prepareData.getIsEntitledToWatch())
                            .setIsDeferrable(cacheSegment != WhisperCacheSegment.REACTIVE)
                            .build());
                }

                final ImmutableList<CacheRequest> requests = cacheRequests.build();

                DLog.logf("Sending %s requests to prepare content cache in batch call to cache manager.",
                        requests.size());
                // With shouldRepopulateCache the segment goes to replaceCacheSegment, otherwise to
                // appendToCacheSegment. A list in which every item was downloaded still reaches
                // these calls, with zero requests.
                if (shouldRepopulateCache) {
                    WhisperCacheListManager.getInstance().replaceCacheSegment(cacheSegment, requests);
                } else {
                    WhisperCacheListManager.getInstance().appendToCacheSegment(cacheSegment, requests);
                }
            }
        }
    }

    /**
     * A class which processes items from the WhisperCache API into data which can be used to call
     * the cache manager. Will omit items which can't be processed.
     */
    @VisibleForTesting
    static class WhisperCacheItemProcessor implements Function<WhisperCacheItem, PrepareData> {
        private final ImmutableMap<UrlType, PrepareDataProcessor> mDataProcessors;
        private final AudioFormatProvider mAudioFormatProvider;

        @VisibleForTesting
        WhisperCacheItemProcessor(@Nonnull final ContentPrepareDataProcessor contentPrepareDataProcessor,
                                  @Nonnull final TrailerPrepareDataProcessor trailerPrepareDataProcessor,
                                  @Nonnull final AudioFormatProvider audioFormatProvider) {
            Preconditions.checkNotNull(contentPrepareDataProcessor, "contentPrepareDataProcessor");
            Preconditions.checkNotNull(trailerPrepareDataProcessor, "trailerPrepareDataProcessor");
            // TRAILER maps to the trailer processor, and CONTENT and LIVE share the content
            // processor. Any other URL type has no entry, so its item is dropped in apply.
            mDataProcessors =
                ImmutableMap.of(
                    UrlType.TRAILER, trailerPrepareDataProcessor,
                    UrlType.CONTENT, contentPrepareDataProcessor,
                    UrlType.LIVE, contentPrepareDataProcessor
                );
            mAudioFormatProvider = Preconditions.checkNotNull(audioFormatProvider, "audioFormatProvider");
        }

        /**
         * Both data processors are built from the same Context.
         */
        public WhisperCacheItemProcessor(@Nonnull final AudioFormatProvider audioFormatProvider, @Nonnull final Context context) {
            this(new ContentPrepareDataProcessor(context), new TrailerPrepareDataProcessor(context), audioFormatProvider);
        }

        @Nullable
        @Override
        public PrepareData apply(@Nullable final WhisperCacheItem whisperCacheItem) {
            if (whisperCacheItem == null) {
                return null;
            }

            final UrlType urlType = whisperCacheItem.getUrlType();
            final PrepareDataProcessor prepareDataProcessor = mDataProcessors.get(urlType);
            if (prepareDataProcessor == null) {
                DLog.warnf("Can't process content for this item: %s", whisperCacheItem);
                return null;
            }

            // The audio format is determined again for each item rather than once per request. The
            // processor's result may itself be null, which prepare filters as well.
            return prepareDataProcessor.process(whisperCacheItem, mAudioFormatProvider.determineAudioFormat());
        }
    }
}
