/*
 * Prepares a video for playback as the PREPARING lifecycle state. doEnter reads a Prepare trigger
 * and picks a media source: a user download, a reused live cache session, a cache record, or URLs
 * from the policy manager. It then settles the renderer and DRM schemes, creates the engine and a
 * content session, begins the session, asks the engine to prepare content and acquires a license.
 * Results go into the shared session context for later states. onPreparedEvent handles the
 * engine's loaded event only while the active flag (set by doEnter, cleared by exit, guarded by
 * one mutex) is true.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * State in which a Video is being prepared for rendering from the moment
 * {@link PreparingState#doEnter(Trigger)} is called until the engine reports
 * that playback has loaded.
 */
@Deprecated
class PreparingState extends PlayerLifecycleState {
    /**
     * Limits the download lookup to downloads visible to the current household user.
     */
    private final DownloadFilterFactory mDownloadFilterFactory;
    /**
     * Taken from the session resources; it times the "Prepare" span and then the content session
     * begin span.
     */
    private final LifecycleProfiler mLifecycleProfiler;
    /**
     * Supplies the last resumable position that decides whether a VOD start time must be reset to
     * zero.
     */
    private final TimelineUtils mTimelineUtils;
    // This is set to false in exit() and whenever true is used to make a decision, must be set true by enter()
    private Boolean mIsStateActive = false;
    /**
     * Single lock used by doEnter, exit, onPreparedEvent and setIsStateActive, so every read and
     * write of the active flag happens under it.
     */
    private final Object mMutex = new Object();

    /**
     * Production constructor: uses a new TimelineUtils and the shared DownloadFilterFactory
     * instance.
     */
    public PreparingState(final PlayerLifecycleStateMachine inStateMachine, final PlaybackSessionResources inPlaybackSessionResources,
                          final PlaybackSessionContext inPlaybackSessionContext) {
        this(inStateMachine, inPlaybackSessionResources, inPlaybackSessionContext, new TimelineUtils(), DownloadFilterFactory.getInstance());
    }

    /**
     * Lets tests inject the timeline helper and filter factory; only the filter factory is
     * null-checked.
     */
    @VisibleForTesting
    public PreparingState(final PlayerLifecycleStateMachine inStateMachine, final PlaybackSessionResources inPlaybackSessionResources,
                          final PlaybackSessionContext inPlaybackSessionContext, final TimelineUtils inTimelineUtils,
                          @Nonnull final DownloadFilterFactory inDownloadFilterFactory) {
        super(inStateMachine, PlayerLifecycleState.Type.PREPARING, inPlaybackSessionResources, inPlaybackSessionContext);
        mTimelineUtils = inTimelineUtils;
        mDownloadFilterFactory = Preconditions.checkNotNull(inDownloadFilterFactory, "downloadFilterFactory");
        // Cached once so doEnter and the engine share the same profiler instance.
        mLifecycleProfiler = inPlaybackSessionResources.getLifecycleProfiler();
    }

