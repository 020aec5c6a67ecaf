package com.amazon.avod.content.smoothstream;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The FragmentStream class manages an underlying stream of MP4 fragments (whether audio or video)
 * and parses the bytes into data structures.
 */
@ThreadSafe
class FragmentStream {
    /**
     * 1 MiB (1,048,576 bytes), the starting size of the copy buffer and of each init fragment's
     * parse buffer.
     */
    private static final int INITIAL_FRAGMENT_BUFFER_SIZE_BYTES = 1024 * 1024;
    /**
     * A sentinel for no chunk, compared by equality only.
     */
    private static final int INVALID_CHUNK_INDEX = Integer.MIN_VALUE;
    /**
     * Both thresholds only trigger log lines: 1500 ms is 1,500,000,000 ns and 500 ms is
     * 500,000,000 ns.
     */
    private static final long FRAGMENT_READ_WARNING_THRESHOLD_IN_NANOSECONDS =
            TimeUnit.MILLISECONDS.toNanos(1500);
    private static final long FRAGMENT_PARSE_WARNING_THRESHOLD_IN_NANOSECONDS =
            TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Guards mCurrentFragmentFuture, mExecutor and mCurrentFragmentIndex. Worker tasks also take
     * it when resubmitting after a failure, which only the task of the current future does.
     */
    private final Object mMutex = new Object();

    /**
     * The content we are using. To get access to bits and pieces.
     */
    private final ContentSessionContext mContext;

    /**
     * The stream we will be downloading
     */
    private final StreamIndex mStream;

    /**
     * The fragment parser we are using to parse the fragment we download.
     */
    private final Mp4FragmentParser mMp4FragmentParser;

    /**
     * Global event bus
     */
    private final ContentManagementEventBus mEventBus;

    /**
     * Content accessor (used to access fragments)
     */
    private final ContentAccessor mAccessor;

    /**
     * The init fragments that we have downloaded from this stream
     */
    private final Map<SmoothStreamingURI, Fragment> mInitFragmentMap = Maps.newHashMap();

    /**
     * Network Connection Manager used to decide whether a corrupt fragment can be repaired
     */
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * {@link FpsReporter} to use to decide whether or not to check for fps.
     */
    private final FpsReporterInterface mFpsReporter;

    /**
     * The fragment byte buffer to use to download the individual stream
     */
    private final GrowableBuffer mFragmentBuffer;

    /**
     * The flag that indicates whether the exact audio start quality level should
     * be downloaded for audio stream.
     */
    private final boolean mShouldConsumeExactAudioFragment;

    /**
     * The flag that indicates whether repairing on fragment on WAN is enabled
     */
    private final boolean mFragmentRepairEnabledOnWAN;

    /**
     * The buffer pool used to parse fragments into.
     */
    private final SurgingResourcePool<DirectBuffer> mFragmentParsingBufferPool;

    /**
     * Decides whether getPssh is asked for the PlayReady form during key rotation checks.
     */
    private final DrmScheme mDrmScheme;

    /**
     * Whether to use DASH's fragment parser when the source stream is smooth.
     */
    private final boolean mUseDashFragmentParserForSmooth;

    /**
     * The current future that is pre-fetching the next fragment
     */
    private Future<FragmentWrapper> mCurrentFragmentFuture;
    private ExecutorService mExecutor;

    /**
     * The currently downloaded fragment index.  Used to know when we have reached the end of the
     * content.  A bit of strange semantics to handle the "INVALID_CHUNK_INDEX" value but it is
     * only used internally. Note that at various times, the current fragment index is one ahead
     * of the actual mp4 stream. E.g. The mp4 is actually downloading the next fragment but the
     * fragment index points to the currently downloading fragment (not the actual next fragment).
     */
    private int mCurrentFragmentIndex = INVALID_CHUNK_INDEX;

    /**
     * If downloader is running in limited mode for a corrupt fragment, retains chunk index of that
     * fragment.
     */
    private int mCorruptFragmentChunkIndex = INVALID_CHUNK_INDEX;

    /**
     * Flag for tracking whether the stream has requested a restart due to a key rotation,
     * so that the request is only fired once.
     */
    private boolean mIsRestartRequested = false;

