/*
 * Presents one shared player facade over a cached video presentation and the player it holds.
 * prepareAsync builds a video specification and options from cached playback resources and the
 * current user, takes the presentation cache's lock, and gets a presentation whose events come
 * back to this object through registerListenerAndReplayEvents. onPrepared stores that presentation
 * and its player and registers the connectivity, playback and buffer listeners; for live streams
 * it also starts the stream refresher and a schedule-polling loop. Many player-facing methods take
 * mMutex and do nothing, or return a default, while no player is set. stop destroys the
 * presentation through the cache, releases the cache lock and unregisters the connectivity
 * callback, while ad, buffer, error and schedule events are translated into calls on the
 * registered listeners.
 */
package com.amazon.asxr.positano.videoplayer;

import android.view.Surface;

import com.amazon.asxr.positano.BufferEventListener;
import com.amazon.asxr.positano.PlayerErrorCode;
import com.amazon.asxr.positano.PositanoVideoPlayer;
import com.amazon.asxr.positano.PositanoVideoPlayerEventListener;
import com.amazon.asxr.positano.ads.AdEventListener;
import com.amazon.asxr.positano.live.CheckForScheduleItem;
import com.amazon.asxr.positano.live.ScheduleItemListener;
import com.amazon.asxr.positano.live.StreamRefresher;
import com.amazon.asxr.positano.presentation.AccessRestrictedPresentationCacheFactory;
import com.amazon.asxr.positano.presentation.CachedVideoPresentation;
import com.amazon.asxr.positano.presentation.PrepareFailedException;
import com.amazon.asxr.positano.utils.LoopRunner;
import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.connectivity.ConnectivityChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.liveschedule.ScheduleItem;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.events.AloysiusCyclicEventMasterController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackCacheRequest;
import com.amazon.avod.playbackresource.PlaybackItemCache;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * Positano structure to play a media given titleId.
 */
