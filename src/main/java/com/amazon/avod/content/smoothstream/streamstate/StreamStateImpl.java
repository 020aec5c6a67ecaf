/*
 * Tracks which chunks and init fragments of one stream index are downloaded, decides with the
 * retention policy what to download or drop, and serves stored fragments back to callers.
 * Downloaded chunk indexes live in a CachedContentView and init fragments in a set, both rebuilt
 * from the checkpoint policy by initialize, which must run before any other method because it sets
 * the context, stream index, policies and chunk view. Changes to that state happen under mMutex,
 * and each change ends by recomputing the cached earliest and latest URIs around the playhead.
 * Observers are then notified after the mutex is released.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy.CheckpointPolicy;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.RetentionPolicy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Implementation of {@link StreamDownloaderState}.
 * <p>
 * Any interface with the objects from this class is internally synchronized.
 */
public class StreamStateImpl implements StreamDownloaderState {
    // Mutex for synchronizing on all methods observable by outside modules
    private final Object mMutex = new Object();

    /**
     * Downloaded media chunk indexes with their quality levels; replaced in initialize and
     * persisted through the checkpoint policy after each new chunk.
     */
    private CachedContentView mDownloadedChunks;
    /**
     * Init fragments already downloaded; kept apart from mDownloadedChunks because they are not
     * keyed by a playable chunk index.
     */
    private Set<SmoothStreamingURI> mInitFragments = Sets.newHashSet();
    /**
     * Backing store that loads, releases and deletes fragment data; this class only records which
     * chunk indexes it believes the store holds.
     */
    private final SmoothStreamingContentStore mFragmentStore;
    /**
     * Read for per-session flags in the constructor and for the audio flag in initialize.
     */
    private final SmoothStreamingPlaybackConfig mConfig;

    // Store the most recent earliest and latest URI references of the downloaded range around the playhead
    private volatile SmoothStreamingURI mCachedEarliestExistingUri = null;
    /**
     * Both cached URIs are set together by updatedUrisOnStateChanged, and are read without the
     * mutex by getEarliestExistingUri and getLatestExistingUri.
     */
    private volatile SmoothStreamingURI mCachedLatestExistingUri = null;

    // External policies for caching content.
    private CheckpointPolicy mCheckpointPolicy;
    /**
     * Its shouldRetain answer decides both whether a chunk is worth downloading and whether a
     * downloaded chunk is kept.
     */
    private RetentionPolicy mCachePolicy;
    /**
     * Set in initialize; every chunk URI this class builds is tied to this stream index.
     */
    private StreamIndex mStreamIndex;
    /**
     * Supplies the shared player state (play position, consumption heads), the stream
     * specification and the session type.
     */
    private ContentSessionContext mContext;

    /**
     * Last media chunk asked for by getFragment, or the chunk at the latest seek or live point;
     * getNextRequest returns it first while it is not yet downloaded.
     */
    private SmoothStreamingURI mRequestedUri;
    /**
     * Tolerance that lets a playhead just short of a chunk boundary count as being on the next
     * chunk, in both updatedUrisOnStateChanged and getDurationAfterPositionInNanos.
     */
    private final TimeSpan mPlayheadCorrectionThreshold;
    /**
     * Chosen in initialize from whether the stream is live; when true, audio requests are served
     * at their exact quality level rather than the best one stored.
     */
    private boolean mShouldConsumeExactAudioFragment;

    /**
     * Guarded by its own monitor rather than mMutex so callbacks can run without holding the state
     * lock.
     */
    private final Set<StreamStateObserver> mObservers = Sets.newHashSet();

    /**
     * Gates the verbose sliding-window and delete logs, which are printed only for live streams.
     */
    private final boolean mIsLiveRetentionPolicyDebugLogEnabled;
    /**
     * Selects the full scan in cleanOutOfWindowFragments instead of trimming from the two ends.
     */
    private final boolean mUseOptimizedCleaningOutOfWindowFragments;
    /**
     * Moves the cleanup in getFragment to before the fragment lookup instead of after it.
     */
    private final boolean mShouldCleanOutOfWindowFragmentsBeforeDownload;