    public FragmentStream(
            @Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex stream,
            @Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final ContentAccessor accessor,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
            @Nonnull final DrmScheme drmScheme) {

        this(context, stream, mp4FragmentParser, eventBus, accessor,
                NetworkConnectionManager.getInstance(), new FpsReporter(eventBus),
                new DoublingGrowableBuffer(INITIAL_FRAGMENT_BUFFER_SIZE_BYTES), SmoothStreamingPlaybackConfig.INSTANCE
                .shouldConsumeExactAudioFragment(context.getSpecification().isLiveStream()),
                SmoothStreamingPlaybackConfig.INSTANCE.fragmentRepairEnabledOnWAN(),
                fragmentParsingBufferPool, drmScheme, SmoothStreamingPlaybackConfig.INSTANCE
                .getUseDashFragmentParserForSmoothStream());
    }

    @VisibleForTesting
    FragmentStream(
            @Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex stream,
            @Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final ContentAccessor accessor,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final FpsReporterInterface fpsReporter,
            @Nonnull final GrowableBuffer fragmentBuffer,
            final boolean shouldConsumeExactAudioFragment,
            final boolean fragmentRepairEnabledOnWAN,
            @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
            @Nonnull final DrmScheme drmScheme,
            final boolean useDashFragmentParserForSmooth) {

        mContext = context;
        mStream = stream;
        mMp4FragmentParser = mp4FragmentParser;
        mEventBus = eventBus;
        mAccessor = accessor;
        mNetworkConnectionManager = networkConnectionManager;
        mFpsReporter = fpsReporter;
        mFragmentBuffer = fragmentBuffer;
        mShouldConsumeExactAudioFragment = shouldConsumeExactAudioFragment;
        mFragmentRepairEnabledOnWAN = fragmentRepairEnabledOnWAN;
        mFragmentParsingBufferPool = fragmentParsingBufferPool;
        // Only drmScheme is checked for null here.
        mDrmScheme = checkNotNull(drmScheme, "drmScheme");
        mUseDashFragmentParserForSmooth = useDashFragmentParserForSmooth;
    }