@Singleton
public class PositanoVideoPlayerImpl implements PositanoVideoPlayer, ScheduleItemListener,
                                                PlaybackSessionBufferEventListener, VideoPresentationEventListener,
                                                AdEnabledVideoEventListener
{
    /**
     * getAspectRatio returns this ratio, about 1.778, when no player is set or the controller
     * throws IllegalPlayerStateException.
     */
    private static final double DEFAULT_ASPECT_RATIO = 16.0 / 9.0;
    /**
     * getAutoPlayTimerMs returns this value, ten seconds, when the playback resources are missing
     * or carry no autoplay timer.
     */
    private static final long DEFAULT_AUTO_PLAY_TIMER_MILLIS = 10000;
    /**
     * Poll period handed to the LoopRunner factory in onPrepared, so CheckForScheduleItem runs
     * about twice a second while the loop runs.
     */
    private static final long LIVE_SCHEDULE_ITEM_POLL_MILLIS = 500;
    /**
     * Keys into the trickplay URL multimap; getTrickplayUrl tries the 720 key first and falls back
     * to the 480 key.
     */
    private static final String TRICKPLAY_SD_RESOLUTION = "480";
    private static final String TRICKPLAY_HD_RESOLUTION = "720";
    /**
     * One shared manager for the process; mConnectivityCallback is registered on it in onPrepared
     * and unregistered in stop.
     */
    private static final NetworkConnectionManager mNetworkConnectionManager = NetworkConnectionManager.getInstance();
    /**
     * prepareAsync uses this as directedId when the household has no current user.
     */
    private static final String DEFAULT_DIRECTED_ID = "";

    /**
     * The user's WAN streaming choice, true until setWANStreamingStatus(boolean) changes it. It is
     * pushed to the player's controller, and when false, onNetworkConnectivityChanged restricts
     * playback to buffered content on a WAN or no-connection network.
     */
    private boolean mWANStreamingStatus = true;

    /**
     * Supplies the household's current user for the account id, for playback cache requests and
     * for the presentation cache lookup.
     */
    private final Identity mIdentity;
    /**
     * Builds the schedule-polling loop in onPrepared, only for live streams.
     */
    private final LoopRunner.Factory mLoopRunnerFactory;
    /**
     * Looked up by title, content type and current user each time playback resources are needed;
     * nothing here writes to it.
     */
    private final PlaybackItemCache mPlaybackItemCache;
    /**
     * Started in onPrepared and stopped in stop, in both cases only for live streams.
     */
    private final StreamRefresher mStreamRefresher;
    private final Supplier<VideoPresentationFactory> mVideoPresentationFactorySupplier;
    /**
     * The presentation cache that the whisper cache pre-warms. The player holds it from prepareAsync to stop; the
     * cache keeps each presentation it hands out and ends its life.
     */
    private final AccessRestrictedPresentationCacheFactory.LockingPresentationCacheAccessor mPresentationCache =
            AccessRestrictedPresentationCacheFactory.getInstance().getPositanoVideoPlayerPresentationCache();

    /**
     * The single ad listener; a later addListener replaces it, removeListener sets it to null, and
     * every ad callback checks it for null first.
     */
    private AdEventListener mAdEventListener;
    /**
     * Receives onPrepared, onCompletion and onError; while it is null those events are dropped.
     */
    private PositanoVideoPlayerEventListener mPositanoVideoPlayerEventListener;
    /**
     * Target of onBufferStart and onBufferEnd forwarded by this object; null after removeListener.
     */
    private BufferEventListener mBufferEventListener;
    /**
     * Created in onPrepared for each live stream with the current player, and shared by the stream
     * refresher and the loop runner.
     */
    private CheckForScheduleItem mCheckForScheduleItem;
    /**
     * Schedule-polling loop for live streams; onStarted or the state listener's onStart starts it,
     * and the state listener's onStop stops it.
     */
    private LoopRunner mLoopRunner;
    /**
     * Set only in onPrepared and cleared by releaseVideoPresentation in stop, so it is null before
     * preparation and after stop; readers test it for null.
     */
    @Nonnull
    private VideoPresentation mVideoPresentation;
    /**
     * Set in onPrepared from the presentation's getPlayer; most commands and getters test it for
     * null and skip their work while it is unset.
     */
    @Nonnull
    private VideoPlayer mVideoPlayer;
    /**
     * True from onBeginAdBreak of an unplayed break until onEndAdBreak or onAdBreakError; read and
     * written without mMutex.
     */
    private boolean mIsPlayingAds = false;

    /**
     * Both surfaces are stored by prepareAsync and applied to the presentation by
     * initializeVideoOutput each time play runs.
     */
    @Nonnull
    private Surface mPrimaryRenderingSurface;
    @Nonnull
    private Surface mAdEnabledRenderingSurface;

    /**
     * Guards mVideoPlayer and mVideoPresentation across API calls and player callbacks; Java
     * monitors are reentrant, so a callback delivered on a thread that already holds it can still
     * enter.
     */
    private final Object mMutex = new Object();

    /**
     * Holder for PositanoVideoPlayerImpl Singleton instance.
     */
    private static final class SingletonHolder
    {
        /**
         * Created on the first getInstance call, when the JVM initialises this holder class; class
         * initialisation is thread-safe, so one instance is built.
         */
        public static final PositanoVideoPlayerImpl INSTANCE = new PositanoVideoPlayerImpl();
    }

    /**
     * Gets the PositanoVideoPlayerImpl Singleton instance.
     */
    public static PositanoVideoPlayerImpl getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Constructor
     */
    private PositanoVideoPlayerImpl()
    {
        // Wires the production dependencies: shared identity and playback item cache, fresh loop
        // runner factory and stream refresher, and a supplier that waits for the media system.
        this(Identity.getInstance(),
             new LoopRunner.Factory(),
             new StreamRefresher(),
             PlaybackItemCache.getInstance(),
             new VideoPresentationFactorySupplier());
    }

    /**
     * Constructor for DI and testing. Do not add added logic here
     */
    @VisibleForTesting
    PositanoVideoPlayerImpl(@Nonnull final Identity identity, @Nonnull final LoopRunner.Factory loopRunnerFactory,
                            @Nonnull final StreamRefresher streamRefresher,
                            @Nonnull final PlaybackItemCache playbackItemCache,
                            @Nonnull final VideoPresentationFactorySupplier videoPresentationFactorySupplier)
    {
        // Each requireNonNull throws NullPointerException at construction, so every dependency
        // field is non-null afterwards.
        mIdentity = Objects.requireNonNull(identity);
        mLoopRunnerFactory = Objects.requireNonNull(loopRunnerFactory);
        mStreamRefresher = Objects.requireNonNull(streamRefresher);
        mPlaybackItemCache = Objects.requireNonNull(playbackItemCache);
        mVideoPresentationFactorySupplier = Objects.requireNonNull(videoPresentationFactorySupplier);
    }

    /**
     * Add a playback buffer event listener.
     *
     * @param eventListener Listener to register
     */
    @Override
    public void addListener(@Nonnull final BufferEventListener eventListener)
    {
        // Only one buffer listener is kept, and a later call replaces the earlier one. The player
        // is given this object, not the argument, and this object forwards onBufferStart and
        // onBufferEnd; a listener added before a player exists is registered in onPrepared.
        mBufferEventListener = Objects.requireNonNull(eventListener);

        // Registration happens only if a player exists now; otherwise onPrepared adds this object
        // once it has the player and sees a non-null buffer listener.
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.addListener(this);
            }
        }
    }

    /**
     * Add an ad error listener.
     *
     * @param eventListener Listener to register
     */
    @Override
    public void addListener(@Nonnull final AdEventListener eventListener)
    {
        // Replaces any earlier ad listener; nothing is registered on the presentation here because
        // onBeginAdBreak and the other ad callbacks read this field directly.
        mAdEventListener = Objects.requireNonNull(eventListener);
    }

    /**
     * Deregister from listening for subtitle check.
     *
     * @param subtitlesCallback subtitles listener callback
     */
    @Override
    public void deregisterListener(@Nonnull final SubtitlesListener subtitlesCallback)
    {
        // The null check runs even without a player, so a null argument fails fast in every state.
        Objects.requireNonNull(subtitlesCallback);

        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                // Without a player the call is ignored, so a listener registered before onPrepared
                // had nothing to deregister.
                mVideoPlayer.getPlaybackExperienceController().deregisterSubtitleListener(subtitlesCallback);
            }
        }
    }

    /**
     * Collects each ad break's start time in milliseconds in the ad plan's break order; breaks
     * starting at 0 s and 600 s give {0, 600000}. An empty array comes back when the presentation
     * cannot be cast to AdEnabledVideoPresentation.
     */
    @Override
    @Nonnull
    public long[] getAdBreakStartTimesMs()
    {
        final List<Long> startTimes = new ArrayList<>();
        final AdEnabledVideoPresentation adEnabledVideoPresentation =
                CastUtils.castTo(mVideoPresentation, AdEnabledVideoPresentation.class);
        if (adEnabledVideoPresentation != null) {
            for (AdBreak adBreak : adEnabledVideoPresentation.getAdPlan().getBreaks()) {
                startTimes.add(adBreak.getStartTime().getTotalMilliseconds());
            }
        }
        // Longs.toArray unboxes the collected values into a primitive array.
        return Longs.toArray(startTimes);
    }

    /**
     * Get aspect ratio of the stream.
     *
     * @return double
     */
    @Override
    public double getAspectRatio()
    {
        // The default stays in place when there is no player or the controller is not ready to
        // give a video config.
        double aspectRatio = DEFAULT_ASPECT_RATIO;
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                PlaybackExperienceController playbackExperienceController =  mVideoPlayer.getPlaybackExperienceController();
                try {
                    // getVideoConfig throws IllegalPlayerStateException when the player is not in
                    // a state to report it; the catch below logs and keeps the default.
                    aspectRatio = playbackExperienceController.getVideoConfig().getDisplayAspectRatio();
                } catch (IllegalPlayerStateException exception) {
                    DLog.errorf("IllegalPlayerStateException, can't retrieve aspect ratio.");
                }
            }
        }
        return aspectRatio;
    }

    /**
     * Gets audio track display name via audio track id.
     *
     * @param languageCode String audio track id
     * @return String of audio track display name
     */
    @Override
    @Nullable
    public String getAudioTrackDisplayName(@Nonnull final String languageCode) {
        // Returns null when there is no player or presentation, when the code is unknown, or when
        // every matching track has an empty display name.
        String displayName = null;

        synchronized (mMutex) {
            if (mVideoPlayer != null && mVideoPresentation != null) {
                if (mVideoPresentation.getSpecification().isLiveStream()) {
                    // Live streams look the code up unchanged in LiveLanguageConfig's display-name
                    // mapping, so a code missing from that map gives null.
                    displayName = LiveLanguageConfig.getInstance().getDisplayNameMapping().get(languageCode);
                } else {
                    try {
                        // For non-live streams,
                        // Get the existing audio track metadata list from player's playback experience controller
                        List<AudioTrackMetadata> audioTrackList = mVideoPlayer.getPlaybackExperienceController().getAudioTrackMetadataList();
                        // The loop does not stop at a match, so if several tracks share the id,
                        // the last one with a non-empty display name wins; empty names never
                        // overwrite an earlier match.
                        for (AudioTrackMetadata audioTrack : audioTrackList) {
                            // check if audio track exist
                            boolean isAudioTrackIdNotEmpty = !audioTrack.getAudioTrackId().isEmpty();
                            if (isAudioTrackIdNotEmpty && audioTrack.getAudioTrackId().equals(languageCode)) {
                                if  (!audioTrack.getDisplayName().isEmpty()) {
                                    displayName = audioTrack.getDisplayName();
                                }
                            }
                        }
                    } catch (IllegalPlayerStateException exception) {
                        DLog.errorf("IllegalPlayerStateException, can't retrieve audio track display name.");
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Gets all ids of audio tracks.
     *
     * @return String array of audio track ids.
     */
    @Override
    @Nonnull
    public String[] getAudioTrackIds()
    {
        // A LinkedHashSet drops repeated ids while keeping first-seen order; ids en, fr, en give
        // the array [en, fr].
        Set<String> languageCodeSet = new LinkedHashSet<>();

        synchronized (mMutex) {
            if (mVideoPlayer != null && mVideoPresentation != null) {
                if (mVideoPresentation.getSpecification().isLiveStream()) {
                    // Live streams report available audio languages from the controller rather
                    // than track metadata.
                    Set<String> audioLanguageCodeSet = mVideoPlayer.getPlaybackExperienceController().getAvailableAudioLanguages();
                    for (String languageCode : audioLanguageCodeSet) {
                        languageCodeSet.add(languageCode);
                    }
                } else {
                    // For non-live streams,
                    // Get the existing audio track metadata list from player's playback experience controller
                    try {
                        List<AudioTrackMetadata> audioTrackList = mVideoPlayer.getPlaybackExperienceController().getAudioTrackMetadataList();
                        for (AudioTrackMetadata audioTrack : audioTrackList) {
                            // check if audio track exist
                            boolean isAudioTrackIdNotEmpty = !audioTrack.getAudioTrackId().isEmpty();
                            // Tracks with an empty id are left out of the result.
                            if (isAudioTrackIdNotEmpty) {
                                languageCodeSet.add(audioTrack.getAudioTrackId());
                            }
                        }
                    } catch (IllegalPlayerStateException exception) {
                        DLog.errorf("IllegalPlayerStateException, can't retrieve available audio tracks.");
                    }
                }
            }
        }
        return languageCodeSet.toArray(new String[languageCodeSet.size()]);
    }

    /**
     * Gets autoplay timer.
     *
     * @return long of autoplay timer in milliseconds.
     */
    @Override
    @Nonnull
    public long getAutoPlayTimerMs()
    {
        // Playback resources come from the current presentation's title and content type, so
        // before onPrepared or after stop this returns the ten-second default.
        long autoPlayTimerMs = DEFAULT_AUTO_PLAY_TIMER_MILLIS;
        final PlaybackResources playbackResources = getPlaybackResources();
        if (playbackResources != null && playbackResources.getAutoPlayTimerMs().isPresent()) {
            autoPlayTimerMs = playbackResources.getAutoPlayTimerMs().get();
        }
        return autoPlayTimerMs;
    }

    /**
     * Get the available subtitle manifest languages for both vod and live streams.
     *
     * @return String array of subtitle languages
     */
    @Override
    @Nonnull
    public String[] getAvailableSubtitleDisplayNames()
    {
        // The live path is taken for live streams and also for any stream whose controller
        // supports streaming subtitles; both branches dereference mVideoPresentation, and the live
        // test also dereferences mVideoPlayer.
        return shouldReturnLiveSubtitles() ?
                getAvailableLiveSubtitleDisplayNames() : getAvailableVODSubtitleManifestLanguages();
    }

    /**
     * Gets the credits timecode from the playback resources.
     *
     * @return long of the credit timestamp in milliseconds.
     */
    @Nonnull
    @Override
    public long getCreditsTimecode()
    {
        // Zero is returned when the resources or their credits timecode are missing.
        long creditsTimecode = 0;
        final PlaybackResources playbackResources = getPlaybackResources();
        if (playbackResources != null && playbackResources.getCreditsTimecode().isPresent()) {
            creditsTimecode = playbackResources.getCreditsTimecode().get();
        }
        return creditsTimecode;
    }

    @Override
    @Nullable
    public String getCurrentAudioTrackId() {
        // Live streams report the controller's current audio language. Other streams report the
        // explicitly chosen track id, else the id of a track flagged as default; null when neither
        // exists or the metadata cannot be read.
        String languageCode = null;
        synchronized (mMutex) {
            if (mVideoPlayer != null && mVideoPresentation != null) {
                if (mVideoPresentation.getSpecification().isLiveStream()) {
                    Optional<String> audioLanguageCodeOpt = mVideoPlayer.getPlaybackExperienceController().getCurrentAudioLanguage();
                    if (audioLanguageCodeOpt.isPresent()){
                        languageCode = audioLanguageCodeOpt.get();
                    }
                } else {
                    Optional<String> audioTrackIdOpt = mVideoPlayer.getPlaybackExperienceController().getAudioTrackId();
                    if (audioTrackIdOpt.isPresent()) {
                        languageCode = audioTrackIdOpt.get();
                    } else {
                        try {
                            List<AudioTrackMetadata> audioTrackList = mVideoPlayer.getPlaybackExperienceController().getAudioTrackMetadataList();
                            // Get the current default audio track
                            for (AudioTrackMetadata audioTrack : audioTrackList) {
                                // Without a break, the last track flagged default wins if several
                                // are flagged.
                                if (audioTrack.getIsDefaultAudioTrack()) {
                                    languageCode = audioTrack.getAudioTrackId();
                                }
                            }
                        } catch (IllegalPlayerStateException exception) {
                            DLog.errorf("IllegalPlayerStateException, can't retrieve current audio track.");
                        }
                    }
                }
            }
        }
        return languageCode;
    }

    /**
     * Get the current position of the stream.
     *
     * @return long current position of the stream in milliseconds
     */
    @Override
    public long getCurrentPosition()
    {
        // Zero when no player is set.
        synchronized (mMutex) {
            long currentPosition = 0;
            if (mVideoPlayer != null) {
                currentPosition = mVideoPlayer.getCurrentPosition();
            }
            return currentPosition;
        }
    }

    /**
     * Get the duration of the stream.
     *
     * @return long duration of the stream in milliseconds
     */
    @Override
    public long getDuration()
    {
        // Zero when no player is set.
        synchronized (mMutex) {
            long duration = 0;
            if (mVideoPlayer != null) {
                duration = mVideoPlayer.getDuration();
            }
            return duration;
        }
    }

    /**
     * Get the if the player is playing ad clips.
     *
     * @return Boolean if the player is playing ad clips
     */
    @Override
    public boolean getIsPlayingAds()
    {
        // Reflects only ad break callbacks seen so far; there is no synchronisation on this read.
        return mIsPlayingAds;
    }

    /**
     * Gets the channel name of the stream if it is a live stream.
     *
     * @return channel name, null if it's not a live stream.
     */
    @Override
    @Nullable
    public String getLiveChannelName() {
        // The channel name comes from the cached channel schedule; null is returned for non-live
        // streams, a cache miss, a missing schedule or a schedule without a name.
        if (mVideoPresentation.getSpecification().isLiveStream()) {
            final PlaybackResources playbackResources = getPlaybackResources();
            if (playbackResources != null && playbackResources.getChannelSchedule().isPresent()) {
                final ChannelScheduleModel channelSchedule = playbackResources.getChannelSchedule().get();
                if (channelSchedule.getChannelName().isPresent()) {
                    return channelSchedule.getChannelName().get();
                }
            }
        }

        return null;
    }

    /***
     * Returns subtitle URL.
     *
     * @param languageCode : Language code to list subtitle for (e.g. English)
     * @return url of the given language.
     ***/
    @Override
    @Nullable
    public String getSubtitleUrl(final String languageCode)
    {
        // Despite the parameter name, the argument is matched against each subtitle's display
        // name; the first match's URL is returned, and null when none matches.
        for (final Subtitle subtitle : getSubtitles()) {
            if (subtitle.getDisplayName().equals(languageCode)) {
                return subtitle.getURL();
            }
        }
        return null;
    }

    /**
     * Gets trickplay url of the media.
     *
     * @return String trickplay url of the media. HD resolution is preferred.
     */
    @Nullable
    @Override
    public String getTrickplayUrl() {
        // Returns null when resources are missing or hold no trickplay URLs.
        final PlaybackResources playbackResources = getPlaybackResources();
        if (playbackResources == null) {
            return null;
        }
        final ImmutableMultimap<String, String> trickplayUrls = playbackResources.getTrickplayUrls();

        if (trickplayUrls.isEmpty() || trickplayUrls.values().size() < 1) {
            return null;
        }
        // Try HD resolution first, then SD resolution
        final String resolution = trickplayUrls.get(TRICKPLAY_HD_RESOLUTION).asList().isEmpty()
            ? TRICKPLAY_SD_RESOLUTION
            : TRICKPLAY_HD_RESOLUTION;

        // Return the first element, should eventually return a list
        final List<String> resolutionUrls = trickplayUrls.get(resolution).asList();
        // Only the first URL for the chosen resolution is returned.
        return resolutionUrls.isEmpty() ? null : resolutionUrls.get(0);
    }

    /**
     * Pause the stream.
     */
    @Override
    public void pause()
    {
        // Ignored when no player is set.
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.pause();
            }
        }
    }

    /**
     * Play the stream.
     */
    @Override
    public void play() {
        // Surfaces are applied on every play call before start. initializeVideoOutput throws
        // NullPointerException if prepareAsync has not stored surfaces or onPrepared has not set a
        // presentation.
        initializeVideoOutput();
        resume();
    }

    /**
     * Prepare the video player asynchronously on a background thread. When prepareAsync exits, the media may
     * not be loaded; a PositanoEventListener is needed to be notified.
     *
     * @param titleId            title
     * @param contentType        type of content
     * @param startBookmarkMs    start bookmark
     * @param userWatchSessionId User watch session
     */
    @Override
    public void prepareAsync(@Nonnull final String titleId,
                             final ContentType contentType,
                             final long startBookmarkMs,
                             final String userWatchSessionId,
                             @Nonnull final Surface primarySurface,
                             @Nonnull final Surface adSurface) throws MediaException
    {
        // A null title or surface throws NullPointerException before anything is stored or locked.
        Objects.requireNonNull(titleId);
        Objects.requireNonNull(primarySurface);
        Objects.requireNonNull(adSurface);

        synchronized (mMutex) {
            // Surfaces are stored first so that play after onPrepared has them to render into.
            setPrimaryRenderingSurface(primarySurface);
            setAdEnabledRenderingSurface(adSurface);

            // A cache miss leaves playbackResources null, and each later use falls back to null,
            // zero or absent values.
            final PlaybackResources playbackResources = getPlaybackResources(titleId, contentType);
            // Live content starts at TimeSpan.MAX_VALUE; other content starts at the bookmark, so
            // 90000 ms becomes a 90-second start time.
            final TimeSpan startTime = ContentType.isLive(contentType) ? TimeSpan.MAX_VALUE : TimeSpan.fromMilliseconds(startBookmarkMs);
            // Duration is the cached runtime, e.g. 5400000 ms for ninety minutes, or zero on a
            // cache miss.
            final TimeSpan duration = playbackResources != null ?
                    TimeSpan.fromMilliseconds(playbackResources.getRuntimeMillis()) : TimeSpan.ZERO;

            final VideoSpecification videoSpecification = VideoSpecification.newBuilder()
                    .setTitleId(titleId)
                    .setAudioFormat(AudioFormat.STEREO)
                    .setContentType(contentType)
                    .setMediaQuality(MediaQuality.HIGHEST)
                    .setStartTime(startTime)
                    .setDuration(duration)
                    .setSyeUrls(playbackResources != null ? playbackResources.getSyeUrls().orNull() : null)
                    .setVCID(playbackResources != null && playbackResources.getResponseTitleRendition().isPresent()
                            ? playbackResources.getResponseTitleRendition().get().contentId.orNull() : null)
                    .build();

            final Optional<EntitlementType> adTreatment = playbackResources != null ? playbackResources.getEntitlementType() : Optional.absent();
            final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
            // The user's account id is the directed id passed with the ad treatment.
            final String directedId = user.isPresent() ? user.get().getAccountId() : DEFAULT_DIRECTED_ID;

            final VideoOptions.Builder videoOptionsBuilder = VideoOptions.newBuilder();
            // Ad treatment is set only when the resources give an entitlement type and the
            // directed id is non-empty; the enum's name is passed as the treatment string.
            if (adTreatment.isPresent() && !Strings.isNullOrEmpty(directedId)) {
                videoOptionsBuilder.setAdTreatment(adTreatment.get().name(), directedId);
            }

            // The watch session id is optional and is skipped when null or empty.
            if (!Strings.isNullOrEmpty(userWatchSessionId)) {
                videoOptionsBuilder.setUserWatchSessionId(userWatchSessionId);
            }

            final VideoOptions videoOptions = videoOptionsBuilder.build();

            // The cache hands out the presentation it prepared for this specification, else one it prepares now.
            mPresentationCache.acquireLock();
            final CachedVideoPresentation cachedPresentation;
            try {
                cachedPresentation = mPresentationCache.getPresentation(videoSpecification, videoOptions, user.get());
            } catch (final PrepareFailedException e) {
                // A failed preparation reaches the event listener as UNKNOWN_ERROR; the caller
                // sees a normal return, not an exception.
                onError(PlayerErrorCode.UNKNOWN_ERROR);
                return;
            }
            final VideoPresentation videoPresentation = cachedPresentation.getPresentation();

            final AdEnabledVideoPresentation adEnabledVideoPresentation =
                    CastUtils.castTo(videoPresentation, AdEnabledVideoPresentation.class);

            // The cache prepared the AdEnabledVideoPresentation with its ads, so that we can retrieve the ad plan and
            // query it during playback
            if (adEnabledVideoPresentation != null) {
                // Ad break and clip callbacks of an ad-enabled presentation are sent to this
                // object, which forwards them to mAdEventListener.
                adEnabledVideoPresentation.setAdEventListener(this);
            }
            // Events the presentation has already raised, such as onPrepared, are replayed to this
            // object, so preparation finished before this call still reaches onPrepared and
            // onStarted.
            cachedPresentation.registerListenerAndReplayEvents(this);
        }
    }

    /**
     * Register for listening for subtitles check for active subtitles.
     *
     * @param subtitlesListener subtitles listener callback.
     */
    @Override
    public void registerListener(@Nonnull final SubtitlesListener subtitlesListener)
    {
        // Ignored when no player is set, so a subtitle listener registered before onPrepared is
        // not kept.
        Objects.requireNonNull(subtitlesListener);

        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPlaybackExperienceController().registerSubtitleListener(subtitlesListener);
            }
        }
    }

    /**
     * Remove playback buffer event listener.
     *
     * @param eventListener Listener to remove
     */
    @Override
    public void removeListener(@Nonnull final BufferEventListener eventListener)
    {
        // Whatever listener is passed, the single stored buffer listener is cleared and this
        // object is removed from the player, ending buffer forwarding.
        Objects.requireNonNull(eventListener);

        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.removeListener(this);
            }
        }
        mBufferEventListener = null;
    }

    /**
     * Remove an ad error listener.
     *
     * @param eventListener Listener to remove
     */
    @Override
    public void removeListener(@Nonnull final AdEventListener eventListener)
    {
        Objects.requireNonNull(eventListener);

        // Clears the single ad listener regardless of which listener is passed.
        mAdEventListener = null;
    }

    /**
     * Resume player after pausing the playback.
     */
    @Override
    public void resume()
    {
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                // Resume maps to the player's start, which play also reaches after setting the
                // surfaces.
                mVideoPlayer.start();
            }
        }
    }

    /**
     * Seek to the specified time given in milliseconds.
     *
     * @param positionMillis    Position in milliseconds
     */
    @Override
    public void seekTo(final long positionMillis)
    {
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                // Position is passed through unchanged in milliseconds; ignored when no player is
                // set.
                mVideoPlayer.seekTo(positionMillis);
            }
        }
    }

    /**
     * Sets audio track of the stream.
     *
     * @param languageCode String id of target audio track.
     */
    @Override
    public void setAudioTrack(@Nonnull final String languageCode)
    {
        // Live streams pass the code straight to changeAudio with the final flag true. Other
        // streams search the track metadata for a matching non-empty id and pass that track's
        // language code with the flag false; an unknown id changes nothing.
        synchronized (mMutex) {
            if (mVideoPlayer != null && mVideoPresentation != null) {
                if (mVideoPresentation.getSpecification().isLiveStream()) {
                    PlaybackExperienceController playbackExperienceController = mVideoPlayer.getPlaybackExperienceController();
                    playbackExperienceController.changeAudio(languageCode, null, languageCode, true);
                } else {
                    try {
                        List<AudioTrackMetadata> audioTrackList = mVideoPlayer.getPlaybackExperienceController().getAudioTrackMetadataList();
                        for (AudioTrackMetadata audioTrack : audioTrackList) {
                            // check if audio track exist
                            boolean isAudioTrackIdNotEmpty = !audioTrack.getAudioTrackId().isEmpty();
                            if (isAudioTrackIdNotEmpty && audioTrack.getAudioTrackId().equals(languageCode)) {
                                mVideoPlayer.getPlaybackExperienceController().changeAudio(languageCode, null, audioTrack.getLanguageCode(), false);
                            }
                        }
                    } catch (IllegalPlayerStateException exception) {
                        DLog.errorf("IllegalPlayerStateException, can't set audio language.");
                    }
                }
            }
        }
    }

    /**
     * Set the event listener for listening to events from the player.
     *
     * @param eventListener    the event listener to be used
     */
    @Override
    public void setEventListener(@Nonnull final PositanoVideoPlayerEventListener eventListener)
    {
        mPositanoVideoPlayerEventListener = Objects.requireNonNull(eventListener);
    }

    @Override
    public void setWANStreamingStatus(final boolean streamingStatus) {
        // The choice is kept in the field, saved in PlaybackConfig and then pushed to the
        // controller if a player exists.
        mWANStreamingStatus = streamingStatus;
        PlaybackConfig.getInstance().setIsWANStreamingEnabledByUser(mWANStreamingStatus);
        setWANStreamingStatus();
    }

    /**
     * Start to download committed.
     * display name
     * @param displayName : Display name for the language to download
     */
    @Override
    public void startDownload(final String displayName)
    {
        // The display name is turned into a live language code through LiveLanguageConfig; an
        // unknown name, or no player, starts nothing.
        Objects.requireNonNull(displayName);

        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                final String languageCode = getLiveLanguageCode(displayName);
                if (languageCode != null) {
                    mVideoPlayer.getPlaybackExperienceController().startSubtitleDownload(languageCode);
                }
            }
        }
    }

    /**
     * Releases resources associated with the player.
     */
    @Override
    public void stop()
    {
        // Live streams stop the stream refresher started in onPrepared, then the cache destroys
        // the presentation and the field is cleared.
        synchronized (mMutex) {
            if (mVideoPresentation != null) {
                if (mVideoPresentation.getSpecification().isLiveStream()) {
                    mStreamRefresher.stopRefresh();
                }
                // The cache that handed the presentation out terminates it.
                mPresentationCache.destroyPresentation(true, mVideoPresentation.getSpecification().isEmbedded());
                // After this, getters that test mVideoPresentation return their defaults.
                releaseVideoPresentation();
            }
            // Runs whether or not a presentation existed, pairing with the lock taken in
            // prepareAsync.
            mPresentationCache.releaseLock();
            // The connectivity callback registered in onPrepared is removed here.
            mNetworkConnectionManager.unregisterListener(mConnectivityCallback);
        }
    }

    /**
     * Stop previous downloading task.
     */
    @Override
    public void stopDownload()
    {
        // Ignored when no player is set.
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPlaybackExperienceController().stopSubtitleDownload();
            }
        }
    }

    /**
     * Returns null when there is no player; callers here reach it only through the live subtitle
     * path.
     */
    private Set<String> getAvailableLiveManifestLanguages()
    {
        if (mVideoPlayer != null) {
            return mVideoPlayer.getPlaybackExperienceController().getAvailableSubtitleLanguageCodes();
        }
        return null;
    }

    /**
     * Each manifest code is lowercased with the default locale before lookup, and codes without a
     * mapping leave null entries. Codes EN and xx with only en mapped to English give [English,
     * null].
     */
    private String[] getAvailableLiveSubtitleDisplayNames()
    {
        final Set<String> availableLiveManifestLanguages = getAvailableLiveManifestLanguages();
        String[] availableDisplayNames = new String[availableLiveManifestLanguages.size()];

        int index = 0;
        for (String languageCode : availableLiveManifestLanguages) {
            String displayName = LiveLanguageConfig.getInstance().getDisplayNameMapping().get(languageCode.toLowerCase(Locale.getDefault()));
            availableDisplayNames[index++] = displayName;
        }
        return availableDisplayNames;
    }

    /**
     * Returns display names in the order of the cached subtitle list, or an empty array when
     * resources are missing.
     */
    private String[] getAvailableVODSubtitleManifestLanguages() {
        final List<Subtitle> subtitleList = getSubtitles();
        final String[] displayNameList = new String[subtitleList.size()];

        int i = 0;
        for (Subtitle subtitle : subtitleList) {
            displayNameList[i++] = subtitle.getDisplayName();
        }
        return displayNameList;
    }

    /**
     * Searches the display-name mapping for the first entry, in map order, whose value equals the
     * name, then maps that key through the language-code mapping. A name missing from the first
     * map, or a key missing from the second, gives null.
     */
    private String getLiveLanguageCode(final String displayName)
    {
        final Map<String, String> displayNameMapping = LiveLanguageConfig.getInstance().getDisplayNameMapping();
        String languageCode = null;
        for (Map.Entry<String, String> entry : displayNameMapping.entrySet()) {
            if (entry.getValue().equals(displayName)) {
                languageCode = entry.getKey();
                break;
            }
        }

        if (languageCode != null) {
            final Map<String, String> languageCodeMapping = LiveLanguageConfig.getInstance().getLanguageCodeMapping();
            if (languageCodeMapping.containsKey(languageCode)) {
                return languageCodeMapping.get(languageCode);
            }
        }
        return null;
    }

    /**
     * Uses the current presentation's title and content type; null before onPrepared and after
     * stop.
     */
    @Nullable
    private PlaybackResources getPlaybackResources() {
        if (mVideoPresentation != null) {
            return getPlaybackResources(mVideoPresentation.getSpecification().getTitleId(), mVideoPresentation.getSpecification().getContentType());
        }
        return null;
    }

    /**
     * Each call builds a streaming playback request for the current household user and asks the
     * playback item cache; null on a cache miss.
     */
    @Nullable
    private PlaybackResources getPlaybackResources(
            @Nonnull final String titleId, @Nonnull final ContentType contentType) {
        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        final PlaybackCacheRequest request = new PlaybackCacheRequest(
                titleId, VideoMaterialTypeUtils.fromPlayersContentType(contentType), user.get(),
                ConsumptionType.Streaming, XRayPlaybackMode.PLAYBACK);
        final Optional<PlaybackResources> cacheResult = mPlaybackItemCache.getResources(request);

        return cacheResult.orNull();
    }

    /**
     * Returns a new list holding the cached subtitles, empty when there are no resources, so
     * callers can iterate it without a null check.
     */
    private List<Subtitle> getSubtitles() {
        final List<Subtitle> subtitleList = Lists.newArrayList();
        final PlaybackResources playbackResources = getPlaybackResources();
        if (playbackResources != null) {
            final List<Subtitle> subtitlesList = playbackResources.getSubtitles();
            subtitleList.addAll(subtitlesList);
        }
        return subtitleList;
    }

    /**
     * The precondition checks run before the mutex is taken, so a missing surface or presentation
     * throws NullPointerException at once.
     */
    private void initializeVideoOutput()
    {
        Objects.requireNonNull(mPrimaryRenderingSurface);
        Objects.requireNonNull(mAdEnabledRenderingSurface);
        Objects.requireNonNull(mVideoPresentation);

        synchronized (mMutex) {
            VideoRenderingSettings primaryRenderingSettings = new VideoRenderingSettings(mPrimaryRenderingSurface);
            VideoRenderingSettings adEnabledRenderingSettings = new VideoRenderingSettings(mAdEnabledRenderingSurface);

            final AdEnabledVideoPresentation adEnabledVideoPresentation =
                    CastUtils.castTo(mVideoPresentation, AdEnabledVideoPresentation.class);

            if (adEnabledVideoPresentation != null) {
                // Ad-enabled presentations get the primary and ad surfaces; other presentations
                // get only the primary one.
                adEnabledVideoPresentation.setRenderingSettings(primaryRenderingSettings, adEnabledRenderingSettings);
            } else {
                mVideoPresentation.setRenderingSettings(primaryRenderingSettings);
            }
        }
    }

    /**
     * @param errorCode Positano ErrorCode returned to playerErrorCode
     */
    private void onError(@Nonnull final PlayerErrorCode errorCode)
    {
        // The error is dropped when no event listener is set.
        if (mPositanoVideoPlayerEventListener != null) {
            mPositanoVideoPlayerEventListener.onError(errorCode);
        }
    }

    /**
     * Converts video player's errorCode to positano ErrorCode
     * @param errorCode MediaErrorCode returned by all events
     */
    private void onError(@Nonnull final MediaErrorCode errorCode)
    {
        // Codes not matched below become UNKNOWN_ERROR; for example CDN_ERROR and NETWORK_ERROR
        // both become NETWORK_ERROR, and NOT_ENTITLED becomes USER_NOT_ENTITLED.
        PlayerErrorCode positanoError = PlayerErrorCode.UNKNOWN_ERROR;
        if (errorCode == StandardErrorCode.NETWORK_ERROR || errorCode == StandardErrorCode.CDN_ERROR) {
            positanoError = PlayerErrorCode.NETWORK_ERROR;
        } else if (errorCode == StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR) {
            positanoError = PlayerErrorCode.ANDROID_MEDIAPLAYER_ERROR;
        } else if (errorCode == StandardErrorCode.NOT_ENTITLED) {
            positanoError = PlayerErrorCode.USER_NOT_ENTITLED;
        } else if (errorCode == StandardErrorCode.DATA_CONNECTION_UNAVAILABLE) {
            //offline connection
            positanoError = PlayerErrorCode.DATA_CONNECTION_UNAVAILABLE;
        } else if (errorCode == StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT) {
            positanoError = PlayerErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT;
        } else if (errorCode == ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS) {
            positanoError = PlayerErrorCode.NO_AVAILABLE_ONLINE_STREAMS;
        }
        onError(positanoError);
    }

    /**
     * Only the presentation field is cleared here.
     */
    void releaseVideoPresentation() {
        mVideoPresentation = null;
    }

    /**
     * Acts only when the network type changes. It pushes the WAN status to the player again, then
     * restricts playback to buffered content on WAN or no connection when WAN streaming is off; on
     * any other type it lifts the restriction.
     */
    protected void onNetworkConnectivityChanged(final DetailedNetworkInfo oldInfo,
                                                final DetailedNetworkInfo newInfo) {
        NetworkType oldNetworkType = oldInfo.getNetworkType();
        NetworkType newNetworkType = newInfo.getNetworkType();
        if (oldNetworkType != newNetworkType) {
            setWANStreamingStatus();
            if (newNetworkType == NetworkType.WAN || newNetworkType == NetworkType.NO_CONNECTION) {
                setRestrictPlaybackToBufferedContent(!mWANStreamingStatus);
            }  else {
                setRestrictPlaybackToBufferedContent(false);
            }
        }
    }

    /**
     * The boolean is autoboxed for requireNonNull, so the check itself cannot fail.
     */
    private void setIsPlayingAds(@Nonnull boolean isPlayingAds) {
        mIsPlayingAds = Objects.requireNonNull(isPlayingAds);
    }

    /**
     * Ignored when no player is set.
     */
    private void setRestrictPlaybackToBufferedContent(boolean restrictPlaybackToBufferedContent) {
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(restrictPlaybackToBufferedContent);
            }
        }
    }

    /**
     * Sends the stored WAN choice to the player's controller; ignored when no player is set.
     */
    private void setWANStreamingStatus() {
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPlaybackExperienceController().setWANStreamingStatus(mWANStreamingStatus);
            }
        }
    }

    /**
     * Delegates connectivity changes to onNetworkConnectivityChanged; registered in onPrepared and
     * unregistered in stop.
     */
    private final ConnectivityChangeListener mConnectivityCallback = new ConnectivityChangeListener() {
        @Override
        public void onConnectionChange(DetailedNetworkInfo previousNetworkInfo, DetailedNetworkInfo currentNetworkInfo) {
            onNetworkConnectivityChanged(previousNetworkInfo, currentNetworkInfo);
        }
    };

    /**
     * Added to the player in onPrepared; it routes player errors into the outer error mapping and
     * ends the cyclic media event reporting on termination.
     */
    @VisibleForTesting
    static class PositanoPlaybackEventListener implements PlaybackEventListener {
        private PositanoVideoPlayerImpl mPositanoPlayer;

        public PositanoPlaybackEventListener(PositanoVideoPlayerImpl player) {
            mPositanoPlayer = Objects.requireNonNull(player);
        }

        /**
         * Called when playback has been terminated.
         */
        @Override
        public void onTerminated() {
            // Pairs with onPlaybackStarted called from the outer onStarted.
            AloysiusCyclicEventMasterController.getInstance().onPlaybackStopped();
        }

        /**
         * Called when playbacks' stream has started and playback is now taking place.
         *
         * @param playbackDataSource the data source used for this playback
         */
        @Override
        public void onStarted(@Nonnull final PlaybackDataSource playbackDataSource) {}

        @VisibleForTesting
        @Override
        public void onError(@Nonnull final MediaErrorCode mediaErrorCode) {
            // Goes through the MediaErrorCode mapping before reaching the event listener.
            mPositanoPlayer.onError(mediaErrorCode);
        }
        @Override
        public void onCompletion() {}
        @Override
        public void onPrepared(@Nonnull final PlaybackDataSource playbackDataSource) {}
    }

    /**
     * Added only for live streams; it starts the schedule loop when playback starts and stops it
     * when playback stops.
     */
    static class PositanoPlaybackStateEventListener implements PlaybackStateEventListener {

        private LoopRunner mLoopRunner;

        public PositanoPlaybackStateEventListener(@Nonnull LoopRunner loopRunner) {
            mLoopRunner = Objects.requireNonNull(loopRunner);
        }

        @Override
        public void onSeekStart(@Nonnull final TimeSpan total, @Nonnull final PlaybackEventContext context) {}
        @Override
        public void onSeekEnd(@Nonnull final PlaybackEventContext context) {}
        @Override
        public void onStart(@Nonnull final PlaybackEventContext context) {
            // Covers playback starts seen after onPrepared registered this listener; an earlier
            // start is covered by the outer onStarted.
            mLoopRunner.start();
        }
        @Override
        public void onStop(@Nonnull final PlaybackEventContext context) {
            mLoopRunner.stop();
        }
        @Override
        public void onPause(@Nonnull final PlaybackEventContext context) {}
        @Override
        public void onResume(@Nonnull final PlaybackEventContext context) {}
    }

    void setPrimaryRenderingSurface(@Nonnull final Surface primaryRenderingSurface) {
        // Each setter rejects null with NullPointerException, so a setter call never leaves its
        // field null.
        mPrimaryRenderingSurface = Objects.requireNonNull(primaryRenderingSurface);
    }

    void setAdEnabledRenderingSurface(@Nonnull final Surface adEnabledRenderingSurface) {
        mAdEnabledRenderingSurface = Objects.requireNonNull(adEnabledRenderingSurface);
    }

    void setVideoPresentation(@Nonnull final VideoPresentation videoPresentation) {
        mVideoPresentation = Objects.requireNonNull(videoPresentation);
    }

    void setVideoPlayer(@Nonnull final VideoPlayer videoPlayer) {
        mVideoPlayer = Objects.requireNonNull(videoPlayer);
    }

    /**
     * @param playbackDataSource Not used
     */
    @Override
    public void onPrepared(@Nonnull final VideoPresentation presentation,
                           @Nonnull final PlaybackDataSource playbackDataSource) {
        // Presentation and player are stored first because CheckForScheduleItem and every listener
        // registration below use mVideoPlayer. The event listener's onPrepared comes last, after
        // all player listeners are attached.
        Objects.requireNonNull(presentation);
        Objects.requireNonNull(playbackDataSource);

        synchronized (mMutex) {
            setVideoPresentation(presentation);
            setVideoPlayer(mVideoPresentation.getPlayer());
            // From here, network type changes update the WAN status and the buffered-content
            // restriction.
            mNetworkConnectionManager.registerListener(mConnectivityCallback);

            if (mVideoPresentation.getSpecification().isLiveStream()) {
                // Setup LoopRunner to check periodically for schedule item updates.
                // Note: mVideoPlayer must be set before CheckForScheduleItem is created
                mCheckForScheduleItem = new CheckForScheduleItem(this, mVideoPlayer);
                // A missing channel schedule is passed to the refresher as an absent Optional.
                PlaybackResources playbackResources = getPlaybackResources();
                Optional<ChannelScheduleModel> channelSchedule = Optional.absent();
                if (playbackResources != null && playbackResources.getChannelSchedule().isPresent() ) {
                    channelSchedule = Optional.of(playbackResources.getChannelSchedule().get());
                }

                mStreamRefresher.startRefresh(mCheckForScheduleItem, mVideoPresentation.getSpecification().getTitleId(),
                        channelSchedule, mVideoPresentation.getSpecification().getContentType());
                // The loop is created but not started here; onStarted or the state listener's
                // onStart starts it.
                mLoopRunner = mLoopRunnerFactory.newLoopRunner(LIVE_SCHEDULE_ITEM_POLL_MILLIS, mCheckForScheduleItem);
                mVideoPlayer.addListener(new PositanoPlaybackStateEventListener(mLoopRunner));
            }
            // Player errors and termination now reach this object for every stream type.
            mVideoPlayer.addListener(new PositanoPlaybackEventListener(this));
            // A buffer listener added before the player existed is connected here.
            if (mBufferEventListener != null) {
                mVideoPlayer.addListener(this);
            }

            if (mPositanoVideoPlayerEventListener != null) {
                mPositanoVideoPlayerEventListener.onPrepared(this);
            }
        }
    }

    @Override
    public void onStarted(@Nonnull final VideoPresentation presentation, @Nonnull final PlaybackDataSource playbackDataSource) {
        // The presentation cache replays this after onPrepared. A live player that starts as it prepares sent its
        // own onStart before onPrepared added the schedule loop's listener, so the loop starts here, and so does the
        // media events' cyclic reporting (until the player's onTerminated).
        AloysiusCyclicEventMasterController.getInstance().onPlaybackStarted();
        // The loop starts only for live streams that built one in onPrepared.
        synchronized (mMutex) {
            if (mLoopRunner != null && presentation.getSpecification().isLiveStream()) {
                mLoopRunner.start();
            }
        }
    }

    @Override
    public void onCompletion(@Nonnull final VideoPresentation presentation) {
        // Dropped when no event listener is set.
        if (mPositanoVideoPlayerEventListener != null) {
            mPositanoVideoPlayerEventListener.onCompletion(this);
        }
    }

    @Override
    public void onError(@Nonnull final VideoPresentation presentation, @Nonnull final MediaErrorCode errorCode) {
        // Uses the same mapping as player errors.
        onError(errorCode);
    }

    /**
     * No action; termination is reported through the playback event listener added in onPrepared.
     */
    @Override
    public void onTerminated() {

    }

    /**
     * A break already marked played changes nothing and notifies nobody. Otherwise the flag is set
     * and the listener gets the break length in milliseconds, e.g. 30000 for a 30-second break.
     */
    @Override
    public void onBeginAdBreak(@Nonnull final AdBreak adBreak) {
        // skip played ad break
        if (!adBreak.isPlayed()) {
            setIsPlayingAds(true);
            if (mAdEventListener != null) {
                mAdEventListener.onBeginAdBreak(adBreak.getDuration().getTotalMilliseconds());
            }
        }
    }

    @Override
    public void onBeginAdClip(@Nonnull final AdClip adClip) {
        // no action
    }

    @Override
    public void onAdBreakError(@Nonnull final AdBreak adBreak, @Nonnull final AdError adError) {
        // The flag is cleared before notifying, so getIsPlayingAds already reads false inside the
        // listener's callback.
        setIsPlayingAds(false);
        if (mAdEventListener != null) {
            mAdEventListener.onAdBreakError();
        }
    }

    @Override
    public void onAdClipError(@Nonnull final AdClip adClip, @Nonnull final AdError adError) {
        // currently AdEventListener does not support

    }

    @Override
    public void onEndAdClip(@Nonnull final AdClip adClip) {
        // no action
    }

    @Override
    public void onEndAdBreak(@Nonnull final AdBreak adBreak) {
        // The flag is cleared even when the matching begin was skipped for a played break.
        setIsPlayingAds(false);
        if (mAdEventListener != null) {
            mAdEventListener.onEndAdBreak();
        }
    }

    @Override
    public void onScheduleItemChanged(Optional<ScheduleItem> previous, Optional<ScheduleItem> newScheduleItem) {
        // Any playback restriction other than NONE on the new item terminates the player and
        // reports LIVE_PARENTAL_CONTROL; an absent item or restriction model does nothing.
        if (newScheduleItem.isPresent() && newScheduleItem.get().getRestrictionModel().isPresent()
                && newScheduleItem.get().getRestrictionModel().get().getPlaybackRestriction()
                != RestrictionType.NONE) {
            // Terminate the player in case of Parental Control.
            mVideoPlayer.terminate(false, null);
            onError(PlayerErrorCode.LIVE_PARENTAL_CONTROL);
        }
    }

    @Override
    public void onBufferStart(@Nonnull final PlaybackBufferEventType bufferEventType,
                              @Nonnull final PlaybackEventContext context,
                              @Nullable final String message) {
       // Forwarded without the event type, context or message.
       if (mBufferEventListener != null) {
           mBufferEventListener.onBufferStart();
       }
    }

    @Override
    public void onBufferEnd(@Nonnull final PlaybackBufferEventType bufferEventType,
                            @Nonnull final PlaybackEventContext context) {
        // Forwarded without the event type or context.
        if (mBufferEventListener != null) {
            mBufferEventListener.onBufferEnd();
        }
    }

    @Override
    public void onBufferProgress(float percentComplete) {
        // no action
    }

    /**
     * Signal the playback player that the current subtitle callback has been completed.
     */
    @Override
    public void onSubtitleCallbackComplete() {
        // Ignored when no player is set.
        synchronized (mMutex) {
            if (mVideoPlayer != null) {
                mVideoPlayer.getPlaybackExperienceController().onSubtitlesCallbackComplete();
            }
        }
    }

    @Override
    public boolean isStreamingSubtitlesSupported()
    {
        // Checked without mMutex; false when no player is set.
        if (mVideoPlayer != null) {
            return mVideoPlayer.getPlaybackExperienceController().isStreamingSubtitlesSupported();
        }
        return false;
    }

    private boolean shouldReturnLiveSubtitles() {
        // Either condition sends subtitle queries down the live path.
        return mVideoPresentation.getSpecification().isLiveStream()
                || mVideoPlayer.getPlaybackExperienceController().isStreamingSubtitlesSupported();
    }

    /**
     * Sub class of Supplier for VideoPresentationFactorySupplier.
     */
    static class VideoPresentationFactorySupplier implements Supplier<VideoPresentationFactory> {
        private final MediaSystem mMediaSystem = MediaSystem.getInstance();

        @Nonnull
        @Override
        public VideoPresentationFactory get() {
            // Blocks until the media system is initialised, without reacting to thread interrupts,
            // then returns its factory.
            mMediaSystem.waitOnInitializationUninterruptibly();
            return mMediaSystem.getVideoPresentationFactory();
        }
    }

    /**
     * Sub class of Supplier for PlaybackMediaEventReportersFactorySupplier.
     */
    static class PlaybackMediaEventReportersFactorySupplier implements Supplier<PlaybackMediaEventReporters.Factory> {
        private final MediaSystem mMediaSystem = MediaSystem.getInstance();

        @Nonnull
        @Override
        public PlaybackMediaEventReporters.Factory get() {
            // Same wait as the presentation factory supplier, returning the media event reporters
            // factory instead.
            mMediaSystem.waitOnInitializationUninterruptibly();
            return mMediaSystem.getPlaybackMediaEventReportersFactory();
        }
    }
}