    /**
     * Prepares the player to begin rendering the Video described by the
     * {@link Triggers.Prepare} trigger.
     *
     * @throws MediaException If the Video could not be prepared.
     */
    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> inTrigger) throws MediaException {
        // The profiler is bound to the playback reporter before the Prepare span starts; that span
        // ends just before the content session begins.
        mLifecycleProfiler.initialize(mPlaybackSessionResources.getEventReporter().getPlaybackReporter());
        mLifecycleProfiler.start(ProfilerTags.PREPARE_TAG);
        // Raised before the trigger is checked, so the flag is already true even if the check
        // below throws.
        synchronized (mMutex) {
            mIsStateActive = true;
        }
        // Any trigger other than Prepare fails here with IllegalArgumentException, after profiling
        // has already started.
        Preconditions.checkArgument(inTrigger instanceof Triggers.Prepare,
                "trigger must be instance of Triggers.Preparing.");

        // spec stays the requested specification; adjustments go into playbackSpec, but the
        // original start time is still used for the cache begin check, the audio check and the
        // resume comparison.
        final VideoSpecification spec = ((Triggers.Prepare) inTrigger).getSpec();
        // May be null; it is only passed through to the content session factory.
        final File videoStorage = ((Triggers.Prepare) inTrigger).getStoragePath();

        // The context receives the requested spec, not the adjusted playbackSpec built below.
        mPlaybackSessionContext.setVideoSpec(spec);

        final SmoothStreamingVideoPresentationEventReporter eventReporter
                = mPlaybackSessionResources.getEventReporter();

        // We must now bind our info reporter for direct events to
        // target the playback event tranport.
        eventReporter.bindForPlayback(mPlaybackSessionResources.getPlaybackEventTransport());

        // Supplies the title id and unique identifier for the initial loading event.
        final PlayableContent content = PlayableContent.newPlayableContent(spec);

        // Send an initial loading event for the video.
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new InitialLoadingEvent(
                spec.getStartTime(),
                content.getTitleId(),
                content.getUniqueIdentifier()));

        // Default source; a download, a reused live session or a cache hit below replaces it.
        PlaybackDataSource playbackDataSource = PlaybackDataSource.STREAMING;

        // Caller-supplied URLs win over cache record URLs; a download with its own URL and session
        // id, or a reused live session, replaces them.
        AudioVideoUrls audioVideoUrls = ((Triggers.Prepare) inTrigger).getAudioVideoUrls();
        // False only when a cached live session is reused; it later decides whether a
        // session-starting event is re-posted.
        final boolean isNewSession;

        // Resolve the renderer scheme and the DRM scheme it uses.
        final RendererSchemeType requestedRendererSchemeType = spec.getRendererSchemeTypeString() != null ? RendererSchemeType.fromSchemeString(
                spec.getRendererSchemeTypeString()).get() : null;
        // A null requested type lets the controller choose the scheme on its own.
        final RendererScheme rendererScheme =
                mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(requestedRendererSchemeType, null);
        // Starting values only; a download's DRM record, the TNF config and the DASH check below
        // may replace either one.
        DrmScheme drmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
        RendererSchemeType rendererSchemeType = rendererScheme.getSchemeType();

        // If we are about to play Dolby Digital Plus content, make sure it's supported.
        VideoSpecification playbackSpec;
        // Surround audio falls back to stereo when the evaluator reports no Dolby Digital Plus
        // support for the chosen renderer; a new spec is built, leaving spec untouched.
        if (spec.getAudioFormat().isSurroundSound() && !mPlaybackSessionResources.getPlaybackSupportEvaluator()
                .isDolbyDigitalPlusSupported(rendererSchemeType))
        {
            DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");
            playbackSpec = VideoSpecification.newBuilder(spec)
                    .setAudioFormat(AudioFormat.STEREO)
                    .build();
        }
        else { playbackSpec = spec; }

        // See if a download exists
        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();
        // May be absent; that does not stop preparation but makes licensing fail later with
        // AIV_DRM_USERID_NOT_PROVIDED.
        final Optional<User> currentUser = mPlaybackSessionResources.getIdentity().getHouseholdInfo().getCurrentUser();
        final Optional<UserDownload> download;

        // Downloaded trailers are never used.
        if (spec.isTrailer()) {
            download = Optional.absent();
        } else {
            // Looks up by title id, through the visibility filter for the current user.
            download = downloadManager.getDownloadForAsin(spec.getTitleId(),
                    mDownloadFilterFactory.visibleDownloadsForUser(currentUser));
        }

        // Check if we have a precached session
        final String offlineKeyId;
        // Stays null unless a cached live session is reused or a single-file session is created;
        // null means a new session is built below.
        ContentSession contentSession;
        final ContentSessionType contentSessionType;
        final DeliveryType deliveryType;

        // Traces only the download and cache lookups; the trace ends right after the branch.
        final TraceKey tracedCacheManagementSection = Profiler
                .beginTrace(Profiler.TraceLevel.CRITICAL, "PreparingState.cacheManagerBlockingCall");

        if (download.isPresent()) {
            final UserDownload userDownload = download.get();
            // Stored so the single-file check and the license error handler below can find the
            // download.
            mPlaybackSessionContext.setDownload(userDownload);

            playbackDataSource = PlaybackDataSource.DOWNLOADED;
            contentSession = null;
            deliveryType = DeliveryType.DOWNLOAD;

            // If the download has its own URL and session ID, play from those
            final Optional<String> url = userDownload.getUrl();
            final Optional<String> sessionId = userDownload.getSessionId();
            final ImmutableList<AudioTrackMetadata> metadataList = userDownload.getAudioTrackMetadataList();
            // Both a URL and a session id are required; with either missing, the caller's URLs or
            // the policy manager are used instead.
            if (url.isPresent() && sessionId.isPresent()) {
                audioVideoUrls =
                        new AudioVideoUrls(ImmutableList.of(new ContentUrl(url.get(), sessionId.get())),
                                metadataList,
                                null,
                                Collections.emptyMap(),
                                null,
                                null);
            }

            // We have a download, grab the mediaquality and update playback spec
            playbackSpec = VideoSpecification
                    .newBuilder(playbackSpec)
                    .setAudioFormat(userDownload.getAudioFormat())
                    .setMediaQuality(userDownload.getDownloadQuality())
                    .setMimeType("video/aiv-asin")
                    .setAudioTrackIds(userDownload.getAudioTrackIds())
                    .build();
            // Download case only: the key id and the schemes come from the stored DRM record, if
            // there is one.
            final Optional<DrmRecord> drmRecord = userDownload.getDrmRecord();
            if (drmRecord.isPresent()) {
                final DrmRecord record = drmRecord.get();
                // Passed to doLicensing later so it can reuse the offline key.
                offlineKeyId = record.getOfflineKeyId();
                // Update the DrmScheme and rendererSchemeType with the value used when the download was downloaded,
                // otherwise we are likely to download a license that won't work with the content that has been
                // downloaded.
                drmScheme = record.getDrmScheme();
                rendererSchemeType = record.getRendererSchemeType();
            } else {
                // Without a DRM record, licensing starts with no offline key id and the current
                // schemes.
                offlineKeyId = null;
            }
            isNewSession = true;
            // The session type goes to the URL policy manager and the session factory; downloads
            // use PROGRESSIVE_PLAYBACK.
            contentSessionType = ContentSessionType.PROGRESSIVE_PLAYBACK;
        } else {
            final ContentSession liveContentSession;
            contentSessionType = ContentSessionType.STREAMING;
            deliveryType = DeliveryType.STREAMING;

            // Only live titles use the live cache; it is notified first, then asked to pop a
            // session for the same title id.
            if (ContentType.isLive(playbackSpec.getContentType())) {
                mPlaybackSessionResources.getCacheManager().getLiveCache()
                        .notifyPlaybackPrepared(playbackSpec.getTitleId());

                final ContentSession cachedContentSession = mPlaybackSessionResources.getCacheManager().getLiveCache()
                        .popFromCache(playbackSpec.getTitleId());
                if (cachedContentSession != null) {
                    DLog.logf("Reusing the cached content session for live! titleId: %s", playbackSpec.getTitleId());
                    // The reused session's dispatcher is registered on this playback's content
                    // management bus so its events reach the current listeners.
                    cachedContentSession.getEventDispatcher().registerEventBusHandler(
                            mPlaybackSessionResources.getContentManagementEventBus());

                    isNewSession = false;
                    liveContentSession = cachedContentSession;
                    // Play from the urls of the cached session.
                    audioVideoUrls = cachedContentSession.getAudioVideoUrls();
                    // Can be refined below to FULLY_CACHED_SESSION_PRESTARTED when the cache
                    // record is a LIVE_CACHE record.
                    playbackDataSource = PlaybackDataSource.SESSION_PRESTARTED;
                } else {
                    isNewSession = true;
                    liveContentSession = null;
                }
            } else {
                isNewSession = true;
                liveContentSession = null;
            }

            contentSession = liveContentSession;

            // Queried for every streaming case; the status event is posted even when the record is
            // null or the spec is embedded.
            final CacheRecord cacheRecord = mPlaybackSessionResources
                    .getCacheManager()
                    .queryFor(playbackSpec);
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                    new CacheStatusEvent(playbackSpec, cacheRecord));

            // Embedded specs ignore the cache record entirely, so no offline key id is used.
            if (cacheRecord != null && !playbackSpec.isEmbedded()) {
                offlineKeyId = cacheRecord.getOfflineKeyId();

                // A record without URLs leaves both the URLs and the data source unchanged.
                if (cacheRecord.getAudioVideoUrls() != null) {
                    // URLs already known, from the trigger or a reused session, are kept.
                    if (audioVideoUrls == null) {
                        audioVideoUrls = cacheRecord.getAudioVideoUrls();
                    }
                    // Example: a LIVE_CACHE record with a reused session gives
                    // FULLY_CACHED_SESSION_PRESTARTED; with a new session it gives FULLY_CACHED.
                    if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
                        if (isNewSession) {
                            playbackDataSource = PlaybackDataSource.FULLY_CACHED;
                        } else {
                            playbackDataSource = PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED;
                        }
                    } else if (cacheRecord.beginsAtTimestamp(spec.getStartTime())) {
                        // Other records change the source only if they begin at the requested
                        // start time; otherwise it stays STREAMING or SESSION_PRESTARTED.
                        if (cacheRecord.getCacheState() == CacheRecord.RecordState.FULLY_CACHED) {
                            playbackDataSource = PlaybackDataSource.FULLY_CACHED;
                        } else {
                            playbackDataSource = PlaybackDataSource.PARTIALLY_CACHED;
                        }
                    }
                }
            } else {
                offlineKeyId = null;
            }
        }

        Profiler.endTrace(tracedCacheManagementSection);

        // Tell the reporter which DeliveryType it is reporting on.
        eventReporter.setDeliveryType(deliveryType);

        // Save the GUID for the user watch session ID for the current session
        final String userWatchSessionId = mPlaybackSessionResources.getEventReporter().getUserWatchSessionId();

        // If no content urls were found so far, ask the url policy manager for them.
        if (audioVideoUrls == null) {
            // Reached only when no earlier source gave URLs; it receives the session type and the
            // possibly record-derived renderer scheme.
            audioVideoUrls = mPlaybackSessionResources
                    .getContentUrlPolicyManager()
                    .getAudioVideoUrls(playbackSpec, contentSessionType, userWatchSessionId,
                            mPlaybackSessionResources.getEventReporter().getPlaybackReporter(), rendererSchemeType);
        }

        // Uses playbackSpec's track ids, which in the download case are the download's own ids.
        String defaultLanguageCode = AudioTrackUtils.getDefaultLanguageCode(
                playbackSpec.getAudioTrackIds(), audioVideoUrls.getAudioTrackMetadataList());
        eventReporter.setAudioLanguage(defaultLanguageCode);

        // The first content URL alone decides TNF and DASH handling, so at least one URL must be
        // present.
        final ContentUrl contentUrl = audioVideoUrls.getContentUrls().get(0);
        // For TNF either flag forces Widevine, even over a scheme recorded with a download.
        if (contentUrl.isTnf() && (mPlaybackSessionResources.getPlaybackConfig().shouldUseWidevineForTnf() ||
                mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf())) {
            DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
            drmScheme = DrmScheme.WIDEVINE;
        }
        // When both TNF renderer flags are set, OMXIL wins; MediaCodec/MediaDrm applies only if
        // the OMX flag is off.
        if (contentUrl.isTnf()) {
            if (mPlaybackSessionResources.getPlaybackConfig().shouldForceOmxForTnf()) {
                rendererSchemeType = RendererSchemeType.OMXIL;
            } else if (mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf()) {
                rendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
            }
        }
        boolean isDash = ContentUrl.isDashUrl(contentUrl);
        // Runs after the TNF override. Example: a TNF URL that is not DASH, with the Widevine flag
        // on, goes Widevine and then back to PlayReady.
        if (!isDash && drmScheme == DrmScheme.WIDEVINE) {
            DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
            drmScheme = DrmScheme.PLAYREADY;
        }

        // Create the video playback engine and save it in the session context
        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSessionResources
            .getVideoPlaybackEngineFactory()
            .createVideoPlaybackEngine(
                    rendererSchemeType,
                    drmScheme,
                    mPlaybackSessionResources.getMediaEventReportersMain().getPlaybackReporter(),
                    mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter());
        // Stored in the context before initialization, so later states can reach the engine even
        // if a later step throws.
        mPlaybackSessionContext.setPlaybackEngine(videoPlaybackEngine);
        // Uses playbackSpec's audio format, which may be the stereo fallback or the download's
        // format.
        videoPlaybackEngine.initialize(playbackSpec.getAudioFormat());

        videoPlaybackEngine.setSubtitlesEngine(mPlaybackSessionResources.getSubtitlesEngine());
        videoPlaybackEngine.setLifecycleProfiler(mLifecycleProfiler);

        // DASH downloads stored as a single file get their own content session.
        if (isDash
                && mPlaybackSessionContext.getDownload() != null
                && mPlaybackSessionContext.getDownload().getDownloadStoreType() == DownloadStoreType.SINGLE_FILE)
        {
            // Single-file DASH downloads use a separate factory method that takes no live window,
            // URL set id or event bus; this replaces any session chosen above.
            contentSession = mPlaybackSessionResources
                    .getContentSessionFactory()
                    .newSingleFileContentSession(playbackSpec,
                            videoStorage,
                            contentSessionType,
                            audioVideoUrls,
                            drmScheme,
                            rendererSchemeType,
                            mLifecycleProfiler,
                            mPlaybackSessionResources.getEventReporter().getPlaybackReporter());

        } else if (contentSession == null) {
            // Builds a streaming or download session only when none was reused; it receives the
            // trigger's URL set id and the live window duration.
            contentSession = mPlaybackSessionResources.getContentSessionFactory()
                    .newContentSession(playbackSpec,
                            videoStorage,
                            contentSessionType,
                            audioVideoUrls,
                            drmScheme,
                            rendererSchemeType,
                            mLifecycleProfiler,
                            mPlaybackSessionResources.getLiveWindowDuration(),
                            ((Triggers.Prepare) inTrigger).getUrlSetId(),
                            mPlaybackSessionResources.getContentManagementEventBus(),
                            mPlaybackSessionResources.getEventReporter().getPlaybackReporter());
        }

        // Write the final DRM Scheme and Renderer Scheme to the session context
        mPlaybackSessionContext.setDrmScheme(drmScheme);
        // Written after all overrides, so the context holds the schemes the engine and session
        // actually use.
        mPlaybackSessionContext.setRendererSchemeType(rendererSchemeType);

        // We can now get an event dispatcher from the session and bind our
        // info reporter and content adapter to it.
        final EventDispatcher contentSessionEventDispatcher = contentSession.getEventDispatcher();
        // The session's dispatcher is only known here, so reporter and adapter binding must follow
        // session creation.
        eventReporter.bindForContentSession(contentSessionEventDispatcher);
        mPlaybackSessionResources.getContentEventAdapter().initialize(contentSessionEventDispatcher);

        // Set before begin; it may still be changed to FULLY_CACHED_NO_AUDIO below.
        mPlaybackSessionContext.setDataSource(playbackDataSource);
        mPlaybackSessionContext.setContentSession(contentSession);

        // The Prepare span ends here; CS.begin ends only on the active path below.
        mLifecycleProfiler.end(ProfilerTags.PREPARE_TAG);
        mLifecycleProfiler.start(ProfilerTags.CONTENT_SESSION_BEGIN);
        contentSession.begin();

        // A restarting session makes doEnter return without preparing the engine, registering for
        // the loaded event or licensing.
        if (!contentSession.isRestarting()) {
            // After begin, a session that is neither restarting nor active counts as failed, and
            // the else branch throws.
            if (contentSession.isActive()) {
                // A reused cached session has already started, so announce it again.
                if (!isNewSession) {
                    // Re-posted so listeners on this playback hear a start they missed when the
                    // session first began.
                    contentSessionEventDispatcher.postEvent(
                            new ContentEventSessionStarting(
                                    contentSession.getContext(),
                                    contentSession.getProtocol(),
                                    contentSession.getContentUrlSelector().getCurrentContentUrl()));
                }

                // For live streams the session's current audio language is mapped through
                // LiveLanguageConfig and replaces the default set earlier; an unmapped code yields
                // null.
                if (contentSession.getContext().getSpecification().isLiveStream()) {
                    Map<String, String> languageCodeMapping = LiveLanguageConfig.getInstance().getLanguageCodeMapping();
                    final String preferredLanguage = languageCodeMapping.get(contentSession.getCurrentAudioLanguage());
                    mPlaybackSessionResources.getEventReporter().setAudioLanguage(preferredLanguage);
                }

                mLifecycleProfiler.end(ProfilerTags.CONTENT_SESSION_BEGIN);

                // For fully cached VOD content, check that the audio is cached too
                if (!ContentType.isLive(playbackSpec.getContentType()) &&
                        playbackDataSource == PlaybackDataSource.FULLY_CACHED &&
                        !contentSession.verifyAudioCachedContent(spec.getStartTime().getTotalNanoSeconds())) {
                    // Example: VOD marked FULLY_CACHED whose audio at the requested start is not
                    // cached becomes FULLY_CACHED_NO_AUDIO, and the context is updated again.
                    playbackDataSource = PlaybackDataSource.FULLY_CACHED_NO_AUDIO;
                    mPlaybackSessionContext.setDataSource(playbackDataSource);
                }

                final ContentSessionContext context = contentSession.getContext();

                // If the start time is past the last resumable position, start from zero
                if (!context.getSpecification().isLiveStream() && mTimelineUtils.getLastResumablePosition(contentSession).compareTo(spec.getStartTime()) < 0) {
                    // Example: a requested start of 50 minutes with a last resumable position of
                    // 40 minutes restarts playback at zero.
                    playbackSpec = VideoSpecification.newBuilder(playbackSpec).setStartTime(TimeSpan.ZERO).build();
                }

                // For live streams with a non-dynamic manifest, we set the start position at zero position
                Boolean isDynamic = contentSession.getContext().getManifest().isDynamic();
                // Applies only to the spec handed to the engine; a null isDynamic counts as
                // dynamic and keeps the start time.
                VideoSpecification playbackDestinedForSpec;
                if (context.getSpecification().isLiveStream() &&
                        isDynamic != null &&
                        !isDynamic.booleanValue()) {
                    playbackDestinedForSpec = VideoSpecification.newBuilder(playbackSpec)
                            .setStartTime(TimeSpan.ZERO)
                            .build();
                } else {
                    playbackDestinedForSpec = playbackSpec;
                }

                // We now want to be able to get the prepared event coming from the engine
                mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
                // The handler is registered first so a loaded event posted while the engine
                // prepares reaches onPreparedEvent.
                videoPlaybackEngine.prepareContent(playbackDestinedForSpec, contentSession);
                mPlaybackSessionResources.getBitrateChangeAdapter().initialize(context);

                // Start data collection.
                mPlaybackSessionResources.getDataCollector().initialize(
                        contentSession.getEventDispatcher(),
                        contentSession.getContext());

                // Licensing runs after the engine is preparing content, so any failure surfaces
                // from doEnter after the engine and session exist.
                try {
                    if (!currentUser.isPresent()) {
                        // A missing user goes through the catch below like any licensing failure.
                        throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
                    }
                    final String userId;
                    // For downloads the license is tied to the download's owner, not the signed-in
                    // account.
                    if (download.isPresent()) {
                        // We need to use the download's owner ID if we have a download
                        userId = download.get().getOwnerId();
                    } else {
                        userId = currentUser.get().getAccountId();
                    }
                    // The offline key id may be null; whatever key id comes back is stored in the
                    // context.
                    final String newOfflineKeyId = mPlaybackSessionResources.getLicenseAcquirer().doLicensing(contentSession, userId,
                            drmScheme, rendererSchemeType, offlineKeyId);
                    mPlaybackSessionContext.setOfflineKeyId(newOfflineKeyId);
                } catch (final MediaException ex) {
                    // Report a download license error if we were trying to replay
                    final UserDownload userDownload = mPlaybackSessionContext.getDownload();
                    // Only licensing exceptions during download playback are reported to the
                    // download manager; other MediaExceptions are just rethrown.
                    if (userDownload != null && ex instanceof DrmLicensingException) {
                        final DrmLicensingException licensingException = (DrmLicensingException) ex;
                        mPlaybackSessionResources.getDownloadManager().onPlaybackLicenseError(
                                userDownload,
                                licensingException.toLicenseQueryException(null),
                                LicenseOperationCause.PLAYER_LICENSE_ERROR);
                    }

                    // No matter what happened above, we should always throw the original exception
                    throw ex;
                }
            }
            else {
                // See if we have an error and raise that
                if (contentSession.getLastFatalError() != null) {
                    // Rethrows the session's own fatal error when it recorded one.
                    throw contentSession.getLastFatalError();
                } else {
                    // Used when begin left the session inactive without recording an error.
                    throw new ContentException(
                            ContentException.ContentError.SESSION_BEGIN_FAILED,
                            "ContentSession in an error state after calling begin()!");
                }
            }
        }
    }

    /**
     * Unregisters the handler even if doEnter never registered it, then lowers the flag so late
     * loaded events are ignored.
     */
    @Override
    public void exit(@Nonnull final Trigger<Triggers.Type> inTrigger) {
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        synchronized (mMutex) {
            mIsStateActive = false;
        }
    }

    /**
     * Called through the event bus registration made in doEnter.
     */
    @Subscribe
    public void onPreparedEvent(final PlaybackLoadedEvent playbackPreparedEvent) {
        synchronized (mMutex) {
            if (mIsStateActive) {
                // Alert the controller that the engine prepared.
                mPlaybackSessionContext.notifyPrimaryPlayerPrepared();

                final ContentSession session = mPlaybackSessionContext.getContentSession();
                // A loaded event while active requires the context to already hold the content
                // session.
                Preconditions.checkState(session != null);
                // Once the engine reports loaded, the session is limited to buffered content.
                session.setPlaybackRestrictedToBufferedContent(true);
            }
        }
    }

    /**
     * Test hook that sets the active flag under the same lock as the lifecycle methods.
     */
    @VisibleForTesting
    void setIsStateActive(final boolean isActive) {
        synchronized (mMutex) {
            mIsStateActive = isActive;
        }
    }

    /**
     * Names of the two profiler spans; each start must be matched by an end using the same tag.
     */
    private static class ProfilerTags {
        private static final String PREPARE_TAG = "Prepare";
        private static final String CONTENT_SESSION_BEGIN = "CS.begin";
    }
}