    private void cancelFuture() {
        // to be called within "synchronized" block only
        checkState(Thread.holdsLock(mMutex));
        if (mCurrentFragmentFuture != null) {
            // cancel any current fragment download
            mCurrentFragmentFuture.cancel(true);
            // if exists, release the fragment that we might be currently downloading
            FragmentWrapper wrapper = null;
            try {
                // After cancel(true), a task that had not finished yields CancellationException
                // and null here. Only a task that completed before the cancel returns a wrapper,
                // whose parse buffer must then go back to the pool.
                wrapper = readFutureIfDone();
            } catch (StreamSeekOverException | CorruptDataStreamException e) {
                // Ignore this, we are seeking anyway...
            }
            // Cancelling during a repair ends it, which decrements the shared repair count.
            if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX) {
                // reset downloader if no other corrupt fragment repair is in progress
                restrictDownloaderForCorruptFragment(true, INVALID_CHUNK_INDEX);
            }

            // If the fragment was downloaded, free the pool
            if (wrapper != null) {
                wrapper.getFragment().release(mFragmentParsingBufferPool);
            }
        }
    }

    @Nullable
    private String getManifestUrl() {
        ContentUrlSelector contentUrlSelector =
                mContext.getContentUrlSelector();
        // This is null when the context has no URL selector; tasks pass the value on as the
        // manifest URL of corruption errors.
        return (contentUrlSelector == null)
                ? null
                : contentUrlSelector.getCurrentContentUrl().getUrl();
    }

    private boolean isRunning() {
        // A non-null executor marks the span between start and stop.
        checkState(Thread.holdsLock(mMutex));
        return (mExecutor != null);
    }

    /**
     * Posts close player event if the manifest is not dynamic and the chunk at the given
     * position is the last playable chunk of the stream.
     * @param streamIndex StreamIndex instance
     * @param firstBreadcrumbTimeInNanos position in nanos whose chunk is checked
     * @param isLive whether the manifest is dynamic
     */
    private void postCloseIfNecessary(
            @Nonnull final StreamIndex streamIndex,
            final long firstBreadcrumbTimeInNanos,
            @Nullable Boolean isLive) {
        // A null isLive never posts a close.
        if (isLive != null && !isLive) {
            int chunkIndex = streamIndex.getChunkIndexFromNanos(firstBreadcrumbTimeInNanos);
            if (streamIndex.isLastPlayableChunk(chunkIndex)) {
                DLog.logf(
                        ("result = null and LastPlayableChunk : %d, chunkCount = %d. Posting close"),
                        mCurrentFragmentIndex, streamIndex.getNumChunks());
                mEventBus.postEvent(new ClosePlayerEvent());
            }
        }
    }

    /**
     * Reads the currently executing future if it is done. The future is cleared unless a
     * corrupt data or seek over exception is rethrown, in which case it is left.
     *
     * @return the fragment wrapper if it exists
     */
    private FragmentWrapper readFutureIfDone() throws CorruptDataStreamException, StreamSeekOverException {
        checkState(Thread.holdsLock(mMutex));

        boolean isExceptionRethrown = false;
        if (mCurrentFragmentFuture != null && mCurrentFragmentFuture.isDone()) {
            try {
                FragmentWrapper wrapper = mCurrentFragmentFuture.get();
                return wrapper;
            } catch (InterruptedException | CancellationException e) {
                // This can happen while we were seeking, just return null
                // Impossible to receive InterruptedException because get() is a "non-blocking" call
                return null;
            } catch (ExecutionException e) {
                // Re-throw corrupt exception.
                Throwable callableException = e.getCause();

                if (callableException instanceof CorruptDataStreamException) {
                    isExceptionRethrown = true;
                    throw (CorruptDataStreamException) callableException;
                } else if (callableException instanceof StreamSeekOverException) {
                    isExceptionRethrown = true;
                    throw (StreamSeekOverException) callableException;
                } else {
                    // Any other failure of the task is wrapped as IllegalStateException, and the
                    // future is cleared.
                    throw new IllegalStateException("Callable is not CorruptDataStreamException!",
                            callableException);
                }
            } finally {
                // The future is kept when a corrupt-data or seek-over failure is rethrown, so
                // every later call rethrows the same failure until a seek or stop replaces or
                // cancels it. Any other outcome, including null and cancellation, clears it.
                if (!isExceptionRethrown) {
                    mCurrentFragmentFuture = null;
                }
            }
        }
        return null;
    }

    /**
     * Updates the downloader restriction for a corrupt fragment repair. When a repair completes,
     * the restriction is only updated once no other fragment repair is in progress. A fragment
     * that fails again during its own repair counts as the same repair.
     */
    private void restrictDownloaderForCorruptFragment(final boolean isCorruptFragmentRepaired,
            final int corruptChunkIndex) {
        final boolean isRepairInProgress = mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX;
        mCorruptFragmentChunkIndex = corruptChunkIndex;

        final AtomicInteger concurrentFragmentRepairCount = mContext.getState()
                .getConcurrentFragmentRepairCount();
        if (isCorruptFragmentRepaired) {
            concurrentFragmentRepairCount.decrementAndGet();

            // The repair count is shared through the session state, so the restriction is lifted
            // only by the last stream to finish its repair. mCorruptFragmentChunkIndex has already
            // been reset even when this returns early.
            if (concurrentFragmentRepairCount.get() > 0) {
                DLog.logf("Another fragment repair is in progress, decrementing count and returning");
                return;
            }
        } else if (!isRepairInProgress) {
            concurrentFragmentRepairCount.incrementAndGet();
        }

        final String restrictDownloaderReason = mCorruptFragmentChunkIndex == INVALID_CHUNK_INDEX
                ? "Fragment repaired"
                : "Corrupt fragment chunk index: " + mCorruptFragmentChunkIndex;

        DLog.logf("Restricting fragment downloader: %s, %s", isCorruptFragmentRepaired,
                restrictDownloaderReason);
        // The value passed is the repaired flag itself. The accessor is told afterwards so that
        // its URL selection sees the updated state.
        mContext.getState().setRestrictPlaybackToBufferedContent(isCorruptFragmentRepaired);

        // Notify accessor of content context change so that it re-selects URL to handle downloader restrict mode
        mAccessor.onContentContextChanged();
    }

    /**
     * Ensures that the executor is set to fetch the next uri.
     *
     */
    private void submitFuture(@Nonnull SmoothStreamingURI currentUri) {
        // to be called within "synchronized" block only
        checkState(Thread.holdsLock(mMutex));
        checkNotNull(currentUri);

        // Once stop has shut the executor down, no task is queued and neither the future nor
        // mCurrentFragmentIndex changes.
        if (mExecutor.isShutdown()) {
            return;
        }

        // Start up another future to download & parse the next fragment
        SmoothStreamingURI newUri = currentUri;
        // Audio may be fetched at the start quality level, but mCurrentFragmentIndex still comes
        // from the caller's URI.
        if (newUri.isAudio() && mShouldConsumeExactAudioFragment) {
            newUri =
                    newUri.getSmoothStreamingUriForQuality(
                            mContext.getStreamSelections().getStartAudioQualityLevel());
        }

        final FragmentTask task = new FragmentTask(newUri, getManifestUrl());
        mCurrentFragmentFuture = mExecutor.submit(task);
        task.mFuture = mCurrentFragmentFuture;
        mCurrentFragmentIndex = currentUri.getChunkIndex();
    }

    /**
     * Indicates if the FragmentStream has a Fragment to read
     */
    public boolean hasNext() {
        synchronized (mMutex) {
            // While running, a live stream always reports a next item. VOD reports one only while
            // a future is pending, so it turns false once the last playable chunk has been read
            // and nothing is resubmitted.
            if (isRunning()) {
                if (mContext.getSpecification().isLiveStream()) {
                    return true; // Pretend there is a next item on live stream
                } else {
                    // For VOD, there should either be a fragment currently being read
                    // or a subsequent future waiting to read the next one when we get to it
                    return (mCurrentFragmentFuture != null);
                }
            }
            return false;
        }
    }

    /**
     * Reads the next fragment, may be null if no data is currently available.
     *
     * @return the next fragment wrapper to be processed
     */
    @Nullable
    public FragmentWrapper readNext() throws ContentException {
        synchronized (mMutex) {
            checkState(isRunning());
            // The lock is reentrant, so hasNext can take mMutex again here.
            checkState(hasNext());

            FragmentWrapper wrapper = readFutureIfDone();

            // This is read before any resubmission, so it refers to the chunk of the future just
            // read or still pending. Example: after reading chunk 4, which is not the last, chunk
            // 5 is submitted and mCurrentFragmentIndex becomes 5.
            final boolean isLastPlayableChunk = mStream
                    .isLastPlayableChunk(mCurrentFragmentIndex);
            if (wrapper != null) {
                // The consumption head follows the chunk index of the response URI carried by the
                // wrapper.
                mContext.getState()
                        .updateConsumptionHead(mStream.getIndex(), wrapper.mUri.getChunkIndex());

                // Send out notification of fragment consumed
                mEventBus.postEvent(new ContentEventFragmentConsumed(mContext.getContent(),
                        mContext.getSessionType(), wrapper.mUri));

            }

            // A pending future is left alone, so at most one fragment is in flight.
            if (mCurrentFragmentFuture == null) {
                if (!isLastPlayableChunk) {
                    // Start up another future to download & parse the next fragment
                    submitFuture(new SmoothStreamingURI(mStream, mCurrentFragmentIndex + 1));
                }
            }

            // Only a live spec whose manifest reports isDynamic as false can close here.
            if (wrapper == null &&  mContext.getSpecification().isLiveStream()) {
                postCloseIfNecessary(mStream, mContext.getState().getPlayPositionInNanos(),
                    mContext.getManifest().isDynamic());
            }
            return wrapper;
        }
    }

    /**
     * Seeks this stream to the provided play head time position
     */
    public void seekToNanos(final long playPositionInNanos) {
        synchronized (mMutex) {
            if (isRunning()) {
                // Cancelling first releases any finished fragment and settles the pending future
                // before the new URI is submitted.
                cancelFuture();

                // We need to compute the chunkIndex because we want the SmoothStreamingURI
                // to know about its chunkIndex
                final SmoothStreamingURI newUri = new SmoothStreamingURI(mStream,
                        mStream.getChunkIndexFromNanos(playPositionInNanos));
                // The consumption head moves to the seek chunk before its fragment is downloaded.
                mContext.getState().updateConsumptionHead(mStream.getIndex(),
                            newUri.getChunkIndex());

                // Start up another future to download & parse the next fragment at the seek pos
                submitFuture(newUri);
            }
        }
    }

    /**
     * "Spawn" the FragmentStreamer.
     * Downloads fragments and parses them to data
     * structures.
     */
    public void startAtNanos(final long playPositionInNanos) {
        // One worker thread runs fragment tasks one at a time in submission order, so tasks never
        // use the shared mFragmentBuffer at the same time.
        startAtNanos(playPositionInNanos, ExecutorBuilder
                .newBuilderFor(this, mStream.getType().toString())
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build());
    }

    /**
     * "Spawn" the FragmentStreamer.
     *
     * Downloads fragments and parses them to data structures using the passed in {@link ExecutorService}.
     */
    @VisibleForTesting
    void startAtNanos(
            final long playPositionInNanos,
            @Nonnull final ExecutorService executor) {

        synchronized (mMutex) {
            checkState(!isRunning(), "Can't call start() twice!");

            // Subtitle streams are enabled on the accessor here and disabled again in stop.
            if (mStream.getType() == StreamType.SUBTITLES) {
                mAccessor.enableStream(mStream.getType());
            }

            // This must be set before seekToNanos, which does nothing unless isRunning is true.
            mExecutor = executor;
            // Start up another future to download & parse the next fragment at the seek pos
            this.seekToNanos(playPositionInNanos);
        }
    }

    public void stop() {
        synchronized (mMutex) {
            if (isRunning()) {
                if (mStream.getType() == StreamType.SUBTITLES) {
                    mAccessor.disableStream(mStream.getType());
                }

                // Cancel before shutdown so that a finished fragment is released. Clearing
                // mExecutor makes isRunning false, so a second stop does nothing.
                cancelFuture();
                mExecutor.shutdown();
                mExecutor = null;

                // frees the memory occupied by init Fragments
                final Iterator<Fragment> mapIterator = mInitFragmentMap.values().iterator();
                while (mapIterator.hasNext()) {
                    // Init fragments are released with no pool because their buffers came from
                    // SlowGrowingDirectBuffer, not from mFragmentParsingBufferPool.
                    mapIterator.next().release(null);
                }
                mInitFragmentMap.clear();
            }
        }
    }

    /**
     * Holds a parsed fragment and its init fragment, together with their URIs.
     */
    @Immutable
    public static class FragmentWrapper {
        private final SmoothStreamingURI mUri;
        private final Fragment mFragment;
        private final SmoothStreamingURI mInitUri;
        private final Fragment mInitFragment;

        private FragmentWrapper(final SmoothStreamingURI uri, final Fragment fragment,
                final SmoothStreamingURI initUri, final Fragment initFragment) {
            mUri = uri;
            mFragment = fragment;
            mInitUri = initUri;
            mInitFragment = initFragment;
        }

        public Fragment getFragment() {
            return mFragment;
        }

        public Fragment getInitFragment() {
            return mInitFragment;
        }

        public SmoothStreamingURI getInitURI() {
            return mInitUri;
        }

        public SmoothStreamingURI getURI() {
            return mUri;
        }
    }

    /**
     * Fragment task will use the content accessor to fetch the fragment and parse it
     */
    @Immutable
    private class FragmentTask implements Callable<FragmentWrapper> {
        private final Stopwatch mTimer = Stopwatch.createUnstarted(Tickers.androidTicker());
        private final SmoothStreamingURI mUri;
        private final boolean mIsAudio;
        /**
         * This task's own future, set under mMutex right after the submit. A seek or stop replaces
         * or clears mCurrentFragmentFuture, and the task then no longer owns the stream.
         */
        private Future<FragmentWrapper> mFuture;

        public FragmentTask(@Nullable final SmoothStreamingURI uri, final String manifestUrl) {
            mUri = uri;
            mIsAudio = mUri.getStream().isAudio();
        }

        /**
         * Gets the data buffer, and returns array backed array if possible, <b>THIS
         * ** WILL WIPE</b> the data buffer we are about to use if it isn't already backed by HEAP.
         *
         * @return backing array
         */
        private byte[] getDataBuffer(FragmentStreamRequestResult requestResult) {
            final ByteBuffer data = requestResult.getByteBuffer();
            boolean useArray;
            try {
                useArray = data.hasArray() && (!data.isDirect());
            } catch (final UnsupportedOperationException e) {
                // byteBuffer is a read only ByteBuffer.
                useArray = false;
            }

            byte[] backingArray;
            if (useArray) {
                // Heap-backed buffers that are not read-only are parsed in place without copying.
                backingArray = data.array();
            } else {
                // rewind the buffer, just in case the position is greater than 0
                data.rewind();

                // Force buffer to a minimum size
                final int byteBufferSize = data.capacity();
                mFragmentBuffer.ensureCapacity(byteBufferSize);
                backingArray = mFragmentBuffer.getBuffer();
                try {
                    // The copy reads capacity bytes from position zero, so the buffer's limit must
                    // equal its capacity or get throws BufferUnderflowException. The returned
                    // array may be longer than the fragment, so the parser is given
                    // getFragmentLength as the length.
                    data.get(backingArray, 0, byteBufferSize);
                } finally {
                    // The request result is released even if the copy fails. On the heap-array
                    // path it is not released here, since its own array is handed to the parser.
                    mAccessor.releaseFragment(requestResult);
                }
            }
            return backingArray;
        }

        /**
         * Catches exceptions and throws a CorruptDataStreamException so that this Fragment can be downloaded
         * again
         */
        private void handleReadOrParseFailure(@Nonnull final SmoothStreamingURI fragmentUri,
                @Nonnull final MediaException t) throws CorruptDataStreamException {

            // First, see what has happened that we need a retry
            final CorruptDataStreamException ex =
                    new CorruptDataStreamException(
                            String.format(
                                    "Unable to read or parse fragment %s (this is a recoverable error)",
                                    fragmentUri), t, fragmentUri, getManifestUrl());

            // Without any data connection the fragment cannot be fetched again, so the failure is
            // thrown to the reader instead of being retried.
            if (!mNetworkConnectionManager.hasDataConnection()) {
                DLog.logf("No data connection, cannot repair corrupt or missing Fragment, "
                        + "throwing exception to seek over it!");
                throw ex;
            }

            // For a download session on WAN, a repair needs both WAN streaming and the repair
            // setting; otherwise the failure is thrown. When a repair is allowed, the downloader
            // is restricted with the chunk index of the task's media fragment, also when its init
            // fragment failed, which call() lifts once that chunk parses.
            if (mNetworkConnectionManager.hasWANConnection() && mContext.isDownload()) {
                if (!mContext.getState().isWANStreamingEnabled() || !mFragmentRepairEnabledOnWAN) {
                    DLog.logf(
                            "WAN streaming is disabled, cannot repair corrupt or missing Fragment, "
                                    + "throwing exception to seek over it!");
                    throw ex;
                }
                // If we hit a corrupt fragment for WAN download, flip to streaming mode
                restrictDownloaderForCorruptFragment(false, mUri.getChunkIndex());
            }

            // Now publish the ContentError so we know when an event has happened that could have
            // been resolved by a retry
            mEventBus.postEvent(
                    new RetriableContentEventError(mContext.getContent(), mContext.getSessionType(),
                            ex, null, fragmentUri, 1, null));

            // we want the file deleted from the file system, alert whom ever that this file
            // should be deleted, which Cache implementations will handle (if any)
            mAccessor.notifyFragmentStreamCorrupt(fragmentUri);

            // This retries the task's own media URI, even when the failure came from its init
            // fragment. Replacing the future drops the current one, so the null this task returns
            // is never read. With one worker thread, the retry runs after this task ends. A task
            // that a seek or stop has already cancelled leaves the stream's future and index alone.
            synchronized (mMutex) {
                if (mCurrentFragmentFuture == mFuture) {
                    mCurrentFragmentFuture = null;
                    submitFuture(mUri);
                }
            }
        }

        /**
         * @param requestResult instance of FragmentStream Request result
         * @return instance of Fragment
         */
        @Nullable
        private Fragment parseFragment(FragmentStreamRequestResult requestResult)
                throws CorruptDataStreamException {
            boolean isInitFragment = requestResult.getResponseURI().isInitFragment();
            DirectBuffer parsedFragmentBuffer = null;
            final Fragment fragment;
            try {
                // The reset is needed because readFragment starts the same stopwatch without
                // resetting it. Without the reset, the parse time would include the read time.
                mTimer.reset().start();
                final ByteBuffer data = requestResult.getByteBuffer();
                // If the data is already a direct byte buffer then we can avoid byte copying for
                // fragment parsing.
                if ((ContentUrl
                        .isDashUrl(mContext.getContentUrl()) || mUseDashFragmentParserForSmooth)
                        && data.isDirect()) {
                    // On this path the direct buffer is parsed in place, so no parse buffer is
                    // taken and the release calls below do nothing for it.
                    data.rewind();
                    fragment = mMp4FragmentParser.parse(data, mIsAudio);
                } else {
                    if (isInitFragment) {
                        // Create a temp buffer for the init fragment that
                        // will be allocated once and reused
                        parsedFragmentBuffer = new SlowGrowingDirectBuffer(
                                INITIAL_FRAGMENT_BUFFER_SIZE_BYTES);
                    } else {
                        parsedFragmentBuffer = mFragmentParsingBufferPool.requestResource();
                    }
                    fragment = mMp4FragmentParser.parse(
                            this.getDataBuffer(requestResult), 0,
                            requestResult.getFragmentLength(), mIsAudio, parsedFragmentBuffer);
                }
                // Key rotation is checked only for live, encrypted, non-init audio or video
                // fragments. When a new key is detected, the fragment is dropped and null is
                // returned, so readNext moves on to the next chunk.
                if (mContext.getSpecification().isLiveStream()
                        && mContext.getManifest().isEncrypted() && !isInitFragment
                        && (requestResult.getResponseURI().isAudio()
                        || requestResult.getResponseURI().isVideo())
                        && mContext.getState().getKeyRotationState().checkKeyRotated(
                        fragment.getPssh(mDrmScheme == DrmScheme.PLAYREADY),
                        requestResult.getResponseURI().isVideo())) {
                    // mIsRestartRequested is never cleared, so one FragmentStream posts at most
                    // one restart event.
                    if (requestResult.getResponseURI().isVideo() && !mIsRestartRequested) {
                        // Post restart event only once, and only for a video fragment
                        mIsRestartRequested = true;
                        // The restart time is the end of this fragment. Example: a presentation
                        // time of 90,000,000 at timescale 10,000,000 is 9 s; adding a duration of
                        // 2 s gives 11,000 ms.
                        final long fragmentStartTimeInNanos = TimeSpan
                                .nanosecondsFromTimeScale(fragment.getFragmentPresentationTime(),
                                        requestResult.getResponseURI().getQualityLevel().getTimeScale());
                        long streamingRestartTimeInMillis = TimeUnit.MILLISECONDS.convert(
                                fragmentStartTimeInNanos + requestResult.getResponseURI()
                                        .getDurationInNanos(),
                                TimeUnit.NANOSECONDS);
                        mEventBus.postEvent(LiveStreamingRestartEvent
                                .newKeyRotationEvent(streamingRestartTimeInMillis));
                    }
                    releaseResourceIfNecessary(isInitFragment, parsedFragmentBuffer);
                    DLog.logf(String.format("fragment with a new keyid detected uri: %s. "
                            + "Prevent submission to render.", requestResult
                            .getResponseURI()));
                    return null;
                }
            } catch (final MediaException e) {
                releaseResourceIfNecessary(isInitFragment, parsedFragmentBuffer);
                handleReadOrParseFailure(requestResult.getResponseURI(), e);
                // handleReadOrParseFailure has thrown, requested a retry, or found this task
                // cancelled by a seek or stop, so this task yields no fragment.
                return null;
            } catch (final IOException e) {
                releaseResourceIfNecessary(isInitFragment, parsedFragmentBuffer);
                // I/O failures are not retried here; they reach the reader through the future as a
                // CDN error.
                throw new CorruptDataStreamException(e.getMessage(),
                        new ContentException(ContentException.ContentError.CDN_ERROR),
                        requestResult.getResponseURI(), getManifestUrl());
            } finally {
                mTimer.stop();
            }

            // Check to see if we need to log on the amount of elapsed time
            final long elapsedTimeInNanos = mTimer.elapsed(TimeUnit.NANOSECONDS);
            // A slow parse is only logged; the fragment is still returned.
            if (elapsedTimeInNanos >= FRAGMENT_PARSE_WARNING_THRESHOLD_IN_NANOSECONDS) {
                DLog.logf(String.format("Took %s ns to parse fragment %s",
                        elapsedTimeInNanos,
                        requestResult.getResponseURI()));
            }
            return fragment;
        }

        /**
         *
         * @param uri instance of {@link SmoothStreamingURI} for the requested Fragment
         * @return instance of FragmentStreamRequestResult
         */
        @Nullable
        private FragmentStreamRequestResult readFragment(final SmoothStreamingURI uri, @Nullable final String manifestUrl)
                throws ContentException {
            FragmentStreamRequestResult fragmentStream = null;
            mTimer.start();
            try {
                fragmentStream = mAccessor.getFragmentStream(uri);
            } catch (final ContentException e) {
                // If this returns instead of throwing, a retry was requested (or a seek or stop
                // has cancelled this task) and fragmentStream stays null, so call() yields null.
                handleReadOrParseFailure(uri, e);
            } catch (final IndexOutOfBoundsException e) {
                DLog.warnf(
                    "FragmentStream: falling out of the manifest's edge causing " +
                    "VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE.Self correcting to nearest point within " +
                    "the latest manifest");
                // Reaching past the manifest's edge is reported as a seek-over, with the play
                // position resolved to the media time window boundary. The stream type is AUDIO
                // only for audio URIs; anything else is reported as VIDEO.
                throw new StreamSeekOverException("Fell out of manifest's edge",
                                                  ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                                                  new ContentException(
                                                      ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, e),
                                                  uri != null && uri.isAudio() ? StreamType.AUDIO : StreamType.VIDEO,
                                                  -1L,
                                                  mContext.getState().resolveToMediaTimeWindowBoundary(
                                                      mContext.getState().getPlayPositionInNanos(), false));
            } finally {
                mTimer.stop();
            }

            if (fragmentStream != null) {
                final SmoothStreamingURI responseUri = fragmentStream.getResponseURI();

                // Check to see if we need to log on the amount of elapsed time during the fetch
                final long elapsedTimeInNanos = mTimer.elapsed(TimeUnit.NANOSECONDS);
                // Slow reads are logged only when a fragment was obtained.
                if (elapsedTimeInNanos >= FRAGMENT_READ_WARNING_THRESHOLD_IN_NANOSECONDS) {
                    DLog.logf(String.format("Took %s ns to read fragment %s",
                            elapsedTimeInNanos,
                            responseUri));
                }
            }
            return fragmentStream;
        }

        /**
         * Release resource pool if parsedFragmentBuffer is not null and not an init fragment.
         */
        private void releaseResourceIfNecessary(boolean isInitFragment, DirectBuffer parsedFragmentBuffer) {
            // Init fragment buffers never came from the pool, and a null buffer means the in-place
            // path took none.
            if (!isInitFragment && parsedFragmentBuffer != null) {
                mFragmentParsingBufferPool.releaseResource(parsedFragmentBuffer);
            }
        }

        @Override
        public FragmentWrapper call() throws ContentException {
            FragmentWrapper result = null;

            // Now read in the fragment stream
            FragmentStreamRequestResult fragmentStreamRequestResult = readFragment(mUri, getManifestUrl());

            if (fragmentStreamRequestResult != null) {

                Fragment newFragment = parseFragment(fragmentStreamRequestResult);

                if (newFragment != null) {

                    SmoothStreamingURI uri = fragmentStreamRequestResult.getResponseURI();

                    // If we see an init fragment, we'll put it into the map if not there
                    SmoothStreamingURI initUri = null;
                    Fragment initFragment = null;
                    if (mStream.requiresInitFragments()) {
                        final SmoothStreamingURI initFragmentUri = uri.getInitFragmentUri();
                        // The cache is keyed by the requested init URI. A freshly fetched entry
                        // reports the response URI as initUri, while a cached one reports the
                        // requested URI.
                        if (mInitFragmentMap.containsKey(initFragmentUri)) {
                            initFragment = mInitFragmentMap.get(initFragmentUri);
                            initUri = initFragmentUri;
                        } else {
                            try {
                                // Now read in the fragment stream
                                FragmentStreamRequestResult initFragmentStream =
                                        readFragment(initFragmentUri, getManifestUrl());
                                if (initFragmentStream != null) {
                                    // Resolve the initUri early
                                    initUri = initFragmentStream.getResponseURI();
                                    initFragment = parseFragment(initFragmentStream);

                                    // Add the fragment to the cache
                                    if (initFragment != null) {
                                        // Only init fragments that parsed are cached; a dropped one
                                        // is requested again by the next task.
                                        mInitFragmentMap.put(initFragmentUri, initFragment);
                                    }
                                }
                            } catch (final ContentException e) {
                                // The media fragment is never handed out, so its parse buffer goes
                                // back to the pool.
                                newFragment.release(mFragmentParsingBufferPool);
                                throw e;
                            }
                        }
                    }

                    synchronized (mMutex) {
                        // A retry after a failed init fragment, a seek or a stop has replaced this
                        // task's future, so its wrapper would never be read: the media fragment's
                        // parse buffer goes back to the pool instead.
                        if (mCurrentFragmentFuture != mFuture) {
                            newFragment.release(mFragmentParsingBufferPool);
                            return null;
                        }
                    }

                    // Let the fps reporter inspect the fragment
                    mFpsReporter.processFragment(mContext, uri, newFragment);

                    // A repair ends when the chunk that triggered it parses. That lifts the
                    // downloader restriction and resets mCorruptFragmentChunkIndex.
                    if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX
                            && uri.getChunkIndex() == mCorruptFragmentChunkIndex) {
                        restrictDownloaderForCorruptFragment(true, INVALID_CHUNK_INDEX);
                    }
                    result = new FragmentWrapper(uri, newFragment, initUri, initFragment);
                }
            }
            return result;
        }

    }
}
