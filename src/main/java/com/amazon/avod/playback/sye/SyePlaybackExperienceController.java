/*
 * Adapts an ISyePlayer to the PlaybackExperienceController interface. Audio, volume, failover and
 * caption switches go straight to the player, while the live window, event info, video config and
 * video region are derived from the track and timeline holders and the CDN selector. Each
 * bitrate-related change first updates BitrateFilter, then reads its combined cap and pushes that
 * to the player as the preferred upper bound. Caption blocks flow from the player into
 * mCaptionView, are turned into plain text and posted to the main thread for the registered
 * listeners, one block at a time. Bitrate changes need the video tracks to be sorted first (a
 * prepared session), or BitrateFilter throws.
 */
package com.amazon.avod.playback.sye;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.closedCaptions.CaptionBlock;
import com.valvovik.sye.syeClient.closedCaptions.CaptionCell;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Sye controller to manage the section part of any Sye playback session.
 * For a playback session, the controller will be internally used by the session object and other session-related objects.
 * Externally it will be used by callers outside the playback scope.
 */
public class SyePlaybackExperienceController implements PlaybackExperienceController {
    /**
     * A zero-sized region, returned until setVideoRegion succeeds in computing a real one.
     */
    private static final VideoRegion DEFAULT_VIDEO_REGION = new VideoRegion(0, 0, 0, 0);
    private final ISyePlayer mPlayer;
    private final SyeCdnSelector mSyeCdnSelector;
    private final AloysiusReporterHolder mAloysiusReporterHolder;
    private final AudioTracksHolder mAudioTracksHolder;
    private final SyeViewHolder mViewHolder;
    private final VideoTracksHolder mVideoTracksHolder;
    private final SubtitleTracksHolder mSubtitleTracksHolder;
    private final SyeTimelineHolder mTimelineHolder;
    private final TimeShiftPolicy mTimeShiftPolicy;
    private final SyeConfig mSyeConfig;
    private final PlaybackDebugOverride mOverride;
    private final BitrateFilter mBitrateFilter;
    /**
     * A copy-on-write set lets the posted caption task iterate on the main thread while register
     * and deregister change it on other threads, without a ConcurrentModificationException.
     */
    private final Set<SubtitlesListener> mSubtitlesListeners = Sets.newCopyOnWriteArraySet();
    /** Hands each caption block that the player shows to the subtitle listeners; attached while there are any. */
    private final SyeClosedCaptionView mCaptionView;
    /**
     * Bound to the main looper, so subtitle listeners are always called on the main thread, never
     * on the thread that calls render.
     */
    private final Handler mCaptionHandler = new Handler(Looper.getMainLooper());
    /** As in SubtitlesEngine: a block is handed on only once the listeners have completed the last one. */
    private volatile boolean mSubtitlesCallbackComplete = true;
    /** Whether the teardown listener that detaches {@link #mCaptionView} has been added to the player. */
    private boolean mTeardownListenerAdded = false;
    /**
     * Replaced only by setVideoRegion, once the views exist and the video aspect ratio is known.
     */
    private VideoRegion mVideoRegion = DEFAULT_VIDEO_REGION;
    /**
     * Filled in on the first getLiveEventInfo call and never reset, so later CDN switches or
     * timeline moves do not change the cached value.
     */
    private LiveEventInfo mLiveEventInfo = null; // lazily set these fields

    /**
     * Production constructor; it supplies the PlaybackDebugOverride singleton.
     */
    SyePlaybackExperienceController(@Nonnull final ISyePlayer player,
                                    @Nonnull final SyeCdnSelector syeCdnSelector,
                                    @Nonnull final AloysiusReporterHolder aloysiusReporterHolder,
                                    @Nonnull final AudioTracksHolder audioTracksHolder,
                                    @Nonnull final VideoTracksHolder videoTracksHolder,
                                    @Nonnull final SubtitleTracksHolder subtitleTracksHolder,
                                    @Nonnull final SyeViewHolder viewHolder,
                                    @Nonnull final SyeTimelineHolder timelineHolder,
                                    @Nonnull final TimeShiftPolicy timeShiftPolicy,
                                    @Nonnull final BitrateFilter bitrateFilter,
                                    @Nonnull final SyeConfig syeConfig,
                                    @Nonnull final Context context) {
        // The delegate takes syeConfig before override and bitrateFilter after it, so the argument
        // order differs from this constructor's own.
        this(
                player,
                syeCdnSelector,
                aloysiusReporterHolder,
                audioTracksHolder,
                videoTracksHolder,
                subtitleTracksHolder,
                viewHolder,
                timelineHolder,
                timeShiftPolicy,
                syeConfig,
                PlaybackDebugOverride.getInstance(),
                bitrateFilter,
                context);
    }

