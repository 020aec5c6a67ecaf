/*
 * Drives one playback by turning player and controller calls into operations on a PlaybackSession,
 * its current ContentSession and its VideoPlaybackEngine. prepareAsync stores the
 * VideoSpecification that the UTC, audio-change and restart methods later require. Because the
 * content session and engine can be missing or rebuilt during a restart, most getters refresh a
 * cached field when the session answers and otherwise return the last cached value. Audio changes
 * and restart events copy the current specification, carry over the position and video region, and
 * pass it to PlaybackSession.restart, guarded by the restarting flag. Once terminatePlayback has
 * run, the lifecycle methods that check the terminate flag only log and do nothing.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.power.PowerManagementLock;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.OriginFailoverTestingManager;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.config.LiveKeyRotationConfig;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AmazonVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController {
    /**
     * Counter name used by reportRestartPMET only when the pivot-based restart reporting in
     * PlayerRestartConfig is disabled.
     */
    private static final String PLAYER_RESTART_COUNTER_NAME = "PlayerRestart";
    /**
     * Tag passed to the power lock factory when onPrepared creates the wifi lock.
     */
    private static final String WIFI_LOCK_NAME = "VideoPlayerWifiLock";

    /**
     * Holds the wifi lock that onPrepared creates. It stays null when the content is fully
     * downloaded from position zero, and then start, pause and terminatePlayback skip acquiring
     * and releasing it.
     */
    private final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<>(null);
    private final OriginFailoverTestingManager mOriginFailoverTestingManager;

    /**
     * Set by seekTo and cleared by onSeekEnd or onPrepared. While it is true, position reads
     * return the seek target stored in mCachedPosition instead of asking the engine.
     */
    private volatile boolean mIsSeeking = false;
    /**
     * Set once in terminatePlayback and never cleared. prepareAsync, start, pause, seekTo,
     * setRenderingSettings, notifyUserLaunchedPlayback and onPrepared test it and return early
     * after termination.
     */
    private volatile boolean mIsTerminated = false;
    /**
     * These millisecond caches start at 0. Until a session answers,
     * convertMediaTimeToUTCMillis(5000) therefore returns 5000, because the availability start is
     * still taken as zero.
     */
    private volatile long mCachedAvailabilityStartTimeMillis = 0;
    private volatile long mCachedLiveTimeWindowStartTimeMillis = 0;
    private volatile long mCachedLiveTimeWindowEndTimeMillis = 0;
    private volatile long mCachedEncodeTimeMillis = 0;
    /**
     * Region saved before a restart, or built by setVideoRegion, so that restarted playback is
     * placed the same way. setVideoRegion resets it to null when it fails.
     */
    @Nullable
    private VideoRegion mVideoRegion;

    /**
     * Holds the UUIDs of content sessions that have already started a restart. A restart event
     * that overrides one already in progress is skipped when its UUID is in this set. The set is
     * concurrent because restart can also run on a Timer thread.
     */
    private Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();

    private Optional<Boolean> mCachedIsStreamingSubtitlesSupported = Optional.absent();
    /**
     * True from the start of a restart until onRestartEnd(true). While it is set, the caching
     * getters leave the content session alone and return cached values, and the throwing getters
     * raise IllegalPlayerStateException.
     */
    private final AtomicBoolean mIsRestarting = new AtomicBoolean(false);
    /**
     * Last known playhead. prepareAsync seeds it with the spec's start time and seekTo sets it to
     * the clamped target. It is refreshed only while the engine is in the Playing state.
     */
    private final AtomicReference<TimeSpan> mCachedPosition = new AtomicReference<>(TimeSpan.ZERO);
    /**
     * Both default to MAX_VALUE, so before a session reports them the duration reads as unbounded
     * and getBufferPosition reports the MAX_VALUE time.
     */
    private final AtomicReference<TimeSpan> mCachedContentDuration = new AtomicReference<>(TimeSpan.MAX_VALUE);
    private final AtomicReference<TimeSpan> mCachedLastAvailableTime = new AtomicReference<>(TimeSpan.MAX_VALUE);
    /**
     * Starts at ZERO, so until an active session reports a value, seekTo clamps every target to 0.
     */
    private final AtomicReference<TimeSpan> mCachedLastSeekablePosition = new AtomicReference<>(TimeSpan.ZERO);
    private final AtomicReference<Optional<String>> mCachedLanguage = new AtomicReference<>(Optional.<String>absent());
    /**
     * These Optionals stay absent until their first successful read. Their getters throw
     * IllegalStateException while a value is still absent.
     */
    private Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes = Optional.absent();
    private Optional<Set<String>> mCachedAvailableAudioLanguages = Optional.absent();
    private Optional<String> mCachedCurrentAudioLanguage = Optional.absent();
    /**
     * Last ContentSessionContext read from the session. getLiveEventInfo, seekToUTC and
     * seekToUTCEncodeTime read from it, and the two seek methods also use it to check that the
     * player has become active.
     */
    private ContentSessionContext mCachedContentSessionContext = null;
    /**
     * Last computed live info. getLiveEventInfo returns it unchanged when no context has ever been
     * read.
     */
    private Optional<LiveEventInfo> mCachedLiveEventInfo = Optional.absent();

    /**
     * Null until prepareAsync, then replaced by each accepted restart. Methods that need it either
     * check for null or dereference it directly, so they must not run before prepareAsync.
     */
    private final AtomicReference<VideoSpecification> mVideoSpecification = new AtomicReference<>(null);
    /**
     * Initialized in prepareAsync with the session context and shared with the event adapter.
     */
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;

    @VisibleForTesting
    final EventAdapter mClientEventAdapter;
    private final AVODContentUrlPolicyManager mUrlPolicyManager;
    private final DiagnosticsController mDiagnosticController;
    private final PlaybackSession mPlaybackSession;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final PowerManagementLockFactory mPowerLockFactory;
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    private final TimelineUtils mTimelineUtils;
    private final LiveWindowDuration mLiveWindowDuration;
    /**
     * Starts from the zoom config and changes only when the engine accepts setZoomLevel.
     */
    private PlaybackZoomLevel mZoomLevel;
    private final PlayerRestartConfig mPlayerRestartConfig;
    private final DeviceConfiguration mDeviceConfiguration;
    private final PlaybackMediaEventReporters mMediaEventReporters;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * @param videoSpec The video specification, used to determine whether the content is live
     * @param urlPolicyManager The content URL policy manager
     * @param acapBaseDrmSystem drm system
     * @param liveRotationTransport The playback event transport
     * @param listenerProxy The proxy for the playback listener
     * @param diagController The controller for diagnostics
     * @param playbackSession The playback session for this player
     * @param powerLockFactory The factory class for creating a wifi lock
     * @param eventReporter The reporter for various events
     * @param timelineUtils The utility class for timeline
     * @param rebootConfig Config for device reboot errors
     * @param liveWindowDuration The live time window duration
     * @param zoomConfig {@link PlaybackZoomConfig} for video zoom
     * @param playerRestartConfig Config that can be used to control the player restart behavior
     * @param deviceConfiguration object that contains device config info like screen width etc.
     * @param playbackMediaEventReporters Aloysius reporters
     * @param highFrameRatePlayerPerformanceEvaluator responsible for evaluating high frame rate content performance
     * @param playbackPmetMetricReporter The PMET reporter for playback metrics
     */
    public AmazonVideoPlayer(@Nonnull final VideoSpecification videoSpec,
        @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
        @Nonnull final BaseDrmSystem acapBaseDrmSystem,
        @Nonnull final PlaybackEventTransport liveRotationTransport,
        @Nonnull final PlaybackListenerProxy listenerProxy,
        @Nonnull final DiagnosticsController diagController,
        @Nonnull final PlaybackSession playbackSession,
        @Nonnull final PowerManagementLockFactory powerLockFactory,
        @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
        @Nonnull final TimelineUtils timelineUtils,
        @Nonnull final DeviceRebootErrorConfig rebootConfig,
        @Nonnull final LiveWindowDuration liveWindowDuration,
        @Nonnull final PlaybackZoomConfig zoomConfig,
        @Nonnull final PlayerRestartConfig playerRestartConfig,
        @Nonnull final DeviceConfiguration deviceConfiguration,
        @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
        @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
        @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        super(listenerProxy);
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator,
                "highFrameRatePlayerPerformanceEvaluator");
        // The adapter receives this player while it is still being constructed, so the adapter
        // should not call back into player state from its own constructor.
        mClientEventAdapter =
            new EventAdapter(acapBaseDrmSystem, listenerProxy, liveRotationTransport, this, rebootConfig,
                    mHighFrameRatePlayerPerformanceEvaluator, EventAdapterConfig.getInstance());
        // The player owns this manager and shuts it down in terminatePlayback.
        mOriginFailoverTestingManager = new OriginFailoverTestingManager();
        mUrlPolicyManager = Preconditions.checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = Preconditions.checkNotNull(diagController, "diagController");
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = Preconditions.checkNotNull(liveRotationTransport, "playbackEventTransport");
        mPowerLockFactory = Preconditions.checkNotNull(powerLockFactory, "powerLockFactory");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mTimelineUtils = Preconditions.checkNotNull(timelineUtils, "timelineUtils");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        // Only the config's starting zoom level is kept, not the config itself.
        mZoomLevel = Preconditions.checkNotNull(zoomConfig, "playbackZoomConfig").getPlaybackZoomLevel();
        mPlayerRestartConfig = Preconditions.checkNotNull(playerRestartConfig, "playerRestartConfig");
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        mMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");

        // The reporters receive this object in both of its roles and are told whether the content
        // is live. The constructor's videoSpec is used only here; mVideoSpecification stays null
        // until prepareAsync.
        mMediaEventReporters.initialize(this, this, ContentType.isLive(videoSpec.getContentType()));
    }

    /**
     * Acquire the wifi lock if it is not null.
     */
    private void acquireWifiLockIfNecessary() {
        // The lock is read once into a local so that the null check and acquire() act on the same
        // lock object.
        final PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    /**
     * Throw an exception if UTC functions called on non-live stream.
     *
     * @throws IllegalStateException if called before prepareAsync or on a non-live stream
     */
    private void checkUTCSupport() {
        final VideoSpecification videoSpec = mVideoSpecification.get();
        // Before prepareAsync no specification exists, so the UTC methods fail fast with
        // IllegalStateException instead of converting with zero offsets.
        Preconditions.checkState(videoSpec != null, "UTC functions are not supported before prepareAsync");

        Preconditions.checkState(videoSpec.isLiveStream(), "UTC functions are supported for live only");
    }

    /**
     * Clamps a long value to be between a minimum value and maximum value (inclusive).
     *
     * @param value      The incoming value to be clamped.
     * @param minValue   The lower bound to clamp the incoming value (if less than).
     * @param maxValue   The upper bound to clamp the incoming value (if greater than).
     * @return           The clamped value [minValue, maxValue]
     */
    private long clampClosed(final long value, final long minValue, final long maxValue) {
        // Clamps the value: clampClosed(-5, 0, 9000) gives 0 and clampClosed(12000, 0, 9000) gives
        // 9000. If minValue is greater than maxValue, maxValue wins.
        final long lowerBound = (value >= minValue) ? value : minValue;
        return (lowerBound <= maxValue) ? lowerBound : maxValue;
    }

    // Hook into encode time mapping
    private long convertMediaTimeToEncodeTimeUTCMillis(final long currentMediaTimeMillis) {
        // The mapping comes from the currently selected video stream. If the session is missing or
        // throws, the method returns the last computed encode time whatever the argument, so two
        // calls with different inputs can return the same value.
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedEncodeTimeMillis = contentSession.getContext().getStreamSelections().getVideoStream()
                        .getEncodeTimeMillis(currentMediaTimeMillis);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached encodeTimeMillis.");
            }
        }

        return mCachedEncodeTimeMillis;
    }

    /**
     * Unlike its inverse, this method does not call checkUTCSupport itself. seekToUTC runs that
     * check before calling it.
     */
    private long convertUTCMillisToMediaTime(final long utcTimeMillis) {

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis =
                    contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // Subtracts the availability start and floors the result at zero. With a start of
        // 1,000,000 and a UTC time of 1,005,000 it returns 5,000; a time before the start returns
        // 0.
        return Math.max(utcTimeMillis - mCachedAvailabilityStartTimeMillis, 0);
    }

    /**
     * Get the current video region and store it in the class variable
     */
    private void getAndStashCurrentVideoRegion() {
        // With no engine, the previously saved region is left in place and carried into the
        // restart.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mVideoRegion = playbackEngine.getVideoRegion();
        }
    }

    /**
     * Get consumption id, which maybe used to pivot exceptions
     */
    @Nullable
    private String getConsumptionId() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        return contentSession == null ? null : contentSession.getConsumptionId();
    }

    @Nonnull
    private List<Buffer> getContentBufferStats(@Nonnull final Buffer.Position position) {
        // Assumes a non-null content session. getPlayerStatistics checks this, along with the
        // protocol, before calling.
        final PlaybackSessionProtocol ssProtocol = mPlaybackSession.getContentSession().getProtocol();
        final long playHead = getCurrentPositionAsTimeSpan().getTotalNanoSeconds();

        final ImmutableList.Builder<Buffer> result = new ImmutableList.Builder<Buffer>();
        try {
            // Only the VIDEO and AUDIO stream types produce entries, so the list has at most two.
            for (final StreamType type : StreamType.values()) {
                if (type == StreamType.VIDEO || type == StreamType.AUDIO) {
                    final Buffer.Builder bBuilder = new Buffer.Builder();
                    bBuilder.type((type == StreamType.VIDEO) ? Buffer.Type.Video : Buffer.Type.Audio);
                    if (position == Buffer.Position.Front) {
                        final long lastAvailable = ssProtocol.getLastAvailablePositionInNanos(type);
                        // The front buffer is the distance from the playhead to the last available
                        // position. With the playhead at 10 s and the last available position at
                        // 25 s, it records 15,000 ms against the protocol's maximum front buffer.
                        final long frontBuffer = Math.abs(lastAvailable - playHead);
                        bBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(frontBuffer));
                        bBuilder.timeCapacity(ssProtocol.getMaxFrontBufferSizeInMillis());
                    } else {
                        final long firstAvailable = ssProtocol.getFirstAvailablePositionInNanos(type);
                        // The back buffer is the distance from the first available position to the
                        // playhead, measured against the maximum back buffer.
                        final long backBuffer = Math.abs(playHead - firstAvailable);
                        bBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(backBuffer));
                        bBuilder.timeCapacity(ssProtocol.getMaxBackBufferSizeInMillis());
                    }
                    result.add(bBuilder.build());
                }
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException exp) {
            DLog.warnf("Could not read content buffer stats: %s", exp);
        }
        return result.build();
    }

    private TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Duration is read only from an active session outside a restart; otherwise the cached
        // value is returned.
        if (!isRestarting() && (contentSession != null) && contentSession.isActive()) {
            try {
                final TimeSpan contentDuration = contentSession.getContext().getDuration();
                mCachedContentDuration.set(contentDuration);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
            }
        }

        return mCachedContentDuration.get();
    }

    /**
     * Get the current position, falling back to the cached position while restarting, seeking
     * or not playing.
     * @return The current position as a timespan.
     */
    @Nonnull
    private TimeSpan getCurrentPositionAsTimeSpan() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        final TimeSpan position;
        // A seek, a restart, a missing engine or any state other than Playing returns the cached
        // position, so a paused player reports the last playing position or the last seek target.
        if (isRestarting() || mIsSeeking || (playbackEngine == null)
                || playbackEngine.getPlaybackState() != PlaybackState.Playing) {
            position = mCachedPosition.get();
        } else {
            // A negative engine position is clamped to zero before it is cached.
            position = new TimeSpan(Math.max(0, playbackEngine.getCurrentPositionInNanos()));
            mCachedPosition.set(position);
        }

        return position;
    }

    /**
     * @return the last available position in video content, falling back to the cached value while
     * the content session is unavailable.
     */
    private TimeSpan getLastAvailableTime() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Unlike the duration, the last available time is read even when the session is inactive,
        // as long as no restart is in progress.
        if (!isRestarting() && (contentSession != null)) {
            try {
                final TimeSpan lastAvailableTime = contentSession.getLastAvailableTime();
                mCachedLastAvailableTime.set(lastAvailableTime);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }

        return mCachedLastAvailableTime.get();
    }

    /**
     * Returns live-aware current position: the UTC position for live streams when UTC based restart
     * is enabled, otherwise the media time position.
     * @return live-aware current position.
     */
    @Nonnull
    private TimeSpan getLiveAwareCurrentPositionAsTimeSpan() {
        if (mPlayerRestartConfig.isUTCBasedRestartEnabled()) {
            final VideoSpecification videoSpec = mVideoSpecification.get();

            // UTC position is only used for live streams
            if (videoSpec != null && videoSpec.isLiveStream()) {

                // When UTC restarts apply, the returned TimeSpan holds epoch milliseconds rather
                // than media time. Anything that uses it as a start time must expect UTC.
                final long currentPositionUtcMillis = getCurrentPositionUTC();
                return TimeSpan.fromMilliseconds(currentPositionUtcMillis);
            }
        }

        // Covers VOD content, a missing specification, and UTC-based restarts being disabled.
        return getCurrentPositionAsTimeSpan();
    }

    /**
     * Executed after videoSpecification changed to allow performing some actions.
     */
    private void onVideoSpecificationChanged() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();

        if (videoSpecification != null) {
            // Lets BetaConfig update its beta status from the title being played. It runs after
            // prepareAsync and after each accepted restart.
            BetaConfig.getInstance().updateBetaStatusBasedOnCurrentlyPlayingVCID(videoSpecification.getTitleId());
        }
    }

    /**
     * Release the wifi lock if it is not null.
     */
    private void releaseWifiLockIfNecessary() {
        // Pause and terminate release the lock; start and setRenderingSettings acquire it again.
        final PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Reports Player Restart to PMET.
     */
    private void reportRestartPMET(@Nonnull final PlaybackRestartEvent playerEvent) {
        // With pivots enabled, the event goes to the PMET reporter tagged LIVE or VOD, with the
        // CDN, origin and title. Nothing is reported if no specification exists.
        if (mPlayerRestartConfig.isPlayerRestartPmetReportingPivotsEnabled()) {
            final VideoSpecification videoSpecification = mVideoSpecification.get();
            if (videoSpecification != null) {
                final ContentTypePivot contentTypePivot =
                        videoSpecification.isLiveStream() ? ContentTypePivot.LIVE : ContentTypePivot.VOD;
                // getCurrentCdn and getCurrentOrigin return null when there is no session or URL
                // selector, so the reporter can receive nulls.
                mPlaybackPmetMetricReporter.reportPlayerRestartEvent(playerEvent.toReportableString(), contentTypePivot,
                                                                     getCurrentCdn(), getCurrentOrigin(), videoSpecification.getTitleId());
            }
        } else {
            // Without pivots, the event becomes a counter metric whose dimensions are "Counter"
            // and the event's type string. Any exception is logged so that reporting cannot stop
            // the restart.
            try {
                DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]",
                        PLAYER_RESTART_COUNTER_NAME, "Counter", playerEvent.getTypeString());
                // Report to PMET as counter
                mEventReporter.getPMETEventReporter().reportCounterMetric(new SimpleCounterMetric(
                        PLAYER_RESTART_COUNTER_NAME,
                        ImmutableList.of("Counter", playerEvent.getTypeString())));
            } catch (final Exception e) {
                DLog.exceptionf(e, "failed to report restart to PMET");
            }
        }
    }

    /**
     * Reports Player Restart to QoS.
     */
    private void reportRestartQos(@Nonnull final PlaybackRestartEvent playerEvent) {
        try {
            final PlaybackEventReporter playbackEventReporter = mEventReporter.getPlaybackReporter();
            // Timing and message fields go into one formatted string and are reported under the
            // PlaybackSession QoS event name, using the event's type string and language code.
            final String methodParams = String.format("timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                                                      playerEvent.getTimeBeforeRestartMillis(),
                                                      playerEvent.getRestartTimeMillis(),
                                                      playerEvent.getMessage());
            playbackEventReporter.reportMetric(QOSEventName.PlaybackSession.toString(), playerEvent.getTypeString(),
                                               null, methodParams, playerEvent.getLanguageCode());
        } catch (final Exception e) {
            DLog.exceptionf(e, "failed to report restart to QoS");
        }
    }

    /**
     * Restart playing video with the specified {@link PlaybackRestartEvent}.
     *
     * @param restartVideoSpec A new spec to restart the player with.
     * @param event The {@link PlaybackRestartEvent} to restart video.
     */
    private void restart(@Nonnull final VideoSpecification restartVideoSpec, @Nonnull final PlaybackRestartEvent event) {
        final VideoSpecification videoSpec = mVideoSpecification.get();
        // Restart types 1 and 2 evict the cached content of the current specification
        if ((event.getType() == 1 || event.getType() == 2) && videoSpec != null) {
            // Eviction happens before the restarting check, so the cache is evicted even when this
            // restart is then skipped.
            mPlaybackSession.getCacheManager().evict(videoSpec, "CacheEvictionLiveOriginFailover", null);
        }
        // getAndSet marks a restart in progress and returns the previous state. If no restart was
        // running, this one proceeds. If one was running, this one proceeds only when it overrides
        // and its UUID is null or not yet recorded. A second overriding event from the same
        // session is therefore dropped.
        if (!mIsRestarting.getAndSet(true) ||
                (event.shouldOverridePreviousRestart() && (event.getContentSessionUUID() == null
                        || !mRestartingContentSessionUUIDs.contains(event.getContentSessionUUID())))) {
            // The session restarts before the specification is replaced, and reporting happens
            // last, so the reports use the new specification's title and live flag.
            mPlaybackSession.restart(restartVideoSpec, event);
            mVideoSpecification.set(restartVideoSpec);
            onVideoSpecificationChanged();
            if (event.getContentSessionUUID() != null) {
                mRestartingContentSessionUUIDs.add(event.getContentSessionUUID());
            }
            reportRestartPMET(event);
            reportRestartQos(event);
        }
    }

    @Override
    public void changeAudio(@Nullable final String audioTrackId, @Nullable final AudioFormat audioFormat,
                            @Nullable final String newLanguage, final boolean isAudioTrackMetadataAvailable) {
        // At least one of track or format is required; a missing language or metadata flag does
        // not matter.
        Preconditions.checkArgument(audioTrackId != null || audioFormat != null,
                "audioTrackId or audioFormat must be non-null.");
        final VideoSpecification originalVideoSpec = mVideoSpecification.get();
        Preconditions.checkState(originalVideoSpec != null, "Cannot call changeAudio before invoking prepareAsync");

        // Live playback resumes from the UTC position and VOD from media time, matching how the
        // public restart chooses positions.
        final TimeSpan currentTime = originalVideoSpec.isLiveStream()
                ? TimeSpan.fromMilliseconds(getCurrentPositionUTC()) : getCurrentPositionAsTimeSpan();
        // Keep the current video region for the restarted playback
        getAndStashCurrentVideoRegion();

        int restartCode = 0;
        final VideoSpecification.Builder restartSpecificationBuilder = VideoSpecification
                .newBuilder(originalVideoSpec).setStartTime(currentTime).setVideoRegion(mVideoRegion);
        boolean isAudioTrackSet = false;
        if (audioTrackId != null) {
            // When metadata is available, the id is stored as the audio language. Otherwise it
            // becomes the only track id and the primary track.
            if (isAudioTrackMetadataAvailable) {
                restartSpecificationBuilder.setAudioLanguage(audioTrackId);
            } else {
                restartSpecificationBuilder.setAudioTrackIds(ImmutableList.of(audioTrackId))
                        .setPrimaryAudioTrackId(audioTrackId);
            }
            isAudioTrackSet = true;
        }
        boolean isAudioFormatSet = false;
        // A format counts as changed only if it differs from the original specification's format,
        // so passing the current format alone leads to the no-change branch.
        if (audioFormat != null && !audioFormat.equals(originalVideoSpec.getAudioFormat())) {
            restartSpecificationBuilder.setAudioFormat(audioFormat);
            isAudioFormatSet = true;
        }

        AudioVideoUrls newAudioVideoUrls = null;
        // Chooses the restart code: a new track gives 0, or 11 if the format also changed; a
        // format change alone gives 8 and carries the current session's audio/video URLs. If
        // neither changed, it fails weakly and returns without restarting.
        if (isAudioTrackSet) {
            restartCode = 0;
            if (isAudioFormatSet) {
                // Audio track and audio format both changed
                restartCode = 11;
            }
        } else if (isAudioFormatSet) {
            // Only the audio format changed
            restartCode = 8;
            newAudioVideoUrls = mPlaybackSession.getContentSession() != null ?
                    mPlaybackSession.getContentSession().getAudioVideoUrls() : null;
        } else {
            Preconditions2.failWeakly("Audio restart event sent when neither audio track nor audio format changed.");
            return;
        }

        restart(restartSpecificationBuilder.build(), PlaybackRestartEvent.newAudioChangeEvent(restartCode, newLanguage,
                newAudioVideoUrls));
    }

    @Override
    public void changeAudioLanguage(@Nonnull final String audioLanguage) {
        // Unlike changeAudio, this path always restarts with an audio track change event for the
        // given language.
        Preconditions.checkNotNull(audioLanguage, "audioLanguage");

        final VideoSpecification videoSpec = mVideoSpecification.get();
        Preconditions.checkState(videoSpec != null, "Cannot call changeAudioLanguage before invoking prepareAsync");

        final TimeSpan currentTime = videoSpec.isLiveStream()
                ? TimeSpan.fromMilliseconds(getCurrentPositionUTC()) : getCurrentPositionAsTimeSpan();
        // Keep the current video region for the restarted playback
        getAndStashCurrentVideoRegion();

        final VideoSpecification newSpec = VideoSpecification.newBuilder(videoSpec)
                .setAudioLanguage(audioLanguage)
                .setStartTime(currentTime)
                .setVideoRegion(mVideoRegion)
                .build();
        restart(newSpec, PlaybackRestartEvent.newAudioTrackChangeEvent(audioLanguage));
    }

    @Override
    public void changeMaxResolution(final VideoResolution.ResolutionBand resolutionBand) {
        // If the session is missing or being rebuilt, the request is dropped rather than queued,
        // so callers must send it again after a restart.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setMaxResolution(resolutionBand);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip changeMaxResolution.");
            }
        }
    }

    @Override
    public void changeMediaQuality(final MediaQuality mediaQuality) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setMediaQuality(mediaQuality);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip changeMediaQuality.");
            }
        }
    }

    /** Convert relative playback position to absolute (Unix epoch time) */
    @Override
    public long convertMediaTimeToUTCMillis(final long currentMediaTimeMillis) {
        // Adds the availability start to the media time. With a start of 1,000,000 and a media
        // time of 5,000 it returns 1,005,000, or just 5,000 if no session has ever answered.
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest()
                        .getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        return mCachedAvailabilityStartTimeMillis + currentMediaTimeMillis;
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        // Without an engine nothing is deregistered; the same holds for registration.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().deregisterListener(subtitlesListener);
        }
    }

    /**
     * @return An Aloysius reporters.
     */
    @Override
    @Nonnull
    public PlaybackMediaEventReporters getAloysiusReporter() {
        return mMediaEventReporters;
    }

    @Override
    @Nonnull
    public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
        // Unlike the caching getters, this one has no fallback and throws whenever the session is
        // missing or restarting.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }

        return contentSession.getAudioFormatSet();
    }

    @Override
    @Nonnull
    public Optional<String> getAudioTrackId() {
        // Reads the stored specification, so it needs prepareAsync first. prepareAsync trims the
        // list to at most the first track.
        final List<String> audioTracks = mVideoSpecification.get().getAudioTrackIds();
        return audioTracks.size() == 0 ? Optional.<String>absent() : Optional.of(audioTracks.get(0));
    }

    @Override
    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // A NullPointerException from inside the session is rethrown as
        // IllegalPlayerStateException with the same message.
        try {
            if (contentSession == null || isRestarting()) {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }

            return contentSession.getAudioTrackMetadataList();
        } catch (final NullPointerException e) {
            throw new IllegalPlayerStateException(e.getMessage());
        }
    }

    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguages() {
        // The set is refreshed whenever a session exists, even during a restart.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached availableAudioLanguages.");
            }
        }
        Preconditions.checkState(mCachedAvailableAudioLanguages.isPresent(),
                                 "Cannot call getAvailableAudioLanguages before session is created");
        return mCachedAvailableAudioLanguages.get();
    }

    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        // The subtitle codes come from the engine's subtitles engine and are cached until the
        // engine next answers.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mCachedAvailableSubtitleLanguageCodes =
                    Optional.of(playbackEngine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes());
        }

        Preconditions.checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(), "must not call getAvailableSubtitleLanguageCodes before player is active");
        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    @Override
    @Deprecated
    public int getBufferPercentage() {
        // Gives the last available time as a percentage of the duration. With 30 s available of
        // 120 s: 100 × 30,000,000,000 / 120,000,000,000 = 25. The denominator is at least 1, which
        // avoids division by zero for a zero duration.
        final long maxPosition = getLastAvailableTime().getTotalNanoSeconds();
        final long numerator = 100L * maxPosition;
        final long denominator = Math.max(getContentDuration().getTotalNanoSeconds(), 1L);
        return (int)(numerator / denominator);
    }

    @Override
    public long getBufferPosition() {
        final VideoSpecification videoSpec = mVideoSpecification.get();
        Preconditions.checkState(videoSpec != null, "getBufferPosition is not supported before prepareAsync");

        // For live content the last available media time is converted to epoch milliseconds. For
        // VOD it is returned as media milliseconds.
        if (videoSpec.isLiveStream()) {
            final long lastAvailableTimeMediaTimeMillis = getLastAvailableTime().getTotalMilliseconds();
            return convertMediaTimeToUTCMillis(lastAvailableTimeMediaTimeMillis);
        } else {
            return getLastAvailableTime().getTotalMilliseconds();
        }
    }

    @Override
    @Nonnull
    public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        // No fallback: the call throws IllegalPlayerStateException when there is no session or a
        // restart is in progress.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getCurrentAudioFormat();
    }

    @Override
    @Nonnull
    public Optional<String> getCurrentAudioLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            // A null or empty language from the session is cached as absent rather than as an
            // empty string.
            try {
                final String currentAudioLanguage = contentSession.getCurrentAudioLanguage();
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(currentAudioLanguage)
                        ? Optional.<String>absent() : Optional.of(currentAudioLanguage);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }

        return mCachedCurrentAudioLanguage;
    }

    @Nullable
    public String getCurrentCdn() {
        // Null when the session or its URL selector is missing. The session is fetched again for
        // each step, and the restarting flag is not checked.
        return mPlaybackSession.getContentSession() != null
                && mPlaybackSession.getContentSession().getContentUrlSelector() != null
                ? mPlaybackSession.getContentSession().getContentUrlSelector()
                .getCurrentContentUrl().getCdnName()
                : null;

    }

    /** Get the current encode time (Unix epoch time) */
    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        // Uses the media-time position in milliseconds, mapped through the video stream's
        // encode-time mapping.
        return convertMediaTimeToEncodeTimeUTCMillis((getCurrentPosition()));
    }

    @Nullable
    public String getCurrentOrigin() {
        // Same lookup as getCurrentCdn, but it returns the origin of the current content URL.
        return mPlaybackSession.getContentSession() != null
                && mPlaybackSession.getContentSession().getContentUrlSelector() != null
                ? mPlaybackSession.getContentSession().getContentUrlSelector()
                .getCurrentContentUrl().getOrigin()
                : null;
    }

    @Override
    public long getCurrentPosition() {
        // The TimeSpan is already at least zero, and this floor applies the same rule to the
        // millisecond value.
        final long position = getCurrentPositionAsTimeSpan().getTotalMilliseconds();
        return (position >= 0) ? position : 0;
    }

    @Override
    public long getCurrentPositionUTC() {
        // checkUTCSupport in the conversion throws for VOD content or before prepareAsync.
        final long relativeMediaTimeMillis = getCurrentPosition();
        return convertMediaTimeToUTCMillis(relativeMediaTimeMillis);
    }

    @Nonnull
    public DiagnosticsController getDiagnosticController() {
        return mDiagnosticController;
    }

    @Override
    public long getDuration() {
        // A negative duration is reported as unbounded, using MAX_VALUE milliseconds.
        final long time = getContentDuration().getTotalMilliseconds();
        return (time >= 0) ? time : TimeSpan.MAX_VALUE.getTotalMilliseconds();
    }

    /**
     * @return Returns the quality-of-service event reporter attached to this playback session.
     */
    @Nonnull
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Override
    @Nonnull
    public Optional<String> getLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Reads the language of the selected audio stream. A null language is cached as absent.
        if (!isRestarting() && (contentSession != null)) {
            try {
                final String language = contentSession.getContext().getStreamSelections().getAudioStream().getLanguage();
                mCachedLanguage.set(Optional.fromNullable(language));
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached language.");
            }
        }

        return mCachedLanguage.get();
    }

    /**
     * Get last seekable position.  {@link TimelineUtils#getLastSeekablePosition(ContentSession)}
     */
    @VisibleForTesting
    TimeSpan getLastSeekablePosition() {
        // seekTo uses this value as its upper clamp. The value is read only from an active session
        // outside a restart.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (!isRestarting() && (contentSession != null) && contentSession.isActive()) {
            try {
                final TimeSpan lastSeekablePosition = mTimelineUtils.getLastSeekablePosition(contentSession);
                mCachedLastSeekablePosition.set(lastSeekablePosition);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
            }
        }

        return mCachedLastSeekablePosition.get();
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();

        // VOD content returns absent without touching the session. mVideoSpecification is
        // dereferenced directly, so prepareAsync must have run.
        if (!ContentType.isLive(videoSpecification.getContentType())) {
            return Optional.absent();
        }

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        // If no context has ever been read, the cached info is returned, and it is absent until
        // first computed.
        if (mCachedContentSessionContext == null) {
            return mCachedLiveEventInfo;
        }

        final ContentUrl contentUrl = mCachedContentSessionContext.getContentUrlSelector().getCurrentContentUrl();
        // A positive start time on the current content URL wins. Otherwise the manifest start time
        // is converted to UTC, which also refreshes the cached availability start.
        final long presentationStartTimeMillis = contentUrl.getStartUtcMillis() > 0 ? contentUrl.getStartUtcMillis() :
            convertMediaTimeToUTCMillis(mCachedContentSessionContext.getManifest().getManifestStartTime().getTotalMilliseconds());
        // The result is rebuilt on each call from the URL duration, the start time, the spec's
        // look-back, the debug override and whether the manifest is dynamic.
        mCachedLiveEventInfo = Optional.of(LiveEventInfo.newLiveEventInfo(contentUrl.getDurationMillis(),
                                                                    presentationStartTimeMillis,
                                                                    videoSpecification.getLiveLookBackMillis(),
                                                                    PlaybackDebugOverride.getInstance(),
                                                                    mCachedContentSessionContext.getManifest().isDynamic()));
        return mCachedLiveEventInfo;
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        final ContentSession contentSession =
            mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowEndTimeMillis =
                    contentSession.getTimeWindowEndMillis();
            } catch (final ContentException | IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }
        // The end is never reported before the start. With a start of 2,000 and a cached end of 0,
        // it returns 2,000. Each call also refreshes the start value.
        return Math.max(getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        final ContentSession contentSession =
            mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                // Besides ContentException and IllegalStateException, an IndexOutOfBoundsException
                // from the session also keeps the old cached start.
                mCachedLiveTimeWindowStartTimeMillis =
                    contentSession.getTimeWindowStartMillis();
            } catch (final ContentException | IllegalStateException | IndexOutOfBoundsException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowStartTimeMillis.");
            }
        }
        return mCachedLiveTimeWindowStartTimeMillis;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return this;
    }

    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        // Each missing piece, or a restart, returns EMPTY_PLAYER_STATS. This check guarantees the
        // non-null session and protocol that getContentBufferStats needs.
        if (isRestarting() || (playbackEngine == null)
                || (mPlaybackSession.getContentSession() == null)
                || !mPlaybackSession.getContentSession().isActive()
                || (mPlaybackSession.getContentSession().getProtocol() == null)) {
            return PlayerStatistics.EMPTY_PLAYER_STATS;
        } else {
            return new PlayerStatistics(
                    playbackEngine.getRendererPerformanceData(),
                    getContentBufferStats(Buffer.Position.Front),
                    getContentBufferStats(Buffer.Position.Back));
        }
    }
    
    @Override
    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        // Throws while restarting or with no session. Otherwise it returns whatever policy the
        // session holds, which may be null.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }

        return contentSession.getTimeShiftPolicy();
    }

    @Override
    @Nonnull
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        // Also requires an active session. setVideoRegion depends on this config for the aspect
        // ratio.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }

        return contentSession.getProtocol().getVideoConfig();
    }

    @Override
    @Nonnull
    public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        final VideoPlaybackEngine ret = mPlaybackSession.getPlaybackEngine();

        if (ret == null) {
            throw new IllegalPlayerStateException("Unable to get video playback engine.");
        } else {
            return ret;
        }
    }

    @Override
    @Nonnull
    /**
     * {@inheritDoc}
     */
    public VideoRegion getVideoRegion() throws IllegalPlayerStateException {
        // Reads the region from the engine, not the region saved in mVideoRegion.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video region, playback engine is not available");
        }
        return playbackEngine.getVideoRegion();
    }

    @Override
    @Nonnull
    public PlaybackZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    @VisibleForTesting
    boolean isRestarting() {
        return mIsRestarting.get();
    }


    @Override
    public boolean isStreamingSubtitlesSupported() {
        // The cached answer lets later calls still respond while the engine is absent during a
        // restart.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mCachedIsStreamingSubtitlesSupported = Optional.of(playbackEngine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }

        Preconditions.checkState(mCachedIsStreamingSubtitlesSupported.isPresent(), "must not call isStreamingSubtitlesSupported before player is active");
        return mCachedIsStreamingSubtitlesSupported.get();
    }

    /**
     * See {@link OriginFailoverTestingManager#manuallyTriggerFailover(FailoverType, PlaybackSession)}.
     */
    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType) {
        // Only forwards to the testing manager along with this player's session.
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, mPlaybackSession);
    }

    /**
     * Exposes notifyCompleted to this package.
     */
    void notifyCompletedHelper() {
        notifyCompleted();
    }

    /**
     * Exposes notifyError to this package.
     */
    void notifyErrorHelper(final MediaErrorCode errorCode) {
        notifyError(errorCode);
    }

    /**
     * Exposes notifyStarted to this package.
     */
    void notifyStartedHelper() {
        // Passes the session's data source to the start notification.
        notifyStarted(mPlaybackSession.getDataSource());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyUserLaunchedPlayback() {
        // Also called from setRenderingSettings, so a rendering setup after termination is ignored
        // here as well.
        if (mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
        } else {
            DLog.logf("NotifyUserLaunchedPlayback %s", this);
            mUrlPolicyManager.notifyPlaybackLaunched();
        }
    }

    void onContentBufferingError(@Nonnull final MediaException initialException, @Nonnull final MediaInternalErrorCode errorCode) {
        Preconditions.checkNotNull(initialException, "initialException");
        Preconditions.checkNotNull(errorCode, "errorCode");

        // A fully downloaded item that buffers means content is missing on disk. In that case a
        // fatal FILE_MISSING event is posted instead of a buffering error.
        final UserDownload download = mPlaybackSession.getDownload();
        if (download != null && download.getState() == UserDownloadState.DOWNLOADED) {
            // Fully downloaded content should never buffer, so part of it must be missing on disk
            final ContentException contentEx = new ContentException(ContentException.ContentError.FILE_MISSING,
                    "Download info indicated fully downloaded content, but not all content is present on disk (encountered buffering before end of content).");
            // The fatal event carries the current position, the original exception's message and
            // the session's consumption id, which may be null.
            mPlaybackEventTransport.postEvent(new FatalPlaybackErrorEvent(getCurrentPositionAsTimeSpan(),
                    contentEx, initialException.getMessage(), getConsumptionId()));
        } else if (errorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
            notifyErrorHelper(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
        } else {
            // Other buffering errors are reported as restricted-to-buffered-content: the download
            // variant when a download exists, and the streaming variant otherwise.
            if (download != null) {
                notifyErrorHelper(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            } else {
                notifyErrorHelper(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            }
        }
    }

    void onPrepared() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s", this);
        } else {
            mIsSeeking = false;
            // Assumes a content session exists when prepare completes. A wifi lock is created only
            // if some content from position zero onward still needs the network.
            if (!mPlaybackSession.getContentSession().isFullyDownloadedFromNanos(0)) {
                mWifiLock.set(mPowerLockFactory.newWifiLock(WIFI_LOCK_NAME));
            }
            // Get language after the session is constructed.
            getLanguage();
        }
    }

    void onRestartBegin() {
        // Lets the session mark a restart it started itself, so the getters switch to cached
        // values.
        mIsRestarting.set(true);
    }

    void onRestartEnd(final boolean alreadyForNewRequest) {
        // The flag is cleared only when the argument is true. Otherwise the player stays in the
        // restarting state and keeps serving cached values.
        if (alreadyForNewRequest) {
            mIsRestarting.set(false);
        }
    }

    void onSeekEnd() {
        // Ends the seek state, so position reads go back to the engine once it is Playing.
        mIsSeeking = false;
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        // Does nothing when there is no engine.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().onCallbackComplete();
        }
    }

    @Override
    public void pause() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
        } else {
            DLog.logf("Pause %s", this);
            // The lock is released before the engine pauses, and start acquires it again.
            releaseWifiLockIfNecessary();
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.pause();
            }
        }
    }

    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, final File dataSource) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        if (mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
        } else {
            DLog.logf("PrepareAsync %s", this);
            // The evaluator is initialized before the specification is stored or prepare starts.
            mHighFrameRatePlayerPerformanceEvaluator.initialize(mPlaybackSession.getContext());
            // Only the first audio track id is kept, or none if the list is empty.
            final ImmutableList<String> primaryAudioTrack = (videoSpecification
                                                                     .getAudioTrackIds().size() == 0) ? ImmutableList.<String>of() :
                    ImmutableList.of(videoSpecification.getAudioTrackIds().get(0));
            VideoSpecification playbackSpecification = VideoSpecification.newBuilder(videoSpecification).setAudioTrackIds(primaryAudioTrack).build();

            // The specification is stored before prepare, so the UTC and restart methods can use
            // it while preparation is still running.
            mVideoSpecification.set(playbackSpecification);
            onVideoSpecificationChanged();
            // Seeding the cache with the start time means position reads before Playing return the
            // requested start, not zero.
            mCachedPosition.set(playbackSpecification.getStartTime());
            // Prepares with only the trimmed specification and the data source; the two remaining
            // arguments are passed as null.
            mPlaybackSession.prepare(playbackSpecification, dataSource, null, null);
        }
    }

    @Override
    public void registerSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        // Without an engine the listener is not registered, and nothing retries later.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().registerListener(subtitlesListener);
        }
    }

    @Override
    public void restart(@Nonnull final PlaybackRestartEvent playerEvent) {
        Preconditions.checkNotNull(playerEvent, "playbackRestartEvent");

        TimeSpan livePosition;

        // Chooses the restart position from the event type. Type 1 with a positive restart time
        // uses the current UTC position when UTC restarts are enabled, and the event's time
        // otherwise. Type 1 without a positive time, and any type except 3, uses the live-aware
        // position. Type 3 always uses the event's time.
        switch(playerEvent.getType()) {
            case 1:
                if (playerEvent.getRestartTimeMillis() > 0) {

                    if (mPlayerRestartConfig.isUTCBasedRestartEnabled()) {

                        livePosition = TimeSpan.fromMilliseconds(getCurrentPositionUTC());
                    } else {

                        livePosition = TimeSpan.fromMilliseconds(playerEvent.getRestartTimeMillis());
                    }
                } else {
                    livePosition = getLiveAwareCurrentPositionAsTimeSpan();
                }
                break;
            case 3:
                livePosition = TimeSpan.fromMilliseconds(playerEvent.getRestartTimeMillis());
                break;
            default:
                livePosition = getLiveAwareCurrentPositionAsTimeSpan();
                break;
        }

        // Keep the current video region for the restarted playback
        getAndStashCurrentVideoRegion();
        // The specification is built now, so the position and region are taken when the event
        // arrives, even if the restart is delayed.
        final VideoSpecification restartVideoSpec = VideoSpecification.newBuilder(mVideoSpecification.get()).setStartTime(livePosition).setVideoRegion(mVideoRegion).build();

        // If live key rotation, then wait till specific time before initiating restart.
        if (playerEvent.getType() == 3) {

            final long currentMediaPositionMillis = getCurrentPosition();
            // Delays until the event's restart time, capped by the configured maximum. At 60,000
            // ms with a restart time of 65,000 ms and a cap of 10,000, the delay is 5,000. With a
            // cap of 3,000 it is 3,000, and a restart time already passed gives 0.
            final long delayMillis = Math.min(
                    Math.max(0, playerEvent.getRestartTimeMillis() - currentMediaPositionMillis),
                    LiveKeyRotationConfig.getInstance().getMaxLiveKeyRotationRestartDelayMillis());

            // Each delayed restart gets its own Timer thread. The task cancels that timer after
            // the restart, so the thread stops once the task has run.
            final Timer timer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    restart(restartVideoSpec, playerEvent);
                    timer.cancel();
                }
            };
            timer.schedule(task, delayMillis);
        } else {
            restart(restartVideoSpec, playerEvent);
        }
    }

    @Override
    public void restrictLiveWindowMillis(final long durationMillis) {
        // The window duration is restricted first, and then listeners are told through the event
        // transport.
        mLiveWindowDuration.restrictWindowDurationMillis(durationMillis);

        // Send the "window restricted" playback event
        mPlaybackEventTransport.postEvent(new LiveTimeWindowRestrictedEvent(durationMillis));
    }

    @Override
    public void scaleVolume(final float volume) {
        // Without an engine, the volume change is dropped.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setVolume(volume);
        }
    }

    @Override
    public void seekTo(final long msec) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
        } else {
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine == null) {
                DLog.warnf("Ignoring Seek call because video playback engine is null.");
            } else {
                // The target is clamped between 0 and the last seekable position. With a limit of
                // 90,000, a target of 120,000 becomes 90,000 and a target of -500 becomes 0.
                final TimeSpan position = TimeSpan.fromMilliseconds(clampClosed(msec,
                        0, getLastSeekablePosition().getTotalMilliseconds()));
                // The target is cached and the seek flag set before the engine starts seeking, so
                // position reads during the seek return the target.
                mCachedPosition.set(position);
                mIsSeeking = true;
                DLog.logf("Seek %s to position: %s millis, adjusted to %s millis", this, msec, position.getTotalMilliseconds());
                playbackEngine.seekTo(position);
            }
        }
    }

    @Override
    public void seekToUTC(final long timeUTCMillis) {
        // Checks that the content is live and that a specification exists.
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // The context is cached only to prove the player has been active; the conversion
                // itself uses the cached availability start.
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        Preconditions.checkState(mCachedContentSessionContext != null,
                                 "must not call seekToUTC before player is active");

        // With an availability start of 1,000,000, seekToUTC(1,030,000) seeks to media time
        // 30,000. The result is then clamped by seekTo.
        seekTo(convertUTCMillisToMediaTime(timeUTCMillis));
    }

    @Override
    public void seekToUTCEncodeTime(final long timeUTCMillis) {
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        Preconditions.checkState(mCachedContentSessionContext != null,
                                 "must not call seekToUTCEncodeTime before player is active");

        // Maps the encode time through the video stream of the cached context, which may come from
        // an earlier session during a restart.
        final long mediaTimeMillis = mCachedContentSessionContext.getStreamSelections().getVideoStream().getMediaTimeFromEncodeTimeMillis(timeUTCMillis);
        // -1 marks an unavailable position
        if (mediaTimeMillis == -1L) {
            DLog.warnf("Ignoring seekToUTCEncodeTime because an unavailable position was provided");
        } else {
            seekTo(mediaTimeMillis);
        }
    }

    /**
     * See {@link OriginFailoverTestingManager#setFailoverZigZagSpeed(int, PlaybackSession)}.
     */
    @Override
    public void setFailoverZigZagSpeed(final int duration) {
        // Only forwards the duration and this player's session to the testing manager.
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(duration, mPlaybackSession);
    }

    @Override
    public void setHdrStatus(final boolean hdrOutputMode) {
        // Without an engine, the HDR status is not applied.
        VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setHdrStatus(hdrOutputMode);
        }
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings renderingSettings) {
        Preconditions.checkNotNull(renderingSettings, "settings");
        if (mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
        } else {
            DLog.logf("SetRenderingSettings %s", this);
            // Marks the playback as launched with the URL policy manager before acquiring the wifi
            // lock. After termination, neither happens.
            notifyUserLaunchedPlayback();
            acquireWifiLockIfNecessary();
        }
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean doRestrict) {
        // If the session is missing or being rebuilt, the setting is dropped and must be applied
        // again after a restart.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setPlaybackRestrictedToBufferedContent(doRestrict);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    @Override
    public void setVideoPlayerInBackground(final boolean isBackground) {
        // Only pauses or resumes the reporters' cyclic reporting. The engine is left unchanged.
        mMediaEventReporters.setCyclicReportingPaused(isBackground);
    }

    /**
     * Sets the location and dimensions of a video to fit within a rectangular bounds according to
     * the specified rules.
     *
     * @param rules Rules on where to position the video within a bounding rectangle.
     * @throws com.amazon.avod.playback.IllegalPlayerStateException If the video config or the playback engine is unavailable
     */
    @Override
    public void setVideoRegion(@Nonnull final VideoRegionRules rules) throws IllegalPlayerStateException {
        Preconditions.checkNotNull(rules, "videoRegionRules");

        try {
            // getVideoConfig throws IllegalPlayerStateException directly when there is no active
            // session. That exception passes through, because the catch below handles only
            // IllegalStateException.
            final float currentAspectRatio = (float)getVideoConfig().getDisplayAspectRatio();
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

            // The region is built and stored before the engine check, so it is cleared again below
            // when there is no engine.
            mVideoRegion = VideoRegionBuilder.fromVideoRegionRules(rules)
                    .build(currentAspectRatio, screenWidth, screenHeight);

            if (playbackEngine == null) {
                mVideoRegion = null;
                DLog.errorf("Unable to retrieve video playback engine, cannot set video region.");
                throw new IllegalPlayerStateException("Unable to retrieve video playback engine, cannot set video region.");
            } else {
                DLog.warnf("Setting VideoRegion to %s", mVideoRegion);
                playbackEngine.setVideoRegion(mVideoRegion);
            }
        } catch (final IllegalStateException e) {
            // An IllegalStateException from building or applying the region clears the stored
            // region and is rethrown as IllegalPlayerStateException.
            mVideoRegion = null;
            DLog.exceptionf(e, "Error setting the video region");
            throw new IllegalPlayerStateException(e.getMessage());
        }
    }

    @Override
    public void setWANStreamingStatus(final boolean couldLeaveLAN) {
        // If the session is missing or being rebuilt, the status update is dropped.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setWANStreamingStatus(couldLeaveLAN);
            } catch (final IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip setWANStreamingStatus.");
            }
        }
    }

    @Override
    public void setZoomLevel(final PlaybackZoomLevel startZoomLevel) {
        DLog.logf("Set zoom level %s %s", startZoomLevel, this);

        try {
            // The video counts as already visible only when neither the new level nor the current
            // level is INVISIBLE.
            final boolean isAlreadyVisible =
                    startZoomLevel != PlaybackZoomLevel.INVISIBLE
                            && mZoomLevel != PlaybackZoomLevel.INVISIBLE;

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(startZoomLevel, isAlreadyVisible);
                // The level is stored only after the engine accepts it. Without an engine,
                // mZoomLevel keeps its old value.
                mZoomLevel = startZoomLevel;
            }
        } catch (final PlaybackException exception) {
            // A PlaybackException from the engine becomes a fatal error event, stamped with
            // TimeSpan.now() instead of the playback position.
            mClientEventAdapter.handleErrorEvent(
                    new FatalPlaybackErrorEvent(TimeSpan.now(), exception, getConsumptionId()));
        }
    }

    @Override
    public void start() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
        } else {
            DLog.logf("Start %s", this);
            // The lock is acquired before playback resumes. With no engine, only the lock is
            // taken.
            acquireWifiLockIfNecessary();
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.resume();
            }
        }
    }

    @Override
    public void startSubtitleDownload(final String languageCode) {
        // languageCode is currently unused
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Starts the subtitles engine's download; the language code is not passed along.
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().startDownload();
        }
    }

    @Override
    public void stopSubtitleDownload() {
        // Without an engine, nothing is stopped.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public void terminatePlayback(final boolean forImmediateTermination, @Nullable final MediaException representativeException) {
        // Runs once: later calls only log. The flag is set first, so calls that arrive during
        // teardown are ignored. Then the wifi lock is released, the session terminated and the
        // failover manager shut down.
        if (mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
        } else {
            DLog.logf("Terminate %s", this);
            mIsTerminated = true;
            releaseWifiLockIfNecessary();
            mPlaybackSession.terminate(forImmediateTermination, representativeException);
            mOriginFailoverTestingManager.terminate();
        }
    }

    @Override
    public String toString() {
        // Before prepareAsync, the placeholder text stands in for the specification.
        final VideoSpecification videoSpec = mVideoSpecification.get();
        return String.format("[SmoothStreamingVideoPlayer for %s]", videoSpec == null ? "(Unspecified content)" : videoSpec);
    }
}