    /**
     * Initialize an instance of this class.
     * @param fragmentStore is the backend for storing and managing downloaded content.
     * @param config contains configuration parameters related to playback.
     */
    public StreamStateImpl(@Nonnull final SmoothStreamingContentStore fragmentStore,
                           @Nonnull final SmoothStreamingPlaybackConfig config) {
        // Stored once here; unlike the fields set in initialize, the store and config never change
        // for the life of the object.
        mFragmentStore = checkNotNull(fragmentStore, "fragmentStore");
        mConfig = checkNotNull(config, "config");
        mPlayheadCorrectionThreshold = config.getPlayheadCorrectionThreshold();
        mIsLiveRetentionPolicyDebugLogEnabled = config.isLiveRetentionPolicyDebugLogEnabled();
        mUseOptimizedCleaningOutOfWindowFragments = config.useOptimizedCleaningOutOfWindowFragments();
        mShouldCleanOutOfWindowFragmentsBeforeDownload = config.shouldCleanOutOfWindowFragmentsBeforeDownload();
    }

    /**
     * Releases downloaded fragments that the retention policy no longer wants to keep.
     * Must be called while holding the mutex.
     */
    private void cleanOutOfWindowFragments() {
        // The optimized path tests every index of every downloaded range, so it also drops
        // unwanted chunks inside the window, not only at its edges.
        if (mUseOptimizedCleaningOutOfWindowFragments) {
            // Removes every downloaded fragment that should no longer be retained
            if (!mDownloadedChunks.isEmpty()) {
                // These bounds are only used in the debug log on this path.
                final int maxChunkIndex = mDownloadedChunks.getMax();
                int minChunkIndex = mDownloadedChunks.getMin();

                if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                    DLog.logf("StreamStateImpl %s SlidingWindow (%d - %d)", mStreamIndex.getType().name(), minChunkIndex, maxChunkIndex);
                }

                // Iterates over a copy of the ranges because each deletion removes an index from
                // mDownloadedChunks while the loop is running.
                for (final CachedContentView.EntryTuple contiguousRegion : new ArrayList<>(mDownloadedChunks.getRanges())) {
                    for (int i = contiguousRegion.getValue().lowerEndpoint(); i <= contiguousRegion.getValue().upperEndpoint(); i++) {
                        if (!shouldDownloadUri(createUriForChunk(i))) {
                            if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                                DLog.logf("StreamStateImpl %s deleting Index %s", mStreamIndex.getType().name(), i);
                            }
                            // The two-argument overload removes the index from the downloaded set
                            // and releases the fragment instead of deleting its file.
                            deleteFragmentByChunkIndex(i, false);
                        }
                    }
                }
            }
        } else {
            // Removes non-retained fragments starting from the lowest downloaded chunk
            if (!mDownloadedChunks.isEmpty()) {
                final int maxChunkIndex = mDownloadedChunks.getMax();
                int minChunkIndex = mDownloadedChunks.getMin();
                if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                    DLog.logf("StreamStateImpl %s SlidingWindow (%d - %d)", mStreamIndex.getType().name(), minChunkIndex, maxChunkIndex);
                }

                // Trims from the low end and stops at the first chunk the policy retains. For
                // example, with chunks 3 to 10 downloaded and the policy keeping 5 to 8, this loop
                // drops 3 and 4, and the next loop drops 10 and 9.
                while(minChunkIndex <= maxChunkIndex && !shouldDownloadUri(createUriForChunk(minChunkIndex))) {
                    if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                        DLog.logf("StreamStateImpl %s deleting Index %s", mStreamIndex.getType().name(), minChunkIndex);
                    }
                    deleteFragmentByChunkIndex(minChunkIndex, false);
                    minChunkIndex++;
                }
            }

            // Removes non-retained fragments starting from the highest downloaded chunk
            if (!mDownloadedChunks.isEmpty()) {
                // Bounds are read again because the low-end loop may have removed chunks, or
                // emptied the view, which the isEmpty check above guards.
                int minChunkIndex = mDownloadedChunks.getMin();
                int maxChunkIndex = mDownloadedChunks.getMax();
                if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                    DLog.logf("StreamStateImpl %s SlidingWindow (%d - %d)", mStreamIndex.getType().name(), minChunkIndex, maxChunkIndex);
                }

                // Mirrors the low-end loop from the top; a chunk that is not wanted but lies
                // between two retained ones is left in place on this path.
                while(maxChunkIndex >= minChunkIndex && !shouldDownloadUri(createUriForChunk(maxChunkIndex))) {
                    if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                        DLog.logf("StreamStateImpl %s deleting Index %s", mStreamIndex.getType().name(), maxChunkIndex);
                    }
                    deleteFragmentByChunkIndex(maxChunkIndex, false);
                    maxChunkIndex--;
                }
            }
        }
    }

    private SmoothStreamingURI createUriForChunk(final int chunk) {
        return new SmoothStreamingURI(mStreamIndex, chunk);
    }

    /**
     * The shorter overload always removes the index from mDownloadedChunks; shouldDeleteFile picks
     * deleting an errored file over releasing the fragment.
     */
    private void deleteFragmentByChunkIndex(final int chunkIndex, final boolean shouldDeleteFile) {
        deleteFragmentByChunkIndex(chunkIndex, true, shouldDeleteFile);
    }

    /**
     * Callers must hold mMutex when they ask for removal, since mDownloadedChunks is changed here.
     */
    private void deleteFragmentByChunkIndex(final int chunkIndex, final boolean shouldRemoveFromDownloadedChunks, final boolean shouldDeleteFile) {
        final SmoothStreamingURI uriForChunk = createUriForChunk(chunkIndex);

        DLog.devf("deleting %s", uriForChunk);

        if (shouldRemoveFromDownloadedChunks) {
            mDownloadedChunks.remove(chunkIndex);
        }

        if (shouldDeleteFile) {
            mFragmentStore.deleteErroredFragment(mContext, uriForChunk);
        } else {
            mFragmentStore.releaseFragment(mContext, uriForChunk);
        }
    }

    private FragmentStreamRequestResult loadFragment(final SmoothStreamingURI originalRequestForData) throws ContentException {

        // The state said the fragment was present, so a miss in the store is reported as
        // FILE_MISSING; getFragment logs this and rethrows it.
        if (!mFragmentStore.isAnyFragmentAvailable(mContext, originalRequestForData)) {
            throw new ContentException(ContentException.ContentError.FILE_MISSING,
                    String.format("Content store and memory streamstate out of sync for fragment %s", originalRequestForData));
        }

        // Get the fragment that we have on file that we think we should fetch
        final SmoothStreamingURI existingUriWeThinkWeShouldFetch = getExistingUri(originalRequestForData);

        // The result carries both the URI asked for and the URI actually loaded, which can differ
        // in quality level after getExistingUri.
        return new FragmentStreamRequestResult(
                originalRequestForData,
                existingUriWeThinkWeShouldFetch,
                mFragmentStore.loadFragment(mContext, existingUriWeThinkWeShouldFetch));
    }

    private void notifyObservers(final boolean wasSeekEvent) {
        // Observer callbacks may call back into this object, so firing them while holding mMutex
        // could deadlock; every caller releases the mutex first.
        checkState(!Thread.holdsLock(mMutex), "Do not invoke callbacks while under the mutex, as this will lead to deadlock!");
        synchronized (mObservers) {
            for (final StreamStateObserver observer : mObservers) {
                // Seek-like events (seek, error reset, quality restriction) go to
                // onStreamPositionChanged; all other changes go to onStreamStateChanged.
                if (wasSeekEvent) {
                    observer.onStreamPositionChanged();
                } else {
                    observer.onStreamStateChanged();
                }
            }
        }
    }

    private void resetErroredFragment(final SmoothStreamingURI uri) {
        synchronized (mMutex) {
            // An init fragment is dropped from the set and its file deleted, so shouldDownloadUri
            // will ask for it again.
            if (uri.isInitFragment()) {
                mInitFragments.remove(uri);
                mFragmentStore.deleteErroredFragment(mContext, uri);
            }
            if (mDownloadedChunks.contains(uri.getChunkIndex())) {
                // Removes the chunk from the downloaded set and deletes its file instead of
                // releasing it, then recomputes the cached range.
                deleteFragmentByChunkIndex(uri.getChunkIndex(), true);
                updatedUrisOnStateChanged();
            }
        }
    }

    /**
     * Updates the cached earliest and latest existing URIs to the downloaded range containing the playhead
     * (or, for live streams, the consumption head). Must be called while holding the mutex.
     */
    private void updatedUrisOnStateChanged() {
        // Both the chunk view and the cached URI pair must change together under the lock so
        // readers never see them out of step.
        checkState(Thread.holdsLock(mMutex), "Every call to this should already have the mStateMutex lock.");

        // just based on the time from the player state, fetch the ranges around this chunk.
        final long playHeadInNanos = mContext.getState().getPlayPositionInNanos();

        Range<Integer> adjacentRange = null;
        try {
            // Can throw IndexOutOfBoundsException when the playhead lies outside the manifest; the
            // catch below only logs, leaving adjacentRange null for the live fallback.
            final int chunkIndex = mStreamIndex.getChunkIndexFromNanos(playHeadInNanos);
            adjacentRange = mDownloadedChunks.getContainingRangeIgnoringQuality(chunkIndex);
            // If we are not on a chunk, but it is forward seek with in threshold, then downloaded
            // fragments could be null although we are close to next chunk boundary.
            // Use next chunk index containing range of downloaded chunks, if we are within threshold.
            if (adjacentRange == null && !mStreamIndex.isLastPlayableChunk(chunkIndex)) {
                // Example: playhead at 9.8s inside chunk 4, chunk 5 starting at 10.0s and a 0.5s
                // threshold gives a 0.2s gap, so the range holding chunk 5 is used.
                final long nextChunkTimeInNanos = mStreamIndex.getChunkTimeInNanos(chunkIndex + 1);
                final long chunkTimeDiffInNanos = Math.abs(playHeadInNanos - nextChunkTimeInNanos);
                if (chunkTimeDiffInNanos <= mPlayheadCorrectionThreshold.getTotalNanoSeconds()) {
                    adjacentRange = mDownloadedChunks.getContainingRangeIgnoringQuality(chunkIndex + 1);
                }
            }
        }
        catch (final IndexOutOfBoundsException e) {
            DLog.devf("PeriodView indexOutOfBounds, falling back to consumption head based chunk calculation, "
                            + "playhead in nanos: %d",
                    playHeadInNanos);
        }

        // For live streams, fall back to the range containing the consumption head when the playhead
        // does not map to a downloaded range.
        if (mContext.getSpecification().isLiveStream() && adjacentRange == null) {
            // For live, the consumption head stands in for the playhead when the playhead chunk
            // has no downloaded range.
            final int chunkIndex = mContext.getState().getConsumptionHead(mStreamIndex.getIndex());
            adjacentRange = mDownloadedChunks.getContainingRangeIgnoringQuality(chunkIndex);
        }

        // if we didn't find an adjacent range, we clear the cached values
        if (adjacentRange != null) {
            // The cached URIs carry only stream index and chunk index, not a quality level.
            mCachedEarliestExistingUri = createUriForChunk(adjacentRange.lowerEndpoint());
            mCachedLatestExistingUri = createUriForChunk(adjacentRange.upperEndpoint());
        } else {
            DLog.devf("Adjacent range is still null for %s stream", mStreamIndex.getType());
            // With no matching range, the downloaded ranges are logged and both cached URIs are
            // cleared, so duration and next-request logic see nothing buffered.
            for (final CachedContentView.EntryTuple entry : mDownloadedChunks.getRanges()) {
                DLog.devf("downloaded ranges: %s ", entry.getValue());
            }
            this.mCachedEarliestExistingUri = null;
            this.mCachedLatestExistingUri = null;
        }
    }

    @Override
    public int getConsumptionHead() {
        // Reads the shared per-stream consumption head from session state rather than any field
        // here.
        return mContext.getState().getConsumptionHead(mStreamIndex.getIndex());
    }

    @Override
    public long getDurationAfterPositionInNanos(final long positionInTitleInNanos) {
        final SmoothStreamingURI firstUri;
        final SmoothStreamingURI lastUri;
        // Both URIs are read under the mutex so they come from the same update of the cached
        // range.
        synchronized (mMutex) {
            firstUri = getEarliestExistingUri();
            lastUri = getLatestExistingUri();
        }

        // Both stay 0 if the manifest lookup below throws, which makes the range check fail unless
        // the position is 0 or less.
        long firstChunkStartNanos = 0;
        long lastChunkEndNanos = 0;

        if (firstUri != null && lastUri != null) {
            try {
                firstChunkStartNanos = firstUri.getPresentationTimeInNanos();
                lastChunkEndNanos = lastUri.getPresentationTimeInNanos()
                        + lastUri.getDurationInNanos();
            } catch (final IndexOutOfBoundsException e) {
                // The cached URIs may no longer match the manifest after a refresh; the end time stays 0.
                DLog.warnf("Cannot find chunk as the manifest refreshed. firstUri: %s " + "lastUri: %s ex:%s",
                        firstUri, lastUri, e.getLocalizedMessage());
            }

            /**
             * Because the value isn't taking the player state, but directly from the request itself, we need to
             * do our own comparison. So, if the position + correction threshold is greater than the first, but also
             * less than the last, then fetch this value.
             */
            if (positionInTitleInNanos <= lastChunkEndNanos && positionInTitleInNanos
                    + mPlayheadCorrectionThreshold.getTotalNanoSeconds()
                    >= firstChunkStartNanos) {
                // Example: range 10s to 20s, threshold 1s, position 9.5s passes since 10.5s is at
                // least 10s, giving 10.5s; position 8s fails and returns 0.
                return Math.abs(positionInTitleInNanos - lastChunkEndNanos);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public SmoothStreamingURI getEarliestExistingUri() {
        return mCachedEarliestExistingUri;
    }

    @VisibleForTesting
    SmoothStreamingURI getExistingUri(SmoothStreamingURI uri) throws ContentException {
        // Init fragments are returned unchanged; media chunks are either kept at the exact audio
        // quality or swapped for the best quality the store holds, which may throw
        // ContentException.
        if (!uri.isInitFragment()) {
            if (uri.isAudio() && mShouldConsumeExactAudioFragment) {
                checkNotNull(uri.getQualityLevel(), "quality level cannot be null for audio");
            } else {
                uri = mFragmentStore.getBestQualityAvailable(mContext, uri);
            }
        }
        return uri;
    }

    @Nullable
    @Override
    public FragmentStreamRequestResult getFragment(final SmoothStreamingURI originalRequestForData,
                                                   @Nullable final String previousFailure)
            throws ContentException {
        final FragmentStreamRequestResult loadFragmentInfo;

        synchronized (mMutex) {
            // Cleanup runs either before the lookup or after it, never both, depending on the
            // config flag.
            if (mShouldCleanOutOfWindowFragmentsBeforeDownload) {
                cleanOutOfWindowFragments();
            }

            // Init fragment requests never change mRequestedUri, so getNextRequest keeps tracking
            // media chunks.
            if (!originalRequestForData.isInitFragment()) {
                this.mRequestedUri = originalRequestForData;
            }

            /**
             * If internal state does indicate we should have this fragment, but the store tells us it is missing,
             * throw an exception.
             */
            if ((originalRequestForData.isInitFragment() && mInitFragments.contains(originalRequestForData))
                    || mDownloadedChunks.contains(originalRequestForData.getChunkIndex())) {

                try {
                    loadFragmentInfo = loadFragment(originalRequestForData);
                } catch (final ContentException ce) {
                    // callers are expected to treat this exception as recoverable and attempt
                    // remedial measures such as redownload
                    DLog.warnf("Couldn't read fragment %s from disk due to %s; throwing exception, callers should "
                            + "handle this exception and attempt redownload or seekover depending on connectivity",
                            originalRequestForData, ce);
                    throw ce;
                }
            } else {
                // Null means the fragment is not recorded as downloaded; callers must fetch it
                // first.
                loadFragmentInfo = null;
            }

            if (!mShouldCleanOutOfWindowFragmentsBeforeDownload) {
                cleanOutOfWindowFragments();
            }

            // The cached range is recomputed even when nothing was loaded, since cleanup may have
            // removed chunks.
            updatedUrisOnStateChanged();
        }
        // Runs after the synchronized block and only on success; a thrown ContentException skips
        // the notification.
        notifyObservers(false);
        return loadFragmentInfo;
    }

    @Override
    public int getHighestObtainedQualityBitrate(final SmoothStreamingURI originalRequestForData) {
        synchronized (mMutex) {
            // Only chunks recorded as downloaded are looked up; the bitrate comes from the best
            // quality the store holds for that chunk.
            if (mDownloadedChunks.contains(originalRequestForData.getChunkIndex())) {
                // Just get the quality index and then find the bitrate from it. This only works on the GOOD path, else
                // it will return the default value of 1.
                try {
                    return mFragmentStore.getBestQualityAvailable(mContext, originalRequestForData)
                            .getQualityLevel()
                            .getBitrate();
                } catch (final ContentException e) {
                    DLog.warnf("Content store and memory streamstate out of sync for fragment %s: %s",
                            originalRequestForData, e);
                }
            }

            return 1; // in case there is no data, return non-zero since this value is used to check is data is present at all
        }
    }

    @Override
    public SmoothStreamingURI getLatestExistingUri() {
        return mCachedLatestExistingUri;
    }

    @Override
    public SmoothStreamingURI getNextRequest() {
        synchronized (mMutex) {
            final SmoothStreamingURI nextUri;
            // Until the requested chunk is downloaded it is always the next request, which makes
            // seeks and live jumps take priority.
            if (!mDownloadedChunks.contains(mRequestedUri.getChunkIndex())) {
                nextUri = mRequestedUri;
            } else {
                final SmoothStreamingURI nextUriFromLatest;
                final SmoothStreamingURI latestUri = getLatestExistingUri();
                if (latestUri != null) {
                    // Otherwise the download continues just past the end of the buffered range
                    // around the playhead.
                    nextUriFromLatest = latestUri.getNextURI();
                } else {
                    nextUriFromLatest = null;
                }
                // Returns null when there is no buffered range, no following chunk, or the
                // retention policy would not keep it.
                if (nextUriFromLatest != null && shouldDownloadUri(nextUriFromLatest)) {
                    nextUri = nextUriFromLatest;
                } else {
                    nextUri = null;
                }
            }
            return nextUri;
        }
    }

    /**
     * Initializes the stream state from the checkpoint policy and sets the requested URI to the chunk
     * containing the current play position.
     */
    public void initialize(final ContentSessionContext context,
                           final StreamIndex streamIndex,
                           final RetentionPolicy cachePolicy,
                           final CheckpointPolicy cachingUtils) {
        // These fields are set outside the mutex, so initialize must finish before other threads
        // use this object.
        mContext = context;
        mStreamIndex = streamIndex;
        mCachePolicy = cachePolicy;
        mCheckpointPolicy = cachingUtils;
        mShouldConsumeExactAudioFragment = mConfig.shouldConsumeExactAudioFragment(mContext.getSpecification().isLiveStream());

        synchronized (mMutex) {
            // Downloaded state survives a restart through the checkpoint policy; the chunk view
            // and init set are both replaced, not merged.
            mDownloadedChunks = mCheckpointPolicy.rebuildFromCheckpoint(mStreamIndex.getType());
            mInitFragments = mCheckpointPolicy.rebuildInitFragmentsFromCheckpoint(mStreamIndex.getType());

            // Runs before mRequestedUri is set, since it depends only on the play position and
            // downloaded chunks.
            updatedUrisOnStateChanged();

            final long playHead = mContext.getState().getPlayPositionInNanos();

            // The first request targets the chunk at the current play position.
            mRequestedUri = createUriForChunk(mStreamIndex.getChunkIndexFromNanos(playHead));
        }
    }

    @Override
    public boolean isUriDownloaded(final SmoothStreamingURI uri) {
        synchronized (mMutex) {
            // Init fragments are checked against their own set; media chunks by chunk index only,
            // whatever their quality.
            if (uri.isInitFragment()) {
                return mInitFragments.contains(uri);
            }
            return mDownloadedChunks.contains(uri.getChunkIndex());
        }
    }

    @Override
    public void markAsErrored(final SmoothStreamingURI uri) {
        // Reset then notify with the seek flag, so observers react as to a position change and can
        // request the chunk again.
        resetErroredFragment(uri);
        notifyObservers(true);
    }

    @Override
    public void notifyLivePointUpdated(final long livePointInNanos) {
        // Only valid for LIVE_CACHE sessions; any other session type fails this check with an
        // IllegalStateException.
        checkState(mContext.getSessionType() == ContentSessionType.LIVE_CACHE);

        // Only the audio stream moves the shared play position, so one stream drives it for the
        // session.
        if (mStreamIndex.isAudio()) {
            // Update the shared play position from the audio stream's live point.
            mContext.getState().setPlayPositionInNanos(livePointInNanos);
        }

        final SmoothStreamingURI liveFragmentUri;
        try {
            liveFragmentUri = createUriForChunk(mStreamIndex.getChunkIndexFromNanos(livePointInNanos));
        } catch (final IndexOutOfBoundsException ioobe) {
            // If the live point has moved past the last known segment, the chunk index is out of range.
            // Log a warning and return.
            DLog.warnf("StreamStateImpl %s: failed to create the fragment uri at live point %s ns, %s", mStreamIndex, livePointInNanos, ioobe);
            return;
        }

        synchronized (mMutex) {
            // The live point chunk becomes the next request, then out-of-window chunks are dropped
            // against the moved play position.
            mRequestedUri = liveFragmentUri;
            cleanOutOfWindowFragments();
            updatedUrisOnStateChanged();
        }

        notifyObservers(false);
        // The consumption head is advanced only after observers have been told about the new
        // state.
        mContext.getState().updateConsumptionHead(mStreamIndex.getIndex(), liveFragmentUri.getChunkIndex());
    }

    @Override
    public void onSeek(final long position) {
        synchronized (mMutex) {
            // May throw IndexOutOfBoundsException for a position outside the manifest, before any
            // state has changed.
            final SmoothStreamingURI uriContainingNewPosition = createUriForChunk(mStreamIndex.getChunkIndexFromNanos(position));
            mRequestedUri = uriContainingNewPosition;
            cleanOutOfWindowFragments();
            updatedUrisOnStateChanged();
        }
        // Seek event
        notifyObservers(true);
    }

    @Override
    public void onSuccessfulDownload(final SmoothStreamingURI uri) {
        final int chunkIndex = uri.getChunkIndex();
        synchronized (mMutex) {
            // An init fragment is added to its set and the whole set checkpointed, even if it was
            // already present.
            if (uri.isInitFragment()) {
                mInitFragments.add(uri);
                mCheckpointPolicy.checkpointInitFragments(mStreamIndex.getType(), mInitFragments);
            } else if (!mDownloadedChunks.contains(chunkIndex)) {
                // The policy is checked again at completion because the playhead may have moved
                // during the download; an unwanted chunk is released rather than recorded.
                if (shouldDownloadUri(uri)) {
                    if (mContext.getSpecification().isLiveStream() && mIsLiveRetentionPolicyDebugLogEnabled) {
                        DLog.logf("StreamStateImpl %s downloading Index %s", mStreamIndex.getType().name(), uri.getChunkIndex());
                    }
                    mDownloadedChunks.add(chunkIndex, uri.getQualityLevel());
                    // The full chunk view is checkpointed after each new chunk so a rebuild in
                    // initialize sees it.
                    mCheckpointPolicy.checkpoint(mStreamIndex.getType(), mDownloadedChunks);
                    updatedUrisOnStateChanged();
                } else {
                    deleteFragmentByChunkIndex(uri.getChunkIndex(), false);
                }
            }
        }
        notifyObservers(false);
    }

    @Override
    public void registerObserver(final StreamStateObserver observer) {
        // Guarded by the observer set's monitor, the same one notifyObservers holds while
        // iterating.
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult streamRequestResult) {
        // Gives the fragment's byte buffer back to the store; the downloaded state is not changed.
        mFragmentStore.releaseBuffer(mContext.getSessionType(), streamRequestResult.getByteBuffer());
    }

    @VisibleForTesting
    void restrictToQuality(@Nonnull final QualityLevel level, final int maximumChunkId) {
        synchronized (mMutex) {
            // Each range handed back by the view is released chunk by chunk, which also removes
            // those indexes from the downloaded set.
            for (CachedContentView.EntryTuple entry : mDownloadedChunks.restrictToQuality(level, maximumChunkId)) {
                final int lowerId = entry.getValue().lowerEndpoint();
                final int upperId = entry.getValue().upperEndpoint();
                for (int i=lowerId; i<=upperId; i++) {
                    deleteFragmentByChunkIndex(i, false);
                }
            }
            updatedUrisOnStateChanged();
        }
        // Signalled as a seek-like event, so observers see a position change after chunks were
        // dropped.
        notifyObservers(true);
    }

    @Override
    public void restrictToQuality(@Nonnull final QualityLevel level, @Nonnegative final long maximumPresentationTimeInNanos) {
        checkNotNull(level);
        checkArgument(maximumPresentationTimeInNanos >= 0);
        // The time is mapped to a chunk index on this stream, then the package-level overload does
        // the work under the mutex.
        restrictToQuality(level, mStreamIndex.getChunkIndexFromNanos(maximumPresentationTimeInNanos));
    }

    @Override
    public boolean shouldDownloadUri(final SmoothStreamingURI uri) {
        // Init fragments are wanted only if not already downloaded; the mutex is reentrant, so
        // callers already holding it do not block here.
        if (uri.isInitFragment()) {
            synchronized (mMutex) {
                return !mInitFragments.contains(uri);
            }
        }

        // Media chunks ask the retention policy with the current play position, whether or not the
        // chunk is already downloaded.
        final long playHeadInNanos = mContext.getState().getPlayPositionInNanos();
        return mCachePolicy.shouldRetain(uri, playHeadInNanos, mContext);
    }
}
