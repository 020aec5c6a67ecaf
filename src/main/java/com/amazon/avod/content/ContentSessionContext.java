/*
 * Bundles the inputs of one content session (content, video specification, manifest, URLs, stream
 * selections, configs, heuristics and reporters) and builds the mutable ContentSessionState that
 * goes with them. The constructor rejects null required arguments, creates the state seeded with
 * the specification's start time and media quality, and takes a one-time copy of the saved
 * heuristics buffer from the current network history. Most getters hand back stored references.
 * getDuration and getEffectiveSessionType derive their values from the spec, the session type, the
 * manifest and the bind state, and bind-state changes reach the state only through
 * notifyPlayerBindStateChanged.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import static com.amazon.avod.content.ContentSessionType.CONTENT_CACHE;
import static com.amazon.avod.content.ContentSessionType.LIVE_CACHE;
import static com.amazon.avod.content.ContentSessionType.STREAMING;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Encapsulates the context in which a ContentSession operates.
 */
@Immutable
public class ContentSessionContext {

    private final BandwidthStats mBandwidthStats;
    private final PlayableContent mContent;
    private final VideoSpecification mVideoSpec;
    private final ContentSessionType mSessionType;
    private final Manifest mManifest;
    private final AudioVideoUrls mAudioVideoUrls;
    private final StreamSelections mStreamSelections;
    /**
     * getMaxResolution returns the last element as the best resolution, so the order of this array
     * decides which resolution counts as maximum; the reference passed in is stored and returned
     * as is.
     */
    private final VideoResolution[] mResolutions;
    private final SmoothStreamingPlaybackConfig mConfig;
    /**
     * The only per-session state held here; it is created in the constructor, and the player bind
     * state that getEffectiveSessionType reads is kept inside it.
     */
    private final ContentSessionState mState;
    private final Heuristics mHeuristics;
    private final File mStoragePath;
    /**
     * Read once at construction and never refreshed; null when no NetworkHistoryManager was given
     * or it had no current history.
     */
    private final ByteBuffer mHeuristicsState;
    private final ContentUrlSelector mContentUrlSelector;
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final QualityLevelClamper mClamper;
    private final QoeEvaluator mQoeEvaluator;

