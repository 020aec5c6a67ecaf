/*
 * Drives one smooth-streaming playback by forwarding player calls to a PlaybackSession, which owns
 * the content session and the playback engine, and by answering queries from them. prepareAsync
 * stores the VideoSpecification that most later calls need. setRenderingSettings then starts the
 * session, and start, pause, seekTo and terminatePlayback act on the engine. The content session
 * and engine can be absent or rebuilt during a restart, so most getters refresh a cached field
 * when the source answers and otherwise return the last cached value. Audio changes and restart
 * events build a new specification and go through one private restart path that admits one restart
 * at a time.
 */
package com.amazon.avod.playback.smoothstream;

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
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.session.PlaybackSession;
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

/**
 * Player whose state lives in the fields below: the current VideoSpecification, the restart and
 * seek flags, an optional Wi-Fi lock, and caches that keep getters answering while the content
 * session is missing or being rebuilt. It also serves as its own PlaybackExperienceController.
 */
@Deprecated
public class SmoothStreamingVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController {
    /**
     * Counter name used when reportRestartPMET falls back to the simple counter metric instead of
     * the pivot reporter.
     */
    private static final String PLAYER_RESTART_COUNTER_NAME = "PlayerRestart";
    /**
     * Tag passed to the lock factory when onPrepared creates the Wi-Fi lock.
     */
    private static final String WIFI_LOCK_NAME = "VideoPlayerWifiLock";
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;

    /**
     * Built with this player as its callback target; setZoomLevel routes fatal errors straight to
     * it.
     */
    @VisibleForTesting
    final EventAdapter mClientEventAdapter;

    private final AVODContentUrlPolicyManager mUrlPolicyManager;
    private final DiagnosticsController mDiagnosticController;
    private final PlaybackSession mPlaybackSession;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final PowerManagementLockFactory mPowerLockFactory;
    /**
     * Stays null unless onPrepared finds content that is not fully downloaded from the start; the
     * acquire and release helpers skip it while it is null.
     */
    private final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<>(null);
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    private final TimelineUtils mTimelineUtils;
    private final LiveWindowDuration mLiveWindowDuration;
    /**
     * Manual failover and zig-zag speed requests are delegated here together with the playback
     * session; terminatePlayback shuts it down.
     */
    private final OriginFailoverTestingManager mOriginFailoverTestingManager = new OriginFailoverTestingManager();

    /**
     * True from seekTo until onSeekEnd or onPrepared clears it; meanwhile position reads return
     * the seek target instead of asking the engine.
     */
    private volatile boolean mIsSeeking = false;
    /**
     * Set by onPrepared and reported in the launch event that setRenderingSettings posts.
     */
    private volatile boolean mIsPrepared = false;
    /**
     * Once terminatePlayback sets this, pause, start, seekTo, prepareAsync, setRenderingSettings
     * and notifyUserLaunchedPlayback return early with a warning.
     */
    private volatile boolean mIsTerminated = false;
    /**
     * Offset added to media time to get UTC, refreshed from the manifest whenever the content
     * session answers. It is 0 before the first read, so conversions return media time unchanged
     * until then.
     */
    private volatile long mCachedAvailabilityStartTimeMillis = 0L;
    // Live Time Window start (UTC) and end (UTC)
    private volatile long mCachedLiveTimeWindowStartTimeMillis = 0L;
    private volatile long mCachedLiveTimeWindowEndTimeMillis = 0L;
    /**
     * Last encode time computed by convertMediaTimeToEncodeTimeUTCMillis, returned as is when the
     * session cannot be read.
     */
    private volatile long mCachedEncodeTimeMillis = 0L;
    /**
     * Region copied into every restart specification. It is filled from the engine before each
     * restart and by setVideoRegion, and reset to null when setVideoRegion fails.
     */
    private VideoRegion mVideoRegion;
    /**
     * Starts from the zoom config and changes only after the engine accepts a new level.
     */
    private PlaybackZoomLevel mZoomLevel;
    private final DeviceConfiguration mDeviceConfiguration;

    /**
     * UUIDs of content sessions whose restart has already been handed to the session. While
     * another restart is in progress, an overriding restart that names a listed UUID is dropped.
     */
    private Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();
    /**
     * Absent until some call sees a playback engine; isStreamingSubtitlesSupported throws while it
     * stays absent.
     */
    private Optional<Boolean> mCachedIsStreamingSubtitlesSupported = Optional.absent();

    private final PlaybackMediaEventReporters mMediaEventReporters;
    private final PlayerRestartConfig mPlayerRestartConfig;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    private final AtomicBoolean mIsRestarting = new AtomicBoolean(false);
    /**
     * Position returned whenever the engine is not read directly. prepareAsync seeds it with the
     * start time, seekTo sets it to the clamped target, and each read while playing updates it.
     */
    private final AtomicReference<TimeSpan> mCachedPosition = new AtomicReference<>(TimeSpan.ZERO);

    /**
     * Defaults to TimeSpan.MAX_VALUE until an active session reports a duration, so getDuration
     * returns MAX_VALUE milliseconds at first.
     */
    private final AtomicReference<TimeSpan> mCachedContentDuration = new AtomicReference<>(TimeSpan.MAX_VALUE);
    /**
     * Also MAX_VALUE until the session reports, which is the value getBufferPosition and
     * getBufferPercentage see before then.
     */
    private final AtomicReference<TimeSpan> mCachedLastAvailableTime = new AtomicReference<>(TimeSpan.MAX_VALUE);
    /**
     * Zero until an active session reports, so seekTo clamps every target to 0 before that.
     */
    private final AtomicReference<TimeSpan> mCachedLastSeekablePosition = new AtomicReference<>(TimeSpan.ZERO);
    private final AtomicReference<Optional<String>> mCachedLanguage = new AtomicReference<>(Optional.<String>absent());
    private Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes = Optional.absent();
    private Optional<Set<String>> mCachedAvailableAudioLanguages = Optional.absent();
    private Optional<String> mCachedCurrentAudioLanguage = Optional.absent();
    /**
     * Shared by getLiveEventInfo, seekToUTC and seekToUTCEncodeTime. It stays null until one of
     * them reads a context and keeps the last context read after that.
     */
    private ContentSessionContext mCachedContentSessionContext = null;
    private Optional<LiveEventInfo> mCachedLiveEventInfo = Optional.absent();
    /**
     * Null until prepareAsync. changeAudio, changeAudioLanguage, getBufferPosition and the UTC
     * functions check for it, and each accepted restart replaces it.
     */
    private final AtomicReference<VideoSpecification> mVideoSpecification = new AtomicReference<>(null);

