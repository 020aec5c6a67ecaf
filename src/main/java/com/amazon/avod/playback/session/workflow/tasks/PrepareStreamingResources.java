/*
 * Resolves where streamed content comes from and which audio/video URLs to use; when the context
 * holds a download it does nothing. Otherwise it marks the session and delivery as streaming,
 * queries the cache for a record matching the VideoSpecification and posts a CacheStatusEvent with
 * the result. For live content it notifies the live cache and adopts a prestarted content session
 * if one exists. URLs come from, in order of precedence, that live session, the context, the cache
 * record when the spec is not embedded, and finally a fetch whose source depends on a per-client
 * config flag. detectDataSource classifies the source before any fetch; the data source and URLs
 * are stored in the context and the default audio language is set on the event reporter.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Queries the cache manager to determine if cached content that corresponds with
 * the current {@link VideoSpecification} exists, and if no audio / video URLs are available
 * for this {@link VideoSpecification}, retrieves them for streaming.
 */
public class PrepareStreamingResources extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Source of fetched playback resources when the per-client flag enables it; the public
     * constructor uses the shared instance.
     */
    private final PlayerResourcesCache mPlayerResourcesCache;

    /**
     * Constructs a new PrepareStreamingResources task.
     *
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     * @param playbackSessionResources
     *  Resource container for a playback session.
     * @param playbackSessionContext
     *  Context information container for a playback session.
     */
    public PrepareStreamingResources(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback,
            final @Nonnull PlaybackSessionResources playbackSessionResources,
            final @Nonnull PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, PlayerResourcesCache.getInstance());
    }

    @VisibleForTesting
    public PrepareStreamingResources(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback,
            final @Nonnull PlaybackSessionResources playbackSessionResources,
            final @Nonnull PlaybackSessionContext playbackSessionContext,
            final @Nonnull PlayerResourcesCache playerResourcesCache) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources,
                "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext,
                "playbackSessionContext");
        mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
    }


    /**
     * Classifies the source from what is known before any URL fetch. A prestarted live session
     * with no cache record gives SESSION_PRESTARTED. With both a record and URLs, the record
     * decides: a live cache record gives FULLY_CACHED_SESSION_PRESTARTED or FULLY_CACHED depending
     * on the live session; otherwise a record not starting at the requested time means STREAMING,
     * a fully cached one FULLY_CACHED, else PARTIALLY_CACHED. Every other case, including a record
     * without URLs, is STREAMING.
     */
    @VisibleForTesting
    PlaybackDataSource detectDataSource(
            final @Nullable CacheRecord cacheRecord,
            final @Nullable AudioVideoUrls audioVideoUrls,
            final @Nonnull VideoSpecification videoSpecification,
            final boolean isLiveContentSessionPreprepared) {
        if (isLiveContentSessionPreprepared && cacheRecord == null) {
            // Checked first, so a prestarted live session without a record never reaches the cache
            // checks.
            return PlaybackDataSource.SESSION_PRESTARTED;
        } else if (cacheRecord != null && audioVideoUrls != null) {

            if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
                return isLiveContentSessionPreprepared ? PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED
                    : PlaybackDataSource.FULLY_CACHED;
            } else if (!cacheRecord.beginsAtTimestamp(videoSpecification.getStartTime())) {
                // A record starting elsewhere cannot serve this start time, so even fully cached
                // content streams.
                return PlaybackDataSource.STREAMING;
            } else if (cacheRecord.getCacheState() == CacheRecord.RecordState.FULLY_CACHED) {
                return PlaybackDataSource.FULLY_CACHED;
            }

            // Example: a non-live record beginning at the requested start time but not in
            // FULLY_CACHED state lands here.
            return PlaybackDataSource.PARTIALLY_CACHED;
        }

        // Reached when there is no record or no URLs, e.g. an embedded spec whose record's URLs
        // were not used and whose context had none.
        return PlaybackDataSource.STREAMING;
    }

    @Override
    protected void execute() throws MediaException {
        /* If this playback request is coming from a download, nothing here applies. */
        if (mPlaybackSessionContext.getDownload() == null) {
            // Set before the URL policy manager call below, which reads the content session type
            // back from the context.
            mPlaybackSessionContext.setContentSessionType(ContentSessionType.STREAMING);
            mPlaybackSessionContext.setDeliveryType(DeliveryType.STREAMING);
            final SmoothStreamingVideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
            eventReporter.setDeliveryType(DeliveryType.STREAMING);

            // The spec must have been stored by an earlier step; a null throws
            // NullPointerException.
            final VideoSpecification videoSpecification = Preconditions.checkNotNull(mPlaybackSessionContext.getVideoSpec(),
                    "videoSpecification");

            /*
            * See if we already have cached content or a prestarted live content session for this
            * VideoSpecification.
            */
            final CacheRecord cacheRecord = mPlaybackSessionResources.getCacheManager().queryFor(videoSpecification);
            // Posted whether or not a record was found; cacheRecord may be null here.
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                    new CacheStatusEvent(videoSpecification, cacheRecord));

            AudioVideoUrls audioVideoUrls = mPlaybackSessionContext.getAudioVideoUrls();

            // Stays false for non-live content or when the live cache has no session for the
            // title.
            boolean isLiveContentSessionPreprepared = false;

            if (ContentType.isLive(videoSpecification.getContentType())) {
                // Called for every live request, before the attempt to take a prestarted session.
                mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackPrepared(videoSpecification.getTitleId());

                // Null when no content session is cached for this title ID.
                final ContentSession liveContentSession = mPlaybackSessionResources.getCacheManager().getLiveCache().popFromCache(videoSpecification.getTitleId());
                if (liveContentSession != null) {
                    DLog.logf("Reusing the cached content session for live!");

                    mPlaybackSessionContext.setContentSession(liveContentSession);
                    // Connects the reused session's event dispatcher to this playback's content
                    // management event bus.
                    liveContentSession.getEventDispatcher().registerEventBusHandler(mPlaybackSessionResources.getContentManagementEventBus());

                    isLiveContentSessionPreprepared = true;
                    // Replaces any URLs already in the context, so the live session's URLs take
                    // precedence.
                    audioVideoUrls = liveContentSession.getAudioVideoUrls();
                }
            }

            // Embedded specs take neither the offline key ID nor URLs from the record.
            if (cacheRecord != null && !videoSpecification.isEmbedded()) {
                mPlaybackSessionContext.setOfflineKeyId(cacheRecord.getOfflineKeyId());
                // Record URLs are used only when neither the context nor a live session supplied
                // any.
                if (audioVideoUrls == null) {
                    audioVideoUrls = cacheRecord.getAudioVideoUrls();
                }
            }

            /*
             * Determine our data source from the CacheRecord, if present, the state of the prestarted
             * live content session and the requested start time.
             */
            final PlaybackDataSource dataSource = detectDataSource(cacheRecord, audioVideoUrls, videoSpecification, isLiveContentSessionPreprepared);
            // Computed before the fetch below, so a request that only gets URLs from the network
            // is classified as STREAMING.
            mPlaybackSessionContext.setDataSource(dataSource);

            if (audioVideoUrls == null) {
                // The choice between the two fetch paths is made per client ID from the video
                // options.
                final boolean isPlaybackGetResourcesEnabled = mPlaybackSessionResources.getPlaybackConfig()
                        .getPlaybackGetResourcesStateEnabled(mPlaybackSessionContext.getVideoOptions().getClientId());

                if (isPlaybackGetResourcesEnabled) {
                    // The request is keyed by title ID, material type derived from the content
                    // type, primary audio track ID and playback token.
                    final PlayerResourcesCacheRequest playerResourcesCacheRequest = new PlayerResourcesCacheRequest(
                            videoSpecification.getTitleId(),
                            VideoMaterialTypeUtils.fromPlayersContentType(videoSpecification.getContentType()),
                            videoSpecification.getPrimaryAudioTrackId(),
                            videoSpecification.getPlaybackToken());
                    final PlaybackResources playbackResources = mPlayerResourcesCache.getResources(
                            playerResourcesCacheRequest).get();
                    audioVideoUrls = playbackResources.getAudioVideoUrls().get();
                } else {
                    // Uses the STREAMING session type set above plus the reporter's watch session
                    // ID and playback reporter.
                    audioVideoUrls = mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(
                            videoSpecification,
                            mPlaybackSessionContext.getContentSessionType(),
                            eventReporter.getUserWatchSessionId(),
                            eventReporter.getPlaybackReporter(),
                            mPlaybackSessionContext.getRendererSchemeType());
                }
            }

            /*
             * Set the default audio language code on the event reporter.
             */
            eventReporter.setAudioLanguage(AudioTrackUtils.getDefaultLanguageCode(
                    videoSpecification.getAudioTrackIds(),
                    audioVideoUrls.getAudioTrackMetadataList()
            ));

            // Stored last so the context holds URLs from whichever source supplied them.
            mPlaybackSessionContext.setAudioVideoUrls(audioVideoUrls);
        }
    }
}