    /**
     * Creates a ContentSessionContext out of all required information.
     */
    public ContentSessionContext(@Nonnull final PlayableContent content,
                                    @Nonnull final VideoSpecification spec,
                                    @Nonnull final ContentSessionType sessionType,
                                    @Nonnull final Manifest manifest,
                                    @Nonnull final AudioVideoUrls audioVideoUrls,
                                    @Nonnull final StreamSelections streamSelections,
                                    @Nonnull final VideoResolution[] videoResolutions,
                                    @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                    @Nullable final Heuristics heuristics,
                                    @Nonnull final Stopwatch manifestAcquisitionStopwatch,
                                    @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                                    @Nullable final File storagePath,
                                    @Nullable final NetworkHistoryManager networkHistoryManager,
                                    @Nullable final LiveWindowDuration liveWindowDuration,
                                    @Nonnull final BandwidthStats bandwidthStats,
                                    @Nullable final ContentUrlSelector contentUrlSelector,
                                    @Nonnull final PlaybackEventReporter playbackEventReporter,
                                    @Nonnull final QualityLevelClamper clamper,
                                    @Nonnull final PlayerBindState availabilityState,
                                    @Nonnull final QoeEvaluator qoeEvaluator) {
        // Each required argument is checked as it is stored, so a null makes construction throw
        // NullPointerException before any ContentSessionState exists.
        mBandwidthStats = checkNotNull(bandwidthStats, "bandwidthStats");
        mContent = checkNotNull(content, "content");
        mVideoSpec = checkNotNull(spec, "spec cannot be null.");
        mSessionType = checkNotNull(sessionType, "sessionType cannot be null.");
        mManifest = checkNotNull(manifest, "manifest cannot be null.");
        mAudioVideoUrls = checkNotNull(audioVideoUrls, "audioVideoUrls cannot be null.");
        mStreamSelections = checkNotNull(streamSelections, "streamSelections cannot be null.");
        mResolutions = checkNotNull(videoResolutions, "videoResolutions cannot be null.");
        mConfig = checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig cannot be null.");
        // The stopwatch and live config are not kept as fields; they are checked here only because
        // they are handed straight to the ContentSessionState below.
        checkNotNull(manifestAcquisitionStopwatch, "manifestAcquiryStopwatch cannot be null.");
        checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");

        // The live future buffer size is computed from the live config with the heuristics, which
        // may be null and are passed through unchecked.
        mState = new ContentSessionState(spec, manifest, manifestAcquisitionStopwatch, liveStreamingPlaybackConfig,
                liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics), liveWindowDuration, availabilityState);
        // The state starts at the requested start time converted to nanoseconds, e.g. a 90-second
        // start gives 90,000,000,000.
        mState.setPlayPositionInNanos(spec.getStartTime().getTotalNanoSeconds());
        mState.setMediaQuality(spec.getMediaQuality());
        // Heuristics, storage path and content URL selector are nullable and stored without
        // checks, so their getters may return null.
        mHeuristics = heuristics;
        mStoragePath = storagePath;
        // Two separate null cases both leave the buffer null: no manager at all, or a manager
        // whose current network history is null.
        if (networkHistoryManager != null) {
            final NetworkHistory networkHistory = networkHistoryManager.getCurrentNetworkHistory();
            mHeuristicsState = networkHistory != null ? networkHistory.getHeuristicsState() : null;
        } else {
            mHeuristicsState = null;
        }
        mContentUrlSelector = contentUrlSelector;
        // These three checks run after the state is created, so a null here throws only after that
        // state has been built and then discarded with the object.
        mPlaybackEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
        mClamper = checkNotNull(clamper, "clamper");
        mQoeEvaluator = checkNotNull(qoeEvaluator, "qoeEvaluator");
    }

    /**
     * Factory method equivalent to the constructor.
     */
    public static ContentSessionContext create(@Nonnull final PlayableContent content,
                                                  @Nonnull final VideoSpecification spec,
                                                  @Nonnull final ContentSessionType sessionType,
                                                  @Nonnull final Manifest manifest,
                                                  @Nonnull final AudioVideoUrls audioVideoUrls,
                                                  @Nonnull final StreamSelections streamSelections,
                                                  @Nonnull final VideoResolution[] videoResolutions,
                                                  @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                                  @Nullable final Heuristics heuristics,
                                                  @Nonnull final Stopwatch manifestAcquisitionStopwatch,
                                                  @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                                                  @Nullable final File storagePath,
                                                  @Nullable final NetworkHistoryManager networkHistoryManager,
                                                  @Nullable final LiveWindowDuration liveWindowDuration,
                                                  @Nonnull final BandwidthStats bandwidthStats,
                                                  @Nullable final ContentUrlSelector contentUrlSelector,
                                                  @Nonnull final PlaybackEventReporter playbackEventReporter,
                                                  @Nonnull final QualityLevelClamper clamper,
                                                  @Nonnull final PlayerBindState availabilityState,
                                                  @Nonnull final QoeEvaluator qoeEvaluator) {
        // Forwards every argument unchanged and in the same order, so the same null checks and
        // derived state apply as with the constructor.
        return new ContentSessionContext(content, spec, sessionType, manifest, audioVideoUrls, streamSelections,
                videoResolutions, smoothStreamingPlaybackConfig, heuristics, manifestAcquisitionStopwatch,
                liveStreamingPlaybackConfig, storagePath, networkHistoryManager, liveWindowDuration, bandwidthStats,
                contentUrlSelector, playbackEventReporter, clamper, availabilityState, qoeEvaluator);
    }

    /**
     * AudioFormat of the streams for this session
     */
    @Nonnull
    public AudioFormat getAudioFormat() {
        return mVideoSpec.getAudioFormat();
    }

    /**
     * AudioVideoUrls for this session
     */
    @Nonnull
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * Available video resolutions for this session
     */
    public VideoResolution[] getAvailableResolutions() {
        return mResolutions;
    }

    @Nonnull
    public BandwidthStats getBandwidthStats() {
        return mBandwidthStats;
    }

    @Nonnull
    public QualityLevelClamper getClamper() {
        return mClamper;
    }

    /**
     * Config settings for the current session.
     */
    @Nonnull
    public SmoothStreamingPlaybackConfig getConfig() {
        return mConfig;
    }

    /**
     * Title for this session
     */
    public PlayableContent getContent() {
        return mContent;
    }

    /**
     * Returns the first content url of this session.
     */
    @Deprecated
    public ContentUrl getContentUrl() {
        // Assumes the URL list holds at least one entry; toString reads the same first entry for
        // its session id.
        return mAudioVideoUrls.getContentUrls().get(0);
    }

    @Nullable
    public ContentUrlSelector getContentUrlSelector() {
        return mContentUrlSelector;
    }

    /**
     * Live streams are unbounded; content cache sessions use the requested duration, all others the manifest
     * duration.
     */
    public TimeSpan getDuration() {
        // Live is checked first, so a live stream gets MAX_VALUE whatever its session type.
        // Otherwise CONTENT_CACHE uses the spec's duration and every other type uses the
        // manifest's duration.
        return mVideoSpec.isLiveStream() ? TimeSpan.MAX_VALUE
                : mSessionType.equals(CONTENT_CACHE) ? mVideoSpec.getDuration() : mManifest.getDuration();
    }

    /**
     * Returns the effective session type given the current availability state
     */
    @Nonnull
    public ContentSessionType getEffectiveSessionType() {
        // A LIVE_CACHE session that is currently bound to a player is reported as STREAMING; an
        // unbound LIVE_CACHE session and every other type return the stored type. The bound flag
        // comes from mState, so the result changes after notifyPlayerBindStateChanged.
        boolean keepOnPlayback = mSessionType == LIVE_CACHE && mState.isBoundToPlayer();
        return keepOnPlayback ? STREAMING : mSessionType;
    }

    @Nullable
    public Heuristics getHeuristics() {
        return mHeuristics;
    }

    @Nullable
    public ByteBuffer getHeuristicsState() {
        return mHeuristicsState;
    }

    /**
     * Manifest for this session
     */
    @Nonnull
    public Manifest getManifest() {
        return mManifest;
    }

    /**
     * Best available quality level for this title
     */
    @Nonnull
    public VideoResolution getMaxResolution() {
        // Throws IllegalArgumentException on an empty array instead of an index error.
        checkArgument(mResolutions.length > 0, "No ABR streams in given video adaptation set");
        return mResolutions[mResolutions.length - 1];
    }

    @Nonnull
    public PlaybackEventReporter getPlaybackEventReporter() {
        return mPlaybackEventReporter;
    }

    @Nonnull
    public QoeEvaluator getQoeEvaluator() {
        return mQoeEvaluator;
    }

    @Nonnull
    public ContentSessionType getSessionType() {
        return mSessionType;
    }

    @Nonnull
    public VideoSpecification getSpecification() {
        return mVideoSpec;
    }

    @Nonnull
    public ContentSessionState getState() {
        return mState;
    }

    @Nullable
    public File getStoragePath() {
        return mStoragePath;
    }

    @Nonnull
    public StreamSelections getStreamSelections() {
        return mStreamSelections;
    }

    public boolean isDownload() {
        // Uses the stored session type, not the effective one, so a bound LIVE_CACHE session still
        // answers with LIVE_CACHE's download flag.
        return getSessionType().isDownload();
    }

    /**
     * Called when the bind state between the player and content session changes.
     */
    public void notifyPlayerBindStateChanged(@Nonnull final PlayerBindState availabilityState) {
        // Only updates the shared state; getEffectiveSessionType picks up the new bind state on
        // its next call.
        mState.notifyPlayerBindStateChanged(availabilityState);
    }

    @Override
    public String toString() {
        // Identifies the session by the content's unique id, the stored session type and the
        // session id of the first content URL.
        return String.format("title: %s, sessionType: %s, sessionId: %s",
                getContent().getUniqueIdentifier(), getSessionType(), getAudioVideoUrls().getContentUrls()
                        .get(0).getSessionId());
    }
}