    /**
     * Create a new instance of SyePlaybackExperienceController with a given {@link ISyePlayer}.
     */
    @VisibleForTesting
    SyePlaybackExperienceController(@Nonnull final ISyePlayer player,
                                    @Nonnull final SyeCdnSelector syeCdnSelector,
                                    @Nonnull final AloysiusReporterHolder aloysiusReporterHolder,
                                    @Nonnull final AudioTracksHolder audioTracksHolder,
                                    @Nonnull final VideoTracksHolder videoTracksHolder,
                                    @Nonnull final SubtitleTracksHolder subtitleTracksHolder,
                                    @Nonnull final SyeViewHolder viewHolder,
                                    @Nonnull final SyeTimelineHolder timelineHolder,
                                    @Nonnull final TimeShiftPolicy timeShiftPolicy,
                                    @Nonnull final SyeConfig syeConfig,
                                    @Nonnull final PlaybackDebugOverride override,
                                    @Nonnull final BitrateFilter bitrateFilter,
                                    @Nonnull final Context context) {
        // Every dependency is required; a null fails at once with a NullPointerException that
        // names the argument.
        mPlayer = Preconditions.checkNotNull(player, "player");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
        mAloysiusReporterHolder = Preconditions.checkNotNull(aloysiusReporterHolder, "aloysiusReporterHolder");
        mAudioTracksHolder = Preconditions.checkNotNull(audioTracksHolder, "audioTracksHolder");
        mViewHolder = Preconditions.checkNotNull(viewHolder, "viewHolder");
        mVideoTracksHolder = Preconditions.checkNotNull(videoTracksHolder, "videoTracksHolder");
        mSubtitleTracksHolder = Preconditions.checkNotNull(subtitleTracksHolder, "subtitleTracksHolder");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mTimeShiftPolicy = Preconditions.checkNotNull(timeShiftPolicy, "timeShiftPolicy");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");
        mOverride = Preconditions.checkNotNull(override, "override");
        mBitrateFilter = Preconditions.checkNotNull(bitrateFilter, "bitrateFilter");
        // The caption view is created here so that its render override can reach the controller's
        // listeners, flag, handler and audio holder.
        mCaptionView = new SyeClosedCaptionView(Preconditions.checkNotNull(context, "context")) {
            @Override
            public void render(@Nonnull final CaptionBlock block) {
                // Blocks that arrive while the previous one is still with the listeners are
                // dropped, not queued.
                if (!mSubtitlesCallbackComplete) {
                    return;
                }
                // Cleared before posting; it is set back only by onSubtitlesCallbackComplete or by
                // the posted task when there are no listeners, so a listener that never calls back
                // stops all later blocks.
                mSubtitlesCallbackComplete = false;
                // The cells' text in order, a line break where the row changes.
                final StringBuilder text = new StringBuilder();
                // Row -1 marks that no cell has been seen yet, so no leading line break is added.
                // Example: cells (row 3, "A"), (row 3, "B"), (row 4, "C") give "AB\nC"; a block
                // with no cells gives "".
                int row = -1;
                for (final CaptionCell cell : block.getCaptions()) {
                    text.append(row == -1 || row == cell.getRow() ? "" : "\n").append(cell.getText());
                    row = cell.getRow();
                }
                // A block gives no duration, sync offset or language: it ends as it starts, with no offset, in the
                // language offered for subtitles (the current audio language).
                final long startMillis = TimeUnit.MICROSECONDS.toMillis(block.getDisplayTime());
                // The microsecond display time is truncated, so 2,500,999 µs becomes 2500 ms. The
                // language is read now, at render time, so an audio switch before the task runs
                // does not change it.
                final String language = mAudioTracksHolder.getCurrentAudioLanguage();
                // Handed on once the caption task has let go of the player's caption views: a listener may call the
                // app's player, which holds its own lock while it switches captions (and so takes the views' lock).
                mCaptionHandler.post(() -> {
                    // The listeners may all deregister between render and this task; with nobody
                    // left to call onSubtitlesCallbackComplete, the flag is reset here, or every
                    // later block would be dropped.
                    if (mSubtitlesListeners.isEmpty()) {
                        mSubtitlesCallbackComplete = true;
                    }
                    // Each listener gets its own freshly wrapped buffer, so one listener reading
                    // it does not move another's position. Start and end times are the same and
                    // the offset is 0.
                    for (final SubtitlesListener listener : mSubtitlesListeners) {
                        listener.onRenderSubtitles(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8)),
                                startMillis, startMillis, 0, language);
                    }
                });
            }
        };
    }

    /**
     * The track id is passed to the player as a language; the format, new language and
     * audio-description flag are not used.
     */
    @Override
    public void changeAudio(@Nullable final String audioTrackId, @Nullable final AudioFormat audioFormat, @Nullable final String newLanguage, final boolean isAudioDescriptionEnabled) {
        // A null id leaves the player's audio selection unchanged.
        if (audioTrackId == null) {
            DLog.logf("Ignore changeAudio request because audioTrackId is null");
            return;
        }
        mPlayer.selectAudioLanguage(audioTrackId);
    }

    @Override
    public void changeAudioLanguage(@Nonnull final String audioLanguage) {
        mPlayer.selectAudioLanguage(audioLanguage);
    }

    /**
     * The display cap is stored before getMaxBitrate runs, so if that call throws because tracks
     * are not yet sorted, the cap is still kept and applies to the next computation.
     */
    @Override
    public void changeMaxResolution(@Nonnull final VideoResolution.ResolutionBand maxResolution) {
        // This changes the max resolution cap of the bitrate filter
        mBitrateFilter.setDisplayResolutionCap(maxResolution);
        // The bitrate calculated from the resolution/quality caps is set as the cap
        final int maxBitrate = mBitrateFilter.getMaxBitrate();
        // The lower bound 0 leaves the bottom of the range open; only the top is capped.
        mPlayer.setPreferredBitrateFiltering(0, maxBitrate);
        DLog.logf("set bitrate cap at %s because resolution band is set at %s", maxBitrate, maxResolution);
    }

    /**
     * Same flow as changeMaxResolution: store the quality cap, recompute the combined cap, push it
     * as the upper bound.
     */
    @Override
    public void changeMediaQuality(@Nonnull final MediaQuality quality) {
        mBitrateFilter.setQualityCap(quality);
        final int maxBitrate = mBitrateFilter.getMaxBitrate();
        mPlayer.setPreferredBitrateFiltering(0, maxBitrate);
        DLog.logf("set bitrate cap at %s because media quality is set as %s", maxBitrate, quality);
    }

    /**
     * The media time is returned unchanged as UTC milliseconds.
     */
    @Override
    public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
        // TODO: handle VOD... this assumes EVENT for now
        return mediaTimeMillis;
    }

    /**
     * Synchronized with registerSubtitleListener so attach and detach decisions cannot interleave.
     * The view is detached only when this removal empties the set; removing an unknown listener
     * does nothing.
     */
    @Override
    public synchronized void deregisterSubtitleListener(@Nonnull final SubtitlesListener listener) {
        if (mSubtitlesListeners.remove(listener) && mSubtitlesListeners.isEmpty()) {
            mPlayer.detach(mCaptionView);
        }
    }

    @Nullable
    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        // May return null if the holder has no reporters.
        return mAloysiusReporterHolder.getMediaEventReporters();
    }

    @Nonnull
    @Override
    public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
        // A fixed single-element set, matching getCurrentAudioFormat.
        return ImmutableSet.of(AudioFormat.STEREO);
    }

    @Nonnull
    @Override
    public Optional<String> getAudioTrackId() {
        // Optional.of throws NullPointerException when there is no current language, unlike
        // getCurrentAudioLanguage, which returns absent.
        return Optional.of(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        // TODO handle this for SYE
        return ImmutableList.of();
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages() {
        // Returns the holder's set as is.
        return mAudioTracksHolder.getAudioLanguages();
    }

    @Nonnull
    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        // The only subtitle language offered is the current audio language, the same language
        // render attaches to each caption block.
        final String currentAudioLanguage = mAudioTracksHolder.getCurrentAudioLanguage();
        // Throws IllegalStateException if called before an audio language is known.
        Preconditions.checkState(currentAudioLanguage != null, "current audio language must be nonnull here");
        return Sets.newHashSet(currentAudioLanguage);
    }

    @Nonnull
    @Override
    public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        return AudioFormat.STEREO;
    }

    @Nonnull
    @Override
    public Optional<String> getCurrentAudioLanguage() {
        return Optional.fromNullable(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Nonnull
    @Override
    public Optional<String> getLanguage() {
        // Same behaviour as getAudioTrackId, including the exception when the language is null.
        return Optional.of(mAudioTracksHolder.getCurrentAudioLanguage());
    }

    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        // Computed once from the CDN current at the first call.
        if (mLiveEventInfo == null) {
            final SyeCdn syeCdn = mSyeCdnSelector.getCdn();

            long startUtcMillis;
            // use the start time from the CDN if it is set, otherwise fall back to the current position
            if (syeCdn.getStartUtcMillis() > 0) {
                startUtcMillis = syeCdn.getStartUtcMillis();
            } else {
                startUtcMillis = mTimelineHolder.getCurrentPosUtcMillis();
            }

            final long streamDurationMillis;
            // the stream lasts at least the event duration, or up to the live position
            final long eventDurationMillis = syeCdn.getDurationMillis();
            final long targetStreamDurationMillis = mTimelineHolder.getLivePosUtcMillis() - startUtcMillis;
            // Example: event duration 3,600,000, start 1,000,000 and live position 5,000,000 give
            // a target of 4,000,000, so the stream duration is 4,000,000. The raw event duration
            // is still passed separately as the first argument.
            streamDurationMillis = Math.max(eventDurationMillis, targetStreamDurationMillis);
            mLiveEventInfo = LiveEventInfo.newLiveEventInfo(
                    syeCdn.getDurationMillis(),
                    startUtcMillis,
                    streamDurationMillis,
                    mOverride,
                    true);
        }
        return Optional.of(mLiveEventInfo);
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        // Clamped to at least 1, so the window end stays positive even before the timeline reports
        // a live position.
        return Math.max(mTimelineHolder.getLivePosUtcMillis(), 1);
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        // Example: live position 10,000,000 and DVR duration 7,200,000 give a start of 2,800,000.
        // The result is not clamped and can be negative.
        return mTimelineHolder.getLivePosUtcMillis() - mSyeCdnSelector.getCdn().getDvrDurationMillis();
    }

    @Nullable
    @Override
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        return mTimeShiftPolicy;
    }

    @Nonnull
    @Override
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {

        // extract video config from the last of the sorted video tracks.
        VideoConfig config;
        // The config reflects the last element of the sorted track list, with the codec always
        // reported as h264.
        List<ISyeVideoTrack> tracks = mVideoTracksHolder.getSortedVideoTracks();
        if (tracks != null && tracks.size() > 0) {
            ISyeVideoTrack track = tracks.get(tracks.size() - 1);
            VideoResolution videoResolution = new VideoResolution(track.getWidth(), track.getHeight(), mVideoTracksHolder.getAspectRatio());
            config = new VideoConfig("h264", videoResolution, videoResolution, null, false, false, mVideoTracksHolder.getAspectRatio());
        } else {
            DLog.warnf("Calling getVideoConfig() before stream starts, returning default config.");
            int width = mSyeConfig.getMaxContentWidth();
            int height = mSyeConfig.getMaxContentHeight();
            // Float division does not throw: a configured height of 0 gives an infinite or NaN
            // aspect ratio. Example: 1920x1080 gives about 1.778.
            float aspectRatio = (float) width / (float) height;
            VideoResolution videoResolution = new VideoResolution(width, height, aspectRatio);
            config = new VideoConfig("h264", videoResolution, videoResolution, null, false, false, aspectRatio);
        }
        return config;
    }

    @Nonnull
    @Override
    public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        // Always throws; this controller has no VideoPlaybackEngine to expose.
        throw new UnsupportedOperationException();
    }

    @Nonnull
    @Override
    public VideoRegion getVideoRegion() {
        return MoreObjects.firstNonNull(mVideoRegion, DEFAULT_VIDEO_REGION);
    }

    @Nonnull
    @Override
    public PlaybackZoomLevel getZoomLevel() {
        // Always NATIVE; setZoomLevel does not change it.
        return PlaybackZoomLevel.NATIVE;
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        return true;
    }

    /**
     * Manually triggers a failover.
     * Only {@link FailoverType#CDN} is supported: the next CDN's frontend URL and credential are sent to the Sye player.
     */
    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType) {
        // switchCdn advances the selector, so the following getCdn returns the newly selected CDN.
        switch(failoverType) {
            case CDN:
                mSyeCdnSelector.switchCdn();
                final SyeCdn syeCdn = mSyeCdnSelector.getCdn();
                final SyeFrontend syeFrontend = new SyeFrontend(syeCdn.getUrl(), syeCdn.getCredential());
                final SyeSystem syeSystem = new SyeSystem(syeFrontend);
                // The state is captured before the update so that the decision to resume depends
                // on the state playback had when the failover began.
                final SyePlayerState stateBeforeUpdate = mPlayer.getPlayerState();
                mPlayer.updateSyeSystem(syeSystem);
                if (stateBeforeUpdate == SyePlayerState.Playing) {
                    mPlayer.playResume();
                }

                DLog.logf("Switched to sye cdn %s", syeCdn.getCdnName());
                break;
            default:
                // Every failover type other than CDN throws.
                throw new UnsupportedOperationException("Currently only cdn switching is supported");
        }
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        // Reopens the gate in render so the next caption block can be handed on.
        mSubtitlesCallbackComplete = true;
    }

    /**
     * The player hands its caption blocks only to the caption views attached to it: the first listener attaches
     * {@link #mCaptionView}, which needs no parent view, until the last is deregistered or the player is torn down.
     */
    @Override
    public synchronized void registerSubtitleListener(@Nonnull final SubtitlesListener listener) {
        // add returns false for a listener that is already registered, and a size of 1 means this
        // is the first one, so the view is attached once per empty-to-non-empty change.
        if (mSubtitlesListeners.add(listener) && mSubtitlesListeners.size() == 1) {
            mPlayer.attach(mCaptionView);
            // The flag ensures only one teardown listener is added, however many attach and detach
            // cycles follow.
            if (!mTeardownListenerAdded) {
                mPlayer.addListener((ITeardownListener) () -> mPlayer.detach(mCaptionView));
                mTeardownListenerAdded = true;
            }
        }
    }

    @Override
    public void restart(@Nonnull final PlaybackRestartEvent event) {
        // Always throws; restarts cannot be requested from outside.
        throw new UnsupportedOperationException("External restart is not supported for sye player");
    }

    @Override
    public void restrictLiveWindowMillis(final long milliseconds) {
        // TODO check again if this is really needed
    }

    @Override
    public void scaleVolume(final float volumeScalingFactor) {
        // The factor is passed to the player unchanged.
        mPlayer.setAudioVolume(volumeScalingFactor);
    }

    @Override
    public void setFailoverZigZagSpeed(int speed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHdrStatus(boolean isHdrEnabled) {
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(boolean enableRestriction) {
        // True stops the player. False resumes it only when it is neither Playing nor Loading, so
        // an active session is not resumed twice.
        if (enableRestriction) {
            mPlayer.stop();
        } else {
            if (mPlayer.getPlayerState() != SyePlayerState.Playing && mPlayer.getPlayerState() != SyePlayerState.Loading) {
                mPlayer.playResume();
            }
        }
    }

    @Override
    public void setVideoPlayerInBackground(boolean moveToBackground) {
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) throws IllegalPlayerStateException {
        final SurfaceView videoView = mViewHolder.getVideoView();
        final RelativeLayout parent = mViewHolder.getParent();
        final SyeClosedCaptionView subtitleView = mViewHolder.getSubtitleView();
        // Without the views the call returns early, leaving mVideoRegion and the layout unchanged.
        if (videoView == null || subtitleView == null || parent == null) {
            DLog.warnf("Sye video view has not been created, ignore this call");
            return;
        }
        // Measured sizes are 0 until the parent has been laid out.
        final int containerWidth = parent.getMeasuredWidth();
        final int containerHeight = parent.getMeasuredHeight();
        final float videoAspectRatio = mVideoTracksHolder.getAspectRatio();
        // A negative aspect ratio is treated here as video tracks not yet loaded.
        if (videoAspectRatio < 0.0f) {
            DLog.warnf("Video tracks have not been loaded, ignore this call");
            return;
        }
        // The region is built from the rules, the video aspect ratio and the container size, and
        // is stored so that getVideoRegion returns it.
        mVideoRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules).build(videoAspectRatio, containerWidth, containerHeight);
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(mVideoRegion.getWidth(), mVideoRegion.getHeight());
        layoutParams.leftMargin = mVideoRegion.getFromLeft();
        layoutParams.topMargin = mVideoRegion.getFromTop();
        videoView.setLayoutParams(layoutParams);
        // The same LayoutParams instance is applied to both views, so captions sit exactly over
        // the video region.
        subtitleView.setLayoutParams(layoutParams);
    }

    @Override
    public void setWANStreamingStatus(final boolean isWAN) {
        // nothing needs to be done for Sye player
    }

    @Override
    public void setZoomLevel(@Nonnull PlaybackZoomLevel zoomLevel) {
    }

    /**
     * Enables closed captions on the Sye player.
     */
    @Override
    public void startSubtitleDownload(String requestedSubtitleLanguage) {
        // The requested language is not used. Blocks reach listeners only while mCaptionView is
        // attached, that is, while at least one listener is registered.
        mPlayer.setClosedCaptionsEnabled(true);
    }

    /**
     * Disables closed captions on the Sye player.
     */
    @Override
    public void stopSubtitleDownload() {
        // Turns captions off on the player; mCaptionView stays attached while listeners remain
        // registered.
        mPlayer.setClosedCaptionsEnabled(false);
    }
}