    public SmoothStreamingVideoPlayer(@Nonnull final VideoSpecification videoSpecification,
                                      @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
                                      @Nonnull final BaseDrmSystem drmSystem,
                                      @Nonnull final PlaybackEventTransport playbackEventTransport,
                                      @Nonnull final PlaybackListenerProxy playbackListenerProxy,
                                      @Nonnull final DiagnosticsController diagnosticsController,
                                      @Nonnull final PlaybackSession playbackSession,
                                      @Nonnull final PowerManagementLockFactory powerLockFactory,
                                      @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                      @Nonnull final TimelineUtils timelineUtils,
                                      @Nonnull final DeviceRebootErrorConfig rebootErrorConfig,
                                      @Nonnull final LiveWindowDuration liveWindowDuration,
                                      @Nonnull final PlaybackZoomConfig playbackZoomConfig,
                                      @Nonnull final DeviceConfiguration deviceConfiguration,
                                      @Nonnull final PlayerRestartConfig playerRestartConfig,
                                      @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
                                      @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
                                      @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        // The specification argument is used only to tell the reporters whether content is live;
        // it is not stored, so mVideoSpecification stays null until prepareAsync.
        super(playbackListenerProxy);
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator,
                                                                              "highFrameRatePlayerPerformanceEvaluator");
        // The adapter is created before the null checks below and receives this player, the DRM
        // system, the listener proxy and the event transport.
        mClientEventAdapter = new EventAdapter(drmSystem, playbackListenerProxy, playbackEventTransport, this, rebootErrorConfig,
                mHighFrameRatePlayerPerformanceEvaluator, EventAdapterConfig.getInstance());
        mUrlPolicyManager = Preconditions.checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = Preconditions.checkNotNull(diagnosticsController, "diagController");
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPowerLockFactory = Preconditions.checkNotNull(powerLockFactory, "powerLockFactory");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mTimelineUtils = Preconditions.checkNotNull(timelineUtils, "timelineUtils");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        mZoomLevel = Preconditions.checkNotNull(playbackZoomConfig, "playbackZoomConfig").getPlaybackZoomLevel();
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        mMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPlayerRestartConfig = Preconditions.checkNotNull(playerRestartConfig, "playerRestartConfig");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        // Reporter initialization happens last, once every field it could reach through this
        // player is assigned.
        mMediaEventReporters.initialize(this, this, ContentType.isLive(videoSpecification.getContentType()));
    }

    // ------------------------ Public Methods ------------------------ //

    @Override
    public void changeAudio(@Nullable final String audioTrackId,
                            @Nullable final AudioFormat audioFormat,
                            @Nullable final String audioLanguage,
                            final boolean isTrackForLanguage) {
        // A null argument means that aspect stays as it is, so at least one of the two must be
        // given.
        Preconditions.checkArgument(audioTrackId != null || audioFormat != null,
                "audioTrackId or audioFormat must be non-null.");
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        Preconditions.checkState(oldVideoSpecification != null,
                "Cannot call changeAudio before invoking prepareAsync");
        // Live streams restart from the current UTC position and other content from the media
        // position, the same split getBufferPosition uses.
        final TimeSpan startTime =
                 (oldVideoSpecification.isLiveStream() ?
                TimeSpan.fromMilliseconds(this.getCurrentPositionUTC()) :
                    getCurrentPositionAsTimeSpan());
        // Refreshes mVideoRegion from the engine so the new specification keeps the current
        // picture region; with no engine the last stored region is used.
        getAndStashCurrentVideoRegion();
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder(oldVideoSpecification)
                .setStartTime(startTime)
                .setVideoRegion(mVideoRegion)
        ;
        final boolean isChangingAudioTrack = audioTrackId != null;
        // A format equal to the current one counts as no change. A format-only call that repeats
        // the current format therefore ends at failWeakly below without restarting.
        final boolean isChangingAudioFormat = audioFormat != null && !audioFormat.equals(oldVideoSpecification.getAudioFormat());

        int eventType = 0;

        if (isChangingAudioTrack) {
            // With isTrackForLanguage the id is stored as the audio language rather than as a
            // track id.
            if (isTrackForLanguage) {
                builder.setAudioLanguage(audioTrackId);
            } else {
                // The single id replaces the track list and becomes the primary track, matching
                // the one-element list prepareAsync keeps.
                builder.setAudioTrackIds(ImmutableList.of(audioTrackId))
                        .setPrimaryAudioTrackId(audioTrackId);
            }
        }
        if (isChangingAudioFormat) {
            builder.setAudioFormat(audioFormat);
        }

        // Restart event types: 11 = track and format, 0 = track only, 8 = format only
        if (isChangingAudioTrack && isChangingAudioFormat) {
            eventType = 11;
        } else if (isChangingAudioTrack) {
            eventType = 0;
        } else if (isChangingAudioFormat) {
            eventType = 8;
        } else {
            // Nothing would change, so the call is reported through failWeakly and the method
            // returns without restarting; the builder changes above are discarded.
            Preconditions2.failWeakly("Audio restart event sent when neither audio track nor audio format changed.");
            return;
        }

        // Stays null when the track changes or no content session exists, so in those cases the
        // restart event carries no URLs.
        AudioVideoUrls audioVideoUrls = null;
        if (!isChangingAudioTrack && mPlaybackSession.getContentSession() != null) {
            // When only the audio format changes, the current URLs are reused.
            audioVideoUrls = mPlaybackSession.getContentSession().getAudioVideoUrls();
        }

        final PlaybackRestartEvent playbackRestartEvent =
                PlaybackRestartEvent.newAudioChangeEvent(eventType,
                                                         audioLanguage,
                                                         audioVideoUrls);
        // Goes through the private restart, which drops the request if another restart is already
        // running and this event does not override it.
        restart(builder.build(), playbackRestartEvent);
    }

    @Override
    public void changeAudioLanguage(@Nonnull final String audioLanguage) {
        Preconditions.checkNotNull(audioLanguage, "audioLanguage");
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        Preconditions.checkState(oldVideoSpecification != null,
                "Cannot call changeAudioLanguage before invoking prepareAsync");

        getAndStashCurrentVideoRegion();
        // Same construction as changeAudio: the current position, UTC for live and media time
        // otherwise, and the stashed region carry over into the new specification.
        final VideoSpecification newVideoSpecification = VideoSpecification.newBuilder(oldVideoSpecification)
                .setAudioLanguage(audioLanguage)
                .setStartTime(oldVideoSpecification.isLiveStream() ? TimeSpan.fromMilliseconds(this.getCurrentPositionUTC()) :
                        this.getCurrentPositionAsTimeSpan())
                .setVideoRegion(mVideoRegion)
                .build();
        // The language code travels with the event and is sent by reportRestartQos.
        final PlaybackRestartEvent playbackRestartEvent = PlaybackRestartEvent.newAudioTrackChangeEvent(audioLanguage);
        restart(newVideoSpecification, playbackRestartEvent);
    }

    @Override
    public void changeMaxResolution(final VideoResolution.ResolutionBand maxResolutionBand) {
        // A missing session is ignored. An IllegalStateException from a session being rebuilt is
        // logged and the change is dropped, not queued.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setMaxResolution(maxResolutionBand);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip changeMaxResolution.");
            }
        }
    }

    @Override
    public void changeMediaQuality(final MediaQuality maxMediaQuality) {
        // Same skip-on-rebuild handling as changeMaxResolution.
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
         try {
            contentSession.setMediaQuality(maxMediaQuality);
         } catch (IllegalStateException e) {
            DLog.logf("The content session is under (re)construction. Skip changeMediaQuality.");
         }
        }
    }

    @Override
    public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
        // Throws IllegalStateException before prepareAsync or for content that is not a live
        // stream.
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // Example: an availability start of 1,000,000 and a media time of 5,000 give 1,005,000;
        // before any manifest read the offset is 0 and 5,000 comes back.
        return mediaTimeMillis + mCachedAvailabilityStartTimeMillis;
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull SubtitlesListener listener) {
        Preconditions.checkNotNull(listener, "subtitlesListener");

        // Without an engine the call does nothing.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().deregisterListener(listener);
        }
    }

    @Override
    public @Nonnull PlaybackMediaEventReporters getAloysiusReporter() {
        return mMediaEventReporters;
    }

    @Override
    public @Nonnull ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Unlike the cached getters, this query throws IllegalPlayerStateException while the
        // session is absent or a restart is in progress.
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getAudioFormatSet();
    }

    @Override
    public @Nonnull Optional<String> getAudioTrackId() {
        // Returns the first id, which after prepareAsync or changeAudio is the only one; an empty
        // list gives absent.
        final List<String> audioTrackIdList = mVideoSpecification.get().getAudioTrackIds();
        return audioTrackIdList.size() == 0 ? Optional.<String>absent() : Optional.of(audioTrackIdList.get(0));
    }

    @Override
    public @Nonnull ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // A NullPointerException from the content session is reported as an illegal player state.
        try {
            // This IllegalPlayerStateException is not a NullPointerException, so it passes through
            // the catch below unchanged.
            if (contentSession == null || isRestarting()) {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }
            return contentSession.getAudioTrackMetadataList();
        } catch (NullPointerException e) {
            throw new IllegalPlayerStateException(e.getMessage());
        }
    }

    @Override
    public @Nonnull Set<String> getAvailableAudioLanguages() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached availableAudioLanguages.");
            }
        }

        // Throws until some call has read the languages from a session; after that, a session
        // being rebuilt yields the last set read.
        Preconditions.checkState(mCachedAvailableAudioLanguages.isPresent(),
                 "Cannot call getAvailableAudioLanguages before session is created");
        return mCachedAvailableAudioLanguages.get();
    }

    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Any engine present refreshes the cache; with no engine, the set from the last engine
        // seen is returned.
        if (playbackEngine != null) {
            mCachedAvailableSubtitleLanguageCodes = Optional.of(playbackEngine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes());
        }

        Preconditions.checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(),
                "must not call getAvailableSubtitleLanguageCodes before player is active");
        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    @Override
    @Deprecated
    public int getBufferPercentage() {
        // Percentage of the last available time over the duration, computed in nanoseconds. The
        // divisor is at least 1, so a zero duration does not divide by zero. Example: 30 s
        // available out of 120 s gives 25.
        return (int) ((100 * getLastAvailableTime().getTotalNanoSeconds()) / Math.max(getContentDuration().getTotalNanoSeconds(), 1L));
    }

    @Override
    public long getBufferPosition() {
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        Preconditions.checkState(oldVideoSpecification != null, "getBufferPosition is not supported before prepareAsync");
        // Live streams report the buffered end as UTC through the availability offset; other
        // content reports it in media milliseconds.
        return oldVideoSpecification.isLiveStream() ?
                convertMediaTimeToUTCMillis(getLastAvailableTime().getTotalMilliseconds()) :
                getLastAvailableTime().getTotalMilliseconds();
    }

    @Nullable
    @Override
    public ContentSession getContentSession() {
        return mPlaybackSession.getContentSession();
    }

    @Override
    public @Nonnull AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getCurrentAudioFormat();
    }

    @Override
    public @Nonnull Optional<String> getCurrentAudioLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                String audioLanguage = contentSession.getCurrentAudioLanguage();
                // A null or empty language from the session sets the cache to absent instead of
                // keeping the old value.
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(audioLanguage) ? Optional.<String>absent() : Optional.of(audioLanguage);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }
        return mCachedCurrentAudioLanguage;
    }

    public @Nullable String getCurrentCdn() {
        // Null when the session or its URL selector is missing; otherwise the CDN name of the URL
        // in use. getCurrentOrigin follows the same pattern for the origin.
        return mPlaybackSession.getContentSession() != null && mPlaybackSession.getContentSession().getContentUrlSelector() != null ?
                mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getCdnName() :
                null;
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        // Converts the clamped media position, so the live-only check in the converter applies
        // here too.
        return this.convertMediaTimeToEncodeTimeUTCMillis(getCurrentPosition());
    }

    public @Nullable String getCurrentOrigin() {
        return mPlaybackSession.getContentSession() != null && mPlaybackSession.getContentSession().getContentUrlSelector() != null ?
                mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getOrigin() :
                null;
    }

    @Override
    public long getCurrentPosition() {
        final long currentTimeMillis = getCurrentPositionAsTimeSpan().getTotalMilliseconds();
        // A negative position is reported as 0.
        return currentTimeMillis >= 0 ? currentTimeMillis : 0;
    }

    @Override
    public long getCurrentPositionUTC() {
        return convertMediaTimeToUTCMillis(this.getCurrentPosition());
    }

    public DiagnosticsController getDiagnosticController() {
        return mDiagnosticController;
    }

    @Override
    public long getDuration() {
        final long contentDurationMillis = getContentDuration().getTotalMilliseconds();
        // A negative duration is mapped to TimeSpan.MAX_VALUE in milliseconds.
        return (contentDurationMillis < 0) ? TimeSpan.MAX_VALUE.getTotalMilliseconds() : contentDurationMillis;
    }

    public @Nonnull SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Override
    public @Nonnull Optional<String> getLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // During a restart the session is not read and the cached language is returned.
        if (!isRestarting() && contentSession != null) {
            try {
                final String language = contentSession.getContext().getStreamSelections().getAudioStream().getLanguage();
                mCachedLanguage.set(Optional.fromNullable(language));
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached language.");
            }
        }
        return mCachedLanguage.get();
    }

    @VisibleForTesting
    TimeSpan getLastSeekablePosition() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Only an active session outside a restart is read, and TimelineUtils derives the value
        // from it; otherwise the cached value, 0 at first, is returned.
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                final TimeSpan lastSeekablePosition = mTimelineUtils.getLastSeekablePosition(contentSession);
                mCachedLastSeekablePosition.set(lastSeekablePosition);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
            }
        }
        return mCachedLastSeekablePosition.get();
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        VideoSpecification oldVideoSpecification = mVideoSpecification.get();

        // Non-live content gets absent without the session being touched.
        if (!ContentType.isLive(oldVideoSpecification.getContentType())) {
            return Optional.absent();
        }

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        // Reached only while no context has ever been read, when the cached info is still absent.
        if (mCachedContentSessionContext == null) {
            return mCachedLiveEventInfo;
        }

        // Uses the cached context even when the read above failed, so the info can describe the
        // session being replaced.
        final ContentUrl currentUrl = mCachedContentSessionContext.getContentUrlSelector().getCurrentContentUrl();

        // Manifest start and end are media times, turned into UTC with the availability offset.
        long loadedContentStartTimeMillis = this.convertMediaTimeToUTCMillis(
                mCachedContentSessionContext.getManifest().getManifestStartTime().getTotalMilliseconds());
        long loadedContentEndTimeMillis = this.convertMediaTimeToUTCMillis(
                mCachedContentSessionContext.getManifest().getManifestEndTime().getTotalMilliseconds());
        long loadedContentDurationMillis = currentUrl.getDurationMillis();

        // A positive start time on the URL replaces the start time from the manifest.
        if (currentUrl.getStartUtcMillis() > 0) {
            loadedContentStartTimeMillis = currentUrl.getStartUtcMillis();
        }
        long loadedContentDurationFromStartEndTimeMillis = loadedContentEndTimeMillis - loadedContentStartTimeMillis;
        // The duration is the larger of the URL duration and end minus start. Example: a manifest
        // start of 1,000,000 and end of 1,060,000 give 60,000, which replaces a URL duration of
        // 30,000.
        if (loadedContentDurationMillis < loadedContentDurationFromStartEndTimeMillis) {
            loadedContentDurationMillis = loadedContentDurationFromStartEndTimeMillis;
        }

        // Rebuilt on every call that has a context, with the specification's look-back and the
        // manifest's dynamic flag.
        mCachedLiveEventInfo = Optional.of(LiveEventInfo.newLiveEventInfo(
                loadedContentDurationMillis,
                loadedContentStartTimeMillis,
                oldVideoSpecification.getLiveLookBackMillis(),
                PlaybackDebugOverride.getInstance(),
                mCachedContentSessionContext.getManifest().isDynamic()
        ));

        return mCachedLiveEventInfo;
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // ContentException is tolerated here as well as IllegalStateException, and the
                // cached end is used instead.
                mCachedLiveTimeWindowEndTimeMillis = contentSession.getTimeWindowEndMillis();
            } catch (ContentException | IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }

        // The window end time must not be before the start time, so the window stays valid.
        return Math.max(this.getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // ContentException and IndexOutOfBoundsException also fall back to the cached
                // start, which is 0 before any successful read.
                mCachedLiveTimeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            } catch (ContentException | IllegalStateException | IndexOutOfBoundsException e) {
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
    public @Nonnull PlayerStatistics getPlayerStatistics() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        // Check to see if engine is restarting, or if the ContentSession is null/inactive
        if (isRestarting() || playbackEngine == null || mPlaybackSession.getContentSession() == null
                || !mPlaybackSession.getContentSession().isActive()
                || mPlaybackSession.getContentSession().getProtocol() == null) {
            return PlayerStatistics.EMPTY_PLAYER_STATS;
        }

        // The checks above ensure an active session with a protocol, which getContentBufferStats
        // reads without its own null check.
        return new PlayerStatistics(playbackEngine.getRendererPerformanceData(),
                getContentBufferStats(Buffer.Position.Front),
                getContentBufferStats(Buffer.Position.Back));
    }

    @Override
    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        // Check to see if engine is restarting, or if the ContentSession is null
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        // The policy may be null even when the session is present, as the annotation allows.
        return contentSession.getTimeShiftPolicy();
    }

    @Override
    public @Nonnull VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Also throws when the session exists but is not active.
        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getProtocol().getVideoConfig();
    }

    @Override
    public @Nonnull VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video playback engine.");
        }
        return playbackEngine;
    }

    @Override
    public @Nonnull VideoRegion getVideoRegion() throws IllegalPlayerStateException {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video region, playback engine is not available");
        }
        return playbackEngine.getVideoRegion();
    }

    @Override
    public @Nonnull PlaybackZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Returns true if the player state is currently in the process of being restarted, false if not
     */
    @VisibleForTesting
    boolean isRestarting() {
        // Set by onRestartBegin or by the gate in restart, and cleared only by onRestartEnd(true);
        // after a failed restart it stays set.
        return mIsRestarting.get();
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            // Same caching as the subtitle language getter: any engine refreshes it, otherwise the
            // last answer is used, and before any engine has been seen it throws.
            mCachedIsStreamingSubtitlesSupported = Optional.of(playbackEngine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }

        Preconditions.checkState(mCachedIsStreamingSubtitlesSupported.isPresent(), "must not call " +
                "isStreamingSubtitlesSupported before player is active");

        return mCachedIsStreamingSubtitlesSupported.get();
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType) {
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, mPlaybackSession);
    }

    /**
     * Package-level bridges that let other classes in this package fire the base-class
     * notifications.
     */
    void notifyCompletedHelper() {
        notifyCompleted();
    }

    void notifyErrorHelper(final MediaErrorCode error) {
        notifyError(error);
    }

    /**
     * Prepared and started notifications carry the session's data source.
     */
    void notifyPreparedHelper() {
        notifyPrepared(mPlaybackSession.getDataSource());
    }

    void notifyStartedHelper() {
        notifyStarted(mPlaybackSession.getDataSource());
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        if (this.mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
            return;
        }

        DLog.logf("NotifyUserLaunchedPlayback %s", this);
        // setRenderingSettings also calls this, so the policy manager is told on each
        // rendering-settings call as well.
        mUrlPolicyManager.notifyPlaybackLaunched();
    }

    void onContentBufferingError(@Nonnull final MediaException initialException, @Nonnull final MediaInternalErrorCode errorCode) {
        Preconditions.checkNotNull(initialException, "initialException");
        Preconditions.checkNotNull(errorCode, "errorCode");

        final UserDownload userDownload = mPlaybackSession.getDownload();
        // A download marked complete that still buffers before the end means content is missing on
        // disk. A fatal FILE_MISSING event is posted instead of a plain error notification.
        if (userDownload != null && userDownload.getState() == UserDownloadState.DOWNLOADED) {
            final ContentException contentException = new ContentException(ContentException.ContentError.FILE_MISSING,
                    "Download info indicated fully downloaded content, but not all content is present on disk (encountered buffering before end of content).");
            mPlaybackEventTransport.postEvent(new FatalPlaybackErrorEvent(this.getCurrentPositionAsTimeSpan(), contentException, initialException.getMessage(), getConsumptionId()));
        } else {
            // Otherwise the error code is chosen in order: no data connection first, then download
            // versus streaming playback restricted to buffered content.
            if (errorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
                notifyErrorHelper(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
            } else if (userDownload != null) {
                notifyErrorHelper(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            } else {
                notifyErrorHelper(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            }
        }
    }

    void onPrepared() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s", this);
            return;
        }

        mIsPrepared = true;
        // Clears any seek flag so position reads go back to the engine.
        mIsSeeking = false;
        // A Wi-Fi lock is created only when content is not fully downloaded from position 0. start
        // or setRenderingSettings acquires it, and pause or terminatePlayback releases it.
        if (!mPlaybackSession.getContentSession().isFullyDownloadedFromNanos(0)) {
            mWifiLock.set(mPowerLockFactory.newWifiLock(WIFI_LOCK_NAME));
        }
        // Called for its side effect of filling the language cache while the new session is
        // readable.
        getLanguage();
    }

    void onRestartBegin() {
        // Called from elsewhere in the package when a restart begins; the private restart also
        // sets the flag through its gate.
        mIsRestarting.set(true);
    }

    void onRestartEnd(final boolean restartSucceeded) {
        // A failed restart leaves the flag set. Getters keep serving cached values, and a new
        // restart passes the gate only if it overrides the previous one.
        if (restartSucceeded) {
            mIsRestarting.set(false);
        }
    }

    void onSeekEnd() {
        mIsSeeking = false;
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().onCallbackComplete();
        }
    }

    @Override
    public void pause() {
        if (this.mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
            return;
        }

        DLog.logf("Pause %s", this);
        // The Wi-Fi lock is released before the engine pauses, and start acquires it again.
        releaseWifiLockIfNecessary();
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.pause();
        }
    }

    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, File offlineManifestFile) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        if (this.mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
            return;
        }

        DLog.logf("PrepareAsync %s", this);
        mHighFrameRatePlayerPerformanceEvaluator.initialize(mPlaybackSession.getContext());
        // Only the first audio track id is kept, so the stored specification holds at most one
        // track.
        final ImmutableList<String> clampedAudioTrackIdList = videoSpecification.getAudioTrackIds().size() == 0 ? ImmutableList.<String>of() :
                ImmutableList.of(videoSpecification.getAudioTrackIds().get(0));
        final VideoSpecification updatedVideoSpecification = VideoSpecification.newBuilder(videoSpecification)
                .setAudioTrackIds(clampedAudioTrackIdList)
                .build();
        // Stored before onVideoSpecificationChanged, which reads the field back.
        mVideoSpecification.set(updatedVideoSpecification);
        onVideoSpecificationChanged();
        // Seeds the cached position so reads before playback starts report the requested start
        // time.
        mCachedPosition.set(updatedVideoSpecification.getStartTime());
        mPlaybackSession.prepare(updatedVideoSpecification, offlineManifestFile, null, null);
    }

    @Override
    public void registerSubtitleListener(@Nonnull SubtitlesListener listener) {
        Preconditions.checkNotNull(listener, "subtitlesListener");

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().registerListener(listener);
        }
    }

    @Override
    public void restart(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");
        final TimeSpan startTime;

        // The start time depends on the event type. Type 3 uses the event's time. Type 1 with a
        // positive time uses the current UTC position or the event time, depending on config.
        // Every other case uses getLiveAwareCurrentPositionAsTimeSpan.
        switch (playbackRestartEvent.getType()) {
            case 3:
                // Restart at the time carried by the event
                startTime = TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                break;
            case 1:
                if (playbackRestartEvent.getRestartTimeMillis() > 0) {
                    startTime = mPlayerRestartConfig.isUTCBasedRestartEnabled() ?
                            TimeSpan.fromMilliseconds(this.getCurrentPositionUTC()) :
                            TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                    break;
                }
                // Without a restart time, fall through to the current position
            default:
                startTime = getLiveAwareCurrentPositionAsTimeSpan();
        }
        // Region and start time are fixed into the specification now, even when type 3 applies it
        // later.
        getAndStashCurrentVideoRegion();
        final VideoSpecification video = VideoSpecification.newBuilder(
                mVideoSpecification.get())
                .setStartTime(startTime)
                .setVideoRegion(mVideoRegion)
                .build();

        // Type 3 waits until playback nears the event time, capped by the configured maximum.
        // Example: an event time of 10,000, a position of 7,500 and a cap of 5,000 give a 2,500 ms
        // delay; a position past the event time gives 0.
        if (playbackRestartEvent.getType() == 3) {
            final long currentPositionMillis = getCurrentPosition();
            final long delayMillis = Math.min(Math.max(
                    0, playbackRestartEvent.getRestartTimeMillis() - currentPositionMillis),
                    LiveKeyRotationConfig.getInstance().getMaxLiveKeyRotationRestartDelayMillis());
            // Each type-3 event gets its own Timer, which runs the single task on its own thread
            // and is cancelled after it runs.
            final Timer restartTimer = new Timer();

            restartTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so the gate in restart is checked when the task
                    // fires, not when it was scheduled.
                    restart(video, playbackRestartEvent);
                    restartTimer.cancel();
                }
            }, delayMillis);

        } else {
            restart(video, playbackRestartEvent);
        }
    }

    @Override
    public void restrictLiveWindowMillis(final long liveWindowRestrictionMillis) {
        // Shortens the window through the injected duration object, then posts an event carrying
        // the same value.
        mLiveWindowDuration.restrictWindowDurationMillis(liveWindowRestrictionMillis);
        mPlaybackEventTransport.postEvent(new LiveTimeWindowRestrictedEvent(liveWindowRestrictionMillis));
    }

    @Override
    public void scaleVolume(final float ratio) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setVolume(ratio);
        }
    }

    @Override
    public void seekTo(final long millis) {
       if (this.mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
            return;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            DLog.warnf("Ignoring Seek call because video playback engine is null.");
            return;
        }

        // The target is clamped to the range from 0 to the last seekable position. Example: a last
        // seekable position of 60,000 and a request of 75,000 give 60,000; a negative request
        // gives 0.
        final TimeSpan clampedSeekPosition = TimeSpan.fromMilliseconds(clampClosed(millis, 0L, getLastSeekablePosition().getTotalMilliseconds()));
        // The target is cached and mIsSeeking set before the engine seeks, so position reads
        // during the seek return the target.
        mCachedPosition.set(clampedSeekPosition);
        mIsSeeking = true;
        DLog.logf("Seek %s to position: %s millis, adjusted to %s millis", this, millis, clampedSeekPosition.getTotalMilliseconds());
        playbackEngine.seekTo(clampedSeekPosition);
    }

    @Override
    public void seekToUTC(final long utcMillis) {
        this.checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        // A context must have been read at some point, though the conversion itself uses only the
        // availability offset.
        Preconditions.checkState(mCachedContentSessionContext != null, "must not call seekToUTC before player is active");
        // A UTC time before the availability start maps to 0; seekTo then clamps the upper end.
        final long seekPositionInMillis = convertUTCMillisToMediaTime(utcMillis);
        this.seekTo(seekPositionInMillis);
    }

    @Override
    public void seekToUTCEncodeTime(final long utcEncodeTimeMillis) {
        this.checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        Preconditions.checkState(mCachedContentSessionContext != null, "must not call seekToUTCEncodeTime before player is active");

        // The video stream of the cached context maps the encode time to media time.
        final long playablePosition = mCachedContentSessionContext.getStreamSelections().getVideoStream()
                .getMediaTimeFromEncodeTimeMillis(utcEncodeTimeMillis);

        // -1 marks an encode time that has no available media position
        if (playablePosition == -1L) {
            DLog.warnf("Ignoring seekToUTCEncodeTime because an unavailable position was provided");
        } else {
            this.seekTo(playablePosition);
        }
    }

    @Override
    public void setFailoverZigZagSpeed(final int zigZagSpeed) {
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(zigZagSpeed, mPlaybackSession);
    }

    @Override
    public void setHdrStatus(boolean isHdr) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.setHdrStatus(isHdr);
        }
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        Preconditions.checkNotNull(videoRenderingSettings, "settings");

        if (this.mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
            return;
        }

        DLog.logf("SetRenderingSettings %s", this);
        // Marks the launch, acquires the Wi-Fi lock if onPrepared made one, then starts the
        // session.
        this.notifyUserLaunchedPlayback();
        acquireWifiLockIfNecessary();
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        mPlaybackSession.start(videoRenderingSettings);
        // The event reports the specification's start time and whether onPrepared has already run.
        mPlaybackEventTransport.postEvent(new PlaybackLaunchedEvent(videoSpecification.getStartTime(), mIsPrepared,
                videoRenderingSettings.getSurfaceHandlingMode()));
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(boolean restrictToBuffered) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setPlaybackRestrictedToBufferedContent(restrictToBuffered);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    @Override
    public void setVideoPlayerInBackground(final boolean isVideoPlayerInBackground) {
        mMediaEventReporters.setCyclicReportingPaused(isVideoPlayerInBackground);
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) throws IllegalPlayerStateException {
        Preconditions.checkNotNull(videoRegionRules, "videoRegionRules");
        try {
            // When the session is not usable, getVideoConfig throws IllegalPlayerStateException,
            // which passes out unchanged; an IllegalStateException from the steps below is
            // converted instead.
            final float deviceAR = (float) getVideoConfig().getDisplayAspectRatio();
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            // The region is built from the rules, the display aspect ratio and the screen size
            // before the engine check, so a missing engine throws the new region away by resetting
            // it to null.
            mVideoRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules).build(deviceAR, screenWidth, screenHeight);

            if (playbackEngine == null) {
                mVideoRegion = null;
                DLog.errorf("Unable to retrieve video playback engine, cannot set video region.");
                throw new IllegalPlayerStateException("Unable to retrieve video playback engine, cannot set video region.");
            }

            DLog.warnf("Setting VideoRegion to %s", mVideoRegion);
            playbackEngine.setVideoRegion(mVideoRegion);

        } catch (IllegalStateException ex) {
            // A failed update clears the stored region, so the next restart uses the engine's
            // region, or none if there is no engine.
            mVideoRegion = null;
            DLog.exceptionf(ex, "Error setting the video region");
            throw new IllegalPlayerStateException(ex.getMessage());
        }
    }

    @Override
    public void setWANStreamingStatus(boolean wanStreaming) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setWANStreamingStatus(wanStreaming);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Skip setWANStreamingStatus.");
            }
        }
    }

    @Override
    public void setZoomLevel(final PlaybackZoomLevel zoomLevel) {
        DLog.logf("Set zoom level %s %s", zoomLevel, this);

        try {
            // Visibility is false when moving to or from INVISIBLE. For example, going from
            // INVISIBLE to a visible level passes false.
            final boolean isPlaybackVisible = zoomLevel != PlaybackZoomLevel.INVISIBLE && this.mZoomLevel != PlaybackZoomLevel.INVISIBLE;
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(zoomLevel, isPlaybackVisible);
                // Stored only after the engine accepts the level; with no engine the old level is
                // kept.
                this.mZoomLevel = zoomLevel;
            }
        } catch (PlaybackException e) {
            // A PlaybackException becomes a fatal error event handed straight to the event
            // adapter, stamped with the current time.
            mClientEventAdapter.handleErrorEvent(new FatalPlaybackErrorEvent(TimeSpan.now(), e, getConsumptionId()));
        }

    }

    @Override
    public void start() {
        if (this.mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
            return;
        }

        DLog.logf("Start %s", this);
        // The Wi-Fi lock is acquired before the engine resumes, mirroring pause, which releases it
        // first.
        this.acquireWifiLockIfNecessary();
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.resume();
        }
    }

    @Override
    public void startSubtitleDownload(final String languageCode) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().startDownload();
        }
    }

    @Override
    public void stopSubtitleDownload() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public void terminatePlayback(final boolean userNavigatingAway, @Nullable final MediaException playbackException) {
        if (this.mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
            return;
        }

        DLog.logf("Terminate %s", this);
        // The flag is set before teardown, so a repeated call returns at the check above.
        this.mIsTerminated = true;
        // The lock is released before the session terminates; the reporters and the failover
        // manager are shut down after it.
        releaseWifiLockIfNecessary();
        mPlaybackSession.terminate(userNavigatingAway, playbackException);
        if (mMediaEventReporters != null) {
            mMediaEventReporters.terminate();
        }
        mOriginFailoverTestingManager.terminate();
    }

    @Override
    public String toString() {
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        final String description = oldVideoSpecification == null ?
               "(Unspecified content)" :
               oldVideoSpecification.toString();

        return String.format("[SmoothStreamingVideoPlayer for %s]", description);
    }

    // ------------------------- Private Methods ----------------------------- //

    private void acquireWifiLockIfNecessary() {
        // No lock exists when the content was fully downloaded or onPrepared has not run, and then
        // nothing is acquired.
        final PowerManagementLock lock = mWifiLock.get();
        if (lock != null) {
            lock.acquire();
        }
    }

    private void checkUTCSupport() {
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        // Both checks throw IllegalStateException, which every UTC conversion and UTC seek lets
        // escape to its caller.
        Preconditions.checkState(oldVideoSpecification != null, "UTC functions are not supported before prepareAsync");
        Preconditions.checkState(oldVideoSpecification.isLiveStream(), "UTC functions are supported for live only");
    }

    private long clampClosed(final long timeToClamp, final long min, final long max) {
        // Raises the value to min, then lowers it to max, so when min exceeds max the result is
        // max. Example: (-5, 0, 1000) gives 0 and (1500, 0, 1000) gives 1000.
        final long largerThanMin = timeToClamp >= min ? timeToClamp : min;
        return largerThanMin <= max ? largerThanMin : max;
    }

    private long convertMediaTimeToEncodeTimeUTCMillis(final long mediaTimeMillis) {
        this.checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                // The selected video stream turns media time into encode time. After a failed
                // read, the previous result is returned even if it was for another position.
                mCachedEncodeTimeMillis = contentSession.getContext().getStreamSelections().getVideoStream()
                        .getEncodeTimeMillis(mediaTimeMillis);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached encodeTimeMillis.");
            }
        }
        return mCachedEncodeTimeMillis;
    }

    private long convertUTCMillisToMediaTime(final long utcMillis) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // Example: UTC 1,005,000 with an availability start of 1,000,000 gives 5,000; a UTC time
        // before the start gives 0.
        return Math.max(utcMillis - mCachedAvailabilityStartTimeMillis, 0L);
    }

    private void getAndStashCurrentVideoRegion() {
        VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        // Without an engine, mVideoRegion keeps its previous value.
        if (playbackEngine != null) {
            mVideoRegion = playbackEngine.getVideoRegion();
        }
    }

    private @Nullable String getConsumptionId() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Null when no session exists, which the fatal error events accept.
        return contentSession == null ? null : contentSession.getConsumptionId();
    }

    private @Nonnull List<Buffer> getContentBufferStats(@Nonnull final Buffer.Position bufferPosition) {
        final PlaybackSessionProtocol protocol = mPlaybackSession.getContentSession().getProtocol();
        // Uses the shared position logic, so the cached position applies while seeking or not
        // playing.
        final long currentPositionNanos = getCurrentPositionAsTimeSpan().getTotalNanoSeconds();
        final ImmutableList.Builder<Buffer> buffers = new ImmutableList.Builder<>();

        try {
            // Only video and audio get entries, in the order StreamType declares them.
            for (final StreamType streamType : StreamType.values()) {
                if (streamType == StreamType.VIDEO || streamType == StreamType.AUDIO) {
                    final Buffer.Builder bufferStats = new Buffer.Builder();
                    bufferStats.type(streamType == StreamType.VIDEO ?
                                    Buffer.Type.Video :
                                    Buffer.Type.Audio);

                    if (bufferPosition == Buffer.Position.Front) {
                        // Front buffer: the distance from the current position to the last
                        // available position. Example: a current position of 10 s and available
                        // content up to 25 s give 15,000 ms.
                        final long lastAvailablePositionNanos =
                            protocol.getLastAvailablePositionInNanos(streamType);
                        bufferStats.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                            Math.abs(lastAvailablePositionNanos - currentPositionNanos)));
                        bufferStats.timeCapacity(protocol.getMaxFrontBufferSizeInMillis());

                    } else {
                        // Back buffer: the distance from the first available position up to the
                        // current position, capped against the configured back-buffer size.
                        final long firstAvailablePositionNanos =
                            protocol.getFirstAvailablePositionInNanos(streamType);
                        bufferStats.timeAvailable(TimeUnit.NANOSECONDS.toMillis(
                            Math.abs(currentPositionNanos - firstAvailablePositionNanos)));
                        bufferStats.timeCapacity(protocol.getMaxBackBufferSizeInMillis());
                    }
                    buffers.add(bufferStats.build());
                }
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
                // Return the stats collected before the failure.
                DLog.warnf("Could not read content buffer stats: %s", e);
        }

        return buffers.build();
    }

    private TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Only an active session outside a restart is read; otherwise the cached duration,
        // MAX_VALUE at first, is returned.
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                final TimeSpan contentDuration = contentSession.getContext().getDuration();
                mCachedContentDuration.set(contentDuration);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
            }
        }
        return mCachedContentDuration.get();
    }

    /**
     * Gets the current playback position.
     *
     * @return The current position as timespan.
     */
    @Nonnull
    private TimeSpan getCurrentPositionAsTimeSpan() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        final TimeSpan ts;
        // mCachedPosition is updated only while the playback state is 'Playing'; otherwise the cached value is returned.
        if (!isRestarting() && !mIsSeeking && playbackEngine != null && playbackEngine.getPlaybackState() == PlaybackState.Playing) {
            // Negative engine positions are raised to zero before being cached.
            final long currentPositionNanos = Math.max(0, playbackEngine.getCurrentPositionInNanos());
            ts = new TimeSpan(currentPositionNanos);
            mCachedPosition.set(ts);
        } else {
            ts = mCachedPosition.get();
        }

        return ts;
    }

    private TimeSpan getLastAvailableTime() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // Unlike getContentDuration, this also reads an inactive session, skipping only during a
        // restart.
        if (!isRestarting() && contentSession != null) {
            try {
                final TimeSpan time = contentSession.getLastAvailableTime();
                mCachedLastAvailableTime.set(time);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }
        return mCachedLastAvailableTime.get();
    }

    /**
     * Gets the UTC-based position for live streams when UTC-based restart is enabled, otherwise the position
     * from {@link SmoothStreamingVideoPlayer#getCurrentPositionAsTimeSpan()}.
     *
     * @return The current time as timespan.
     */
    @Nonnull
    private TimeSpan getLiveAwareCurrentPositionAsTimeSpan() {
        // A null specification falls through to the media position rather than the UTC one.
        return (mPlayerRestartConfig.isUTCBasedRestartEnabled()
                && mVideoSpecification.get() != null
                && mVideoSpecification.get().isLiveStream()) ?
                TimeSpan.fromMilliseconds(getCurrentPositionUTC()) : getCurrentPositionAsTimeSpan();
    }

    /**
     * Feeds the current title id to {@link BetaConfig}.
     */
    private void onVideoSpecificationChanged() {
        final VideoSpecification newVideoSpecification = mVideoSpecification.get();
        // Runs after prepareAsync and after each accepted restart, passing the title id on.
        if (newVideoSpecification != null) {
            BetaConfig.getInstance().updateBetaStatusBasedOnCurrentlyPlayingVCID(newVideoSpecification.getTitleId());
        }
    }

    private void releaseWifiLockIfNecessary() {
        // The lock object stays stored after release, so start can acquire it again.
        final PowerManagementLock lock = mWifiLock.get();
        if (lock != null) {
            lock.release();
        }
    }

    private void reportRestartPMET(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // With pivots enabled, the reporter gets the event string, live or VOD, the current CDN,
        // the origin and the title id; otherwise a PlayerRestart counter tagged with the event
        // type string is sent.
        if (mPlayerRestartConfig.isPlayerRestartPmetReportingPivotsEnabled()) {
            final VideoSpecification videoSpecification = mVideoSpecification.get();
            if (videoSpecification != null) {
                mPlaybackPmetMetricReporter.reportPlayerRestartEvent(
                        playbackRestartEvent.toReportableString(),
                        videoSpecification.isLiveStream() ? ContentTypePivot.LIVE : ContentTypePivot.VOD,
                        getCurrentCdn(), getCurrentOrigin(), videoSpecification.getTitleId());
            }
        } else {
            try {
                DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]", PLAYER_RESTART_COUNTER_NAME, "Counter", playbackRestartEvent.getTypeString());
                mEventReporter.getPMETEventReporter().reportCounterMetric(new SimpleCounterMetric(PLAYER_RESTART_COUNTER_NAME,
                                ImmutableList.of("Counter", playbackRestartEvent.getTypeString())));
            } catch (final Exception e) {
                // Reporting failures are only logged, so they do not undo a restart already handed
                // to the session.
                DLog.exceptionf(e, "failed to report restart to PMET");
            }
        }
    }

    private void reportRestartQos(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        try {
            final PlaybackEventReporter playbackEventReporter = mEventReporter.getPlaybackReporter();

            // The sub-type text packs the time before restart, the restart time and the event
            // message into one string.
            final String subTypeMessage = String.format("timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                    playbackRestartEvent.getTimeBeforeRestartMillis(),
                    playbackRestartEvent.getRestartTimeMillis(),
                    playbackRestartEvent.getMessage());

            playbackEventReporter.reportMetric(
                    QOSEventName.PlaybackSession.toString(),
                    playbackRestartEvent.getTypeString(),
                    null,
                    subTypeMessage,
                    playbackRestartEvent.getLanguageCode());
        } catch (final Exception e) {
            // Exceptions are only logged, as in reportRestartPMET.
            DLog.exceptionf(e, "failed to report restart to QoS");
        }
    }

    private void restart(@Nonnull final VideoSpecification newVideoSpecification,
                         @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        // For restart types 1 and 2, evict the cache entries of the old specification before restarting
        if (playbackRestartEvent.getType() == 1 ||
                playbackRestartEvent.getType() == 2) {
            // Eviction runs before the gate below, so it happens even when this restart is then
            // dropped.
            if (oldVideoSpecification != null) {
                mPlaybackSession.getCacheManager().evict(oldVideoSpecification, "CacheEvictionLiveOriginFailover", null);
            }
        }

        /*
         * Only one restart runs at a time. While a restart is in progress, another one proceeds only if it
         * overrides the previous restart and its content session has not already been restarted.
         */
        if (mIsRestarting.getAndSet(true) && !(playbackRestartEvent.shouldOverridePreviousRestart()
                && (playbackRestartEvent.getContentSessionUUID() == null || !mRestartingContentSessionUUIDs
                .contains(playbackRestartEvent.getContentSessionUUID())))) {
            // Dropped when a restart is running and this one either does not override it or names
            // a content session already listed; getAndSet has still left the flag set.
            return;
        }

        // The session restarts before the new specification is stored, so calls made during the
        // session restart still see the old one.
        mPlaybackSession.restart(newVideoSpecification, playbackRestartEvent);
        mVideoSpecification.set(newVideoSpecification);
        onVideoSpecificationChanged();

        // Recording the UUID makes a later overriding restart for the same content session get
        // dropped while a restart is in progress.
        if (playbackRestartEvent.getContentSessionUUID() != null) {
            mRestartingContentSessionUUIDs.add(playbackRestartEvent.getContentSessionUUID());
        }

        // Both reports run only for restarts that passed the gate.
        this.reportRestartPMET(playbackRestartEvent);
        this.reportRestartQos(playbackRestartEvent);
    }
}
