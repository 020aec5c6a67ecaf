package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveDynamicFrontMargin;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All information pertaining to the state of a {@link ContentSession}.
 */
public class ContentSessionState {
    /**
     * Consumption head reported for any buffer type that updateConsumptionHead has never been
     * called for.
     */
    private static final int DEFAULT_CONSUMPTION_HEAD = 0;

    /**
     * Starts null so setProtectionHeaderIfUnset can use compareAndSet(null, ...) to set it and
     * initialize key rotation in one atomic step.
     */
    private final AtomicReference<ProtectionHeader> mProtectionHeader = new AtomicReference<>(null);
    private final KeyRotationState mKeyRotationState = new KeyRotationState();
    private MediaQuality mMediaQuality = MediaQuality.HIGHEST;
    private VideoResolution.ResolutionBand mMaxResolution = VideoResolution.ResolutionBand.UNKNOWN;
    private long mPlayPositionInNanoseconds = 0;
    private boolean mIsPlaybackRestrictedToBufferedContent = false;
    private boolean mIsWANStreamingEnabled = false;
    @Nullable
    private QualityLevel mSustainableQualityLevel = null;
    private final AtomicInteger mConcurrentFragmentRepairCount = new AtomicInteger();
    /**
     * Concurrent map because heads may be read and updated from different threads. Values are
     * boxed ints from updateConsumptionHead, so they are never null.
     */
    private final Map<Integer, Integer> mConsumptionHeads = Maps.newConcurrentMap();
    private final VideoSpecification mVideoSpecification;
    private final Manifest mManifest;
    /**
     * Elapsed time on this stopwatch is added to the manifest's times. Both live window bounds
     * move forward with it until the stopwatch is restarted.
     */
    private final Stopwatch mTimeWindowStopwatch;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final int mLiveStreamingFutureBufferSeconds;
    private final LiveWindowDuration mLiveWindowDuration;
    private final LiveDynamicFrontMargin mLiveDynamicFrontMargin;
    private final long mLiveFrontMarginForRefreshNanos;
    /**
     * Volatile so a bind state change from notifyPlayerBindStateChanged is visible to threads
     * calling isBoundToPlayer or shouldUseLiveCacheQualityCap.
     */
    private volatile PlayerBindState mPlayerBindState;
    private final boolean mIsUtcTranslationEnabled;

    /**
     * @param videoSpecification
     * @param manifest
     * @param timeStopwatch
     * @param liveStreamingPlaybackConfig
     * @param liveStreamingFutureBuffer
     * @param liveWindowDuration
     * @param playerBindState
     */
    public ContentSessionState(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Manifest manifest,
            @Nonnull final Stopwatch timeStopwatch,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            final int liveStreamingFutureBuffer,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final PlayerBindState playerBindState) {
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mManifest = Preconditions.checkNotNull(manifest, "manifest");
        mTimeWindowStopwatch = Preconditions.checkNotNull(timeStopwatch, "timeWindowStopWatch");
        mLiveStreamingPlaybackConfig =
                Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mLiveStreamingFutureBufferSeconds = liveStreamingFutureBuffer;
        mLiveWindowDuration = liveWindowDuration;
        mLiveDynamicFrontMargin = new LiveDynamicFrontMargin(
            mLiveStreamingPlaybackConfig.getMaxDynamicFrontMargin().getTotalNanoSeconds(),
            mLiveStreamingPlaybackConfig.getDynamicFrontMarginStep().getTotalNanoSeconds());
        // Converted to nanoseconds once so the window math is all in nanos; for example, 2000 ms
        // becomes 2,000,000,000 ns.
        mLiveFrontMarginForRefreshNanos = TimeUnit.MILLISECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveFrontMarginForRefreshDurationMillis());
        mPlayerBindState = Preconditions.checkNotNull(playerBindState, "playerBindState");
        mIsUtcTranslationEnabled = mLiveStreamingPlaybackConfig.isUtcTranslationEnabled();
    }

    /**
     * Get an AtomicInteger for tracking the concurrent fragment repair count.
     *
     * @return An AtomicInteger for tracking the concurrent fragment repair count.
     */
    public AtomicInteger getConcurrentFragmentRepairCount() {
        return mConcurrentFragmentRepairCount;
    }

    /**
     * Convenience method for retrieving the consumption head corresponding to a given buffer type.  MediaConstants that
     * have not yet been played through will have a 0 represented in the map.
     *
     * @param bufferType - MediaConstants for which to retrieve the consumption head.
     *
     * @return The buffer type specific consumption head.
     */
    public int getConsumptionHead(final int bufferType) {
        // Only updateConsumptionHead writes to the map, so a key that passes containsKey always
        // maps to a non-null value and unboxing cannot fail.
        return mConsumptionHeads.containsKey(bufferType) ?
                mConsumptionHeads.get(bufferType) :
                DEFAULT_CONSUMPTION_HEAD;
    }

    /**
     * Returns the end of the live stream's time window, in epoch UTC millis.
     * The returned value is relative to Jan 1, 1970 UTC, as opposed to the window
     * of a live stream, which starts at zero.
     * <br><br>
     * Call this method only when playing a live stream.
     *
     * @return the current live stream time windows's end value in epoch UTC millis
     */
    public long getEpochUTCTimeWindowEndMillis() throws ContentException {
        Preconditions.checkState(mVideoSpecification.isLiveStream(),
                "May not call getEpochUTCTimeWindowEndMillis on non-live stream");

        // Both values are needed, and the availability start lookup throws ContentException when
        // the manifest lacks that attribute. Example: availability start 1,000,000 ms plus a
        // window end of 30,000,000,000 ns (30,000 ms) gives 1,030,000 ms.
        final long timeWindowEndNanos = getMediaTimeWindowEndNanos();
        final long startOfLiveMillis = getManifestAvailabilityStartTimeMillis();

        // The nanosecond offset is truncated to whole milliseconds before it is added.
        return startOfLiveMillis + TimeUnit.NANOSECONDS.toMillis(timeWindowEndNanos);
    }

    /**
     * Returns the beginning of the live stream's time window, in epoch UTC millis.
     * The returned value is relative to Jan 1, 1970 UTC, as opposed to the window
     * of a live stream, which starts at zero.
     * <br><br>
     * Call this method only when playing a live stream.
     *
     * @return the current live stream time windows's begin value in epoch UTC millis
     */
    public long getEpochUTCTimeWindowStartMillis() throws ContentException {
        Preconditions.checkState(mVideoSpecification.isLiveStream(),
                "May not call getEpochUTCTimeWindowStartMillis on non-live stream");

        final long startOfLiveMillis = getManifestAvailabilityStartTimeMillis();
        final long timeWindowStartnanos = getMediaTimeWindowStartNanos();

        return startOfLiveMillis + TimeUnit.NANOSECONDS.toMillis(timeWindowStartnanos);
    }

    /**
     * Gets this session's key rotation state object
     * @return The session's key rotation state object
     */
    @Nonnull
    public KeyRotationState getKeyRotationState() {
        return mKeyRotationState;
    }

    public LiveDynamicFrontMargin getLiveDynamicFrontMargin() {
        return mLiveDynamicFrontMargin;
    }

    /**
     * Returns the duration of the future (i.e. after live) playback buffer, in seconds.
     *
     * @return The future buffer for live streaming playback, in seconds.
     */
    public long getLiveStreamingFutureBufferSeconds() {
        return mLiveStreamingFutureBufferSeconds;
    }

    /**
     * The {@link VideoResolution.ResolutionBand} for this session.
     *
     * @return the Resolution for this session
     */
    @Nonnull
    public VideoResolution.ResolutionBand getMaxResolution() {
        return mMaxResolution;
    }

    /**
     * Get the {@link MediaQuality}.
     *
     * @return The {@link MediaQuality}.
     */
    @Nonnull
    public MediaQuality getMediaQuality() {
        return mMediaQuality;
    }

    /**
     * Returns the media end time in nanos. For a live stream, this tells us the current live edge.
     */
    public long getMediaTimeWindowEndNanos() {
        if (mVideoSpecification.isLiveStream()) {
            // Example for a dynamic manifest: end 60 s, elapsed 5 s, front margin 10 s, future
            // buffer 3 s gives 60 + 5 - 10 - 3 = 52 s. A live manifest that is not dynamic uses an
            // offset of -1 ns. Either result is floored at 0.
            final long manifestEndNanos = mManifest.getManifestEndTime().getTotalNanoSeconds();
            /*
            The live edge is the elapsed time from the stopwatch, minus the front margin, minus a player configured amount of extra
            buffer, added to the absolute end-time in the manifest.
             */
            final long mediaEndTimeNanos = mManifest.isDynamic() ?
                    mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS) - mManifest.getSuggestedFrontMargin()
                            .getTotalNanoSeconds() - TimeUnit.SECONDS.toNanos(mLiveStreamingFutureBufferSeconds) : -1;
            // this number can be negative if the front margin is large and we've just fetched a new live manifest.
            return Math.max(0, manifestEndNanos + mediaEndTimeNanos);
        } else {
            // For non-live content the window end is the manifest end time, unchanged.
            return mManifest.getManifestEndTime().getTotalNanoSeconds();
        }
    }

    /**
     * Returns the start of the time window to use. For a dynamic live stream, this is the maximum of:
     * <li> The manifest based start time, adjusted by the time elapsed since the manifest was received
     * <li> The smaller of the live edge minus the restricted live window duration and the live edge minus the
     * minimum time window duration
     * Otherwise it is the manifest start time.
     */
    public long getMediaTimeWindowStartNanos() {
        final long mediaStartTimeNanos;
        // Only a dynamic live manifest gets a sliding start. Static live manifests and non-live
        // content use the manifest start time.
        if (mVideoSpecification.isLiveStream() && mManifest.isDynamic()) {
            // The constructor accepts a null live window duration, but this branch then throws
            // IllegalStateException.
            Preconditions.checkState(mLiveWindowDuration != null,
                    "Live streaming content session should have a live window controller");
            final long mediaTimeWindowStartNanosBasedOnManifest = getMediaTimeWindowStartNanosBasedOnManifest();

            // The end is floored at 0, but the two subtractions below can still produce negative
            // candidate starts.
            final long endNanos = getMediaTimeWindowEndNanos();
            final long maxRestrictedStartNanos = endNanos - TimeUnit.MILLISECONDS.toNanos(mLiveWindowDuration.getRestrictedDurationMillis());
            final long maxPlaylistWindowStartNanos = endNanos - TimeUnit.SECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingMinTimeWindowDurationSeconds());

            // The min keeps the larger of the restricted duration and the minimum window duration
            // behind the end. The max with the manifest-based start below can then shorten it.
            // Example: end 100 s, restricted 30 s, minimum 60 s gives 40 s; a manifest-based start
            // of 50 s makes the result 50 s.
            final long computedPlaybackWindowStart = Math.min(maxRestrictedStartNanos, maxPlaylistWindowStartNanos);

            // Playback will take the maximum between the computations above and the manifest based computations
            mediaStartTimeNanos = Math.max(mediaTimeWindowStartNanosBasedOnManifest, computedPlaybackWindowStart);
            DLog.devf("mediaTimeWindowStartNanosBasedOnManifest start: %d  end : %d  computedstart: %d", mediaTimeWindowStartNanosBasedOnManifest, endNanos, mediaStartTimeNanos);
        } else {
            mediaStartTimeNanos = mManifest.getManifestStartTime().getTotalNanoSeconds();
        }
        return mediaStartTimeNanos;
    }

    /**
     * Get the playback position
     *
     * @return The position where playback should start from.
     */
    @Nonnull
    public long getPlayPositionInNanos() {
        return mPlayPositionInNanoseconds;
    }

    /**
     * Sustainable quality level is defined as the highest quality that can be downloaded in a sustainable manner (i.e.
     * it doesn't block playback)
     *
     * @return - Sustainable QualityLevel
     */
    @Nullable
    public QualityLevel getSustainableQualityLevel() {
        return mSustainableQualityLevel;
    }

    /**
     * Retrieves the video protection header for this session
     *
     * @return The video protection header for this session.
     */
    @Nullable
    public ProtectionHeader getVideoProtectionHeader() {
        return mProtectionHeader.get();
    }

    /**
     * Returns VideoSpecification of the associated ContentSession.
     *
     * @return The {@link VideoSpecification}.
     */
    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }

    /**
     * Returns whether the ContentSession is currently bound to any player instances.
     *
     * @return Whether the ContentSession is currently bound to any player instances
     */
    public boolean isBoundToPlayer() {
        // Every state other than UNATTACHED counts as bound.
        return mPlayerBindState != PlayerBindState.UNATTACHED;
    }

    /**
     * Returns if Playback is Restricted to Buffered (Downloaded) Content. Default is set to false.
     *
     * @return A flag which allows for playback of only buffered content
     */
    public boolean isPlaybackRestrictedToBufferedContent() {
        return mIsPlaybackRestrictedToBufferedContent;
    }

    /**
     * Returns if streaming on WAN is enabled for this session
     * (caution: not defined for the audio stream set)
     *
     * @return true if WAN streaming is enabled for this session
     */
    public boolean isWANStreamingEnabled() {
        return mIsWANStreamingEnabled;
    }

    /**
     * Notifies the ContentSession that the player bind state has changed.
     *
     * @param bindState - new Player BindState
     */
    public void notifyPlayerBindStateChanged(@Nonnull final PlayerBindState bindState) {
        mPlayerBindState = Preconditions.checkNotNull(bindState, "playerBindState");
    }

    /**
     * Resolve given position to a valid media time window boundary. Positions before the
     * time window resolve to its start, positions after it resolve to its end (live).
     *
     * @param givenNanosUTC Given UTC position in nanoseconds. UTC can be either Epoch time or
     *            LiveStream time.
     * @param doUserTimeCorrectionForTimeWindow whether to subtract the manifest availability start time
     *            (applies only when UTC translation is enabled)
     * @return the given position if within the time window, otherwise the nearest boundary of the window.
     */
    public long resolveToMediaTimeWindowBoundary(final long givenNanosUTC, final boolean doUserTimeCorrectionForTimeWindow) throws ContentException {

        long utcTimeNanos = givenNanosUTC;

        // Epoch conversion happens only when the config enables UTC translation and the caller
        // asks for it. Otherwise the given value is compared as live stream time.
        if (mIsUtcTranslationEnabled && doUserTimeCorrectionForTimeWindow) {
            // Convert from epoch time to live stream time before comparing against the time window.
            final long availabilityStartInNanos = TimeUnit.MILLISECONDS.toNanos(getManifestAvailabilityStartTimeMillis());
            // Example: availability start 1,000 ms is 1,000,000,000 ns, so a given 1,005,000,000
            // ns becomes 5,000,000 ns (5 ms).
            utcTimeNanos = givenNanosUTC - availabilityStartInNanos;
        }

        // Start is checked before end, so if start ever exceeds end, the start wins. Each bound
        // reads the stopwatch separately.
        final long startNanos = getMediaTimeWindowStartNanos();

        // Comparisons are strict, so a position exactly on a boundary is returned unchanged.
        if (utcTimeNanos < startNanos) {
            DLog.logf("Resolving %d to beginning of time window: %d", utcTimeNanos, startNanos);
            return startNanos;
        }

        final long endNanos = getMediaTimeWindowEndNanos();

        if (utcTimeNanos > endNanos) {
            DLog.logf("Resolving %d to live: %d", utcTimeNanos, endNanos);
            return endNanos;
        }

        return utcTimeNanos;
    }

    /**
     * Set the max resolution for this session
     *
     * @param resolution Max resolution for this session
     */
    public void setMaxResolution(@Nonnull final VideoResolution.ResolutionBand resolution) {
        mMaxResolution = Preconditions.checkNotNull(resolution, "resolution");
    }

    /**
     * Set the {@link MediaQuality} for this {@link ContentSession}.
     *
     * @param mediaQuality The {@link MediaQuality} for this {@link ContentSession}.
     */
    public void setMediaQuality(@Nonnull final MediaQuality mediaQuality) {
        mMediaQuality = Preconditions.checkNotNull(mediaQuality, "mediaQuality");
    }

    /**
     * Sets the play position for a content session
     *
     * @param startTimePlayPositionInNanos Play position for this content session.
     */
    public void setPlayPositionInNanos(final long startTimePlayPositionInNanos) {
        mPlayPositionInNanoseconds = startTimePlayPositionInNanos;
    }

    /**
     * Set the protection header if it is not already set. If the value is set by this call,
     * also initialize the key rotation state with the video and audio protection headers.
     *
     * @param videoProtectionHeader The video protection header
     * @param audioProtectionHeader The audio protection header
     * @throws IOException If the audio or video protection header fails to parse
     */
    public void setProtectionHeaderIfUnset(@Nullable final ProtectionHeader videoProtectionHeader,
            @Nullable final ProtectionHeader audioProtectionHeader) throws IOException {
        // With a non-null video header, only the first caller gets past compareAndSet, because
        // KeyRotationState.initialize may run only once.
        if (mProtectionHeader.compareAndSet(null, videoProtectionHeader)) {
            // If parsing throws IOException here, the header stays stored and key rotation stays
            // uninitialized, so checkKeyRotated keeps returning false.
            mKeyRotationState.initialize(videoProtectionHeader, audioProtectionHeader);
        }
    }

    /**
     * Set if playback should only be restricted to buffered content. The default is set to false.
     *
     * @param isPlaybackRestrictedToBufferedContent Play only buffered content, false by default.
     */
    public void setRestrictPlaybackToBufferedContent(final boolean isPlaybackRestrictedToBufferedContent) {
        mIsPlaybackRestrictedToBufferedContent = isPlaybackRestrictedToBufferedContent;
    }

    /**
     * @param sustainableQualityLevel Quality level that can be fulfilled in a non-blocking manner by the Player.
     */
    public void setSustainableQualityLevel(@Nullable final QualityLevel sustainableQualityLevel) {
        mSustainableQualityLevel = sustainableQualityLevel;
    }

    /**
     * Set whether WAN streaming is enabled for this session.
     * (caution: only use for video streams; not defined for audio stream set)
     * @param wanStreamingStatus "true" for WAN streaming is enabled for this session
     */
    public void setWANStreamingStatus(final boolean wanStreamingStatus) {
        mIsWANStreamingEnabled = wanStreamingStatus;
    }

    /**
     * Returns if the live cache quality cap should be applied.
     *
     * A bind state of {@link PlayerBindState#ATTACHED_LOADED} corresponds to the non-cap use case, and hence returns false.
     * For all other {@link PlayerBindState}, the cap is applied.
     * @return True if capping should be enabled, false otherwise.
     */
    public boolean shouldUseLiveCacheQualityCap() {
        // The cap applies in every state except ATTACHED_LOADED, including UNATTACHED.
        return mPlayerBindState != PlayerBindState.ATTACHED_LOADED;
    }

    /**
     * Updates the mapping of buffer type to consumption head.
     *
     * @param bufferType - The MediaConstant corresponding to the consumption head update.
     * @param newConsumptionHead - The new consumption head value for the corresponding MediaConstant.
     */
    public void updateConsumptionHead(final int bufferType, final int newConsumptionHead) {
        mConsumptionHeads.put(bufferType, newConsumptionHead);
    }

    /**
     * Example for a dynamic manifest: start 0, end 120 s, timeshift 60 s, refresh margin 2 s,
     * elapsed 5 s. The candidate is max(60, 0) = 60 s; since 62 < 120, the result is 60 + 5 + 2 =
     * 67 s.
     */
    private long getMediaTimeWindowStartNanosBasedOnManifest() {
        final long manifestStartTimeNanos = mManifest.getManifestStartTime().getTotalNanoSeconds();
        long computedStartNanos = manifestStartTimeNanos;
        if (mManifest.isDynamic()) {
            final long manifestEndNanos = mManifest.getManifestEndTime().getTotalNanoSeconds();
            final long timeShiftBufferNanos =
                    mManifest.getTimeshiftBufferDuration().getTotalNanoSeconds();
            final long elapsedNanos = mTimeWindowStopwatch.elapsed(TimeUnit.NANOSECONDS);
            // Never earlier than the manifest start, even when the timeshift buffer is longer than
            // the manifest span.
            final long candidateStartNanos = Math.max(manifestEndNanos - timeShiftBufferNanos, manifestStartTimeNanos);
            // The refresh margin is added only while candidate plus margin stays before the
            // manifest end.
            if (candidateStartNanos + mLiveFrontMarginForRefreshNanos < manifestEndNanos) {
                computedStartNanos = candidateStartNanos + elapsedNanos + mLiveFrontMarginForRefreshNanos;
            } else {
                computedStartNanos = candidateStartNanos + elapsedNanos;
            }
            DLog.devf("manifestEndNanos: " + manifestEndNanos +
                    " timeShiftBufferNanos: " + timeShiftBufferNanos+
                    " elapsedNanos: "+ elapsedNanos +
                    " manifestStartTimeNanos: " + manifestStartTimeNanos +
                    " max(manifestend-timeShiftBuffer,manifeststart): " + candidateStartNanos+" "+
                    "computedStartNanos: " + computedStartNanos);
        }
        return computedStartNanos;
    }

    private long getManifestAvailabilityStartTimeMillis() throws ContentException {
        // the manifest must have the field availabilityStartTime for playback
        // to proceed.
        final long startOfLiveMillis = mManifest.getAvailabilityStartTimeMillis();
        // -1 is the value the manifest reports when the availability start time is absent.
        if (startOfLiveMillis == -1L) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                    "Manifest does not have an availability start time");
        }
        return startOfLiveMillis;
    }
}
