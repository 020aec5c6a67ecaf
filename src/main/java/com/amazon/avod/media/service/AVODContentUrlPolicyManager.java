/*
 * Wraps another ContentUrlFetcher and chooses the session type for streaming, non-trailer
 * requests. Before playback launch, a non-live request goes out as CONTENT_CACHE; after launch, or
 * for a live stream, it goes out as STREAMING. The first STREAMING call that returns posts a
 * PlaybackRightsValidatedEvent, and this happens once. After notifyPlaybackLaunched, validate
 * either returns early because that event was already posted, or makes a STREAMING call itself and
 * compares the new encode id with the session's. If they differ, it evicts the cached content and
 * posts a retriable error. Two atomic flags hold the state these methods share.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.rights.PlaybackRightsValidator;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements {@link ContentUrlFetcher} such that the caller no longer needs to know which
 * session type the urls are requested with.
 *
 * <ul>
 * <li>Before playback launch, non-live, non-trailer streaming requests use a content cache session.
 * <li>Live requests and requests after playback launch use a streaming session.
 * </ul>
 */
public class AVODContentUrlPolicyManager implements ContentUrlFetcher, PlaybackRightsValidator {

    /**
     * Set by notifyPlaybackLaunched and never cleared. Once set, streaming requests use STREAMING,
     * load-shed failures are retried, and validate may run.
     */
    private final AtomicBoolean mPlaybackLaunched = new AtomicBoolean(false);
    /**
     * Set by the first STREAMING service call that returns. Using getAndSet lets only one caller
     * post the rights event, even across threads.
     */
    private final AtomicBoolean mHaveValidated = new AtomicBoolean(false);

    private final ContentUrlFetcher mUrlFetcher;
    private final PlaybackEventTransport mEventBus;
    private final VideoCacheManager mCacheManager;

    /**
     * @param urlFetcher fetcher implementation to wrap.
     * @param eventBus event bus on which to report rights validation and republication errors
     * @param cacheManager cache manager used to evict republished content
     */
    public AVODContentUrlPolicyManager(final ContentUrlFetcher urlFetcher,
                                       final PlaybackEventTransport eventBus,
                                       final VideoCacheManager cacheManager) {
        mUrlFetcher = Preconditions.<ContentUrlFetcher>checkNotNull(urlFetcher, "urlFetcher");
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
    }

    private AudioVideoUrls getWithProperSessionType(final VideoSpecification videoSpecification,
                                                    final String previousEncodeId,
                                                    final PlaybackEventReporter playbackEventReporter,
                                                    final RendererSchemeType rendererSchemeType) throws ContentException {
        final ContentSessionType sessionType;
        // The labeled block lets each branch assign the final sessionType exactly once and break
        // out. The launch check comes first, so after launch every request is STREAMING whether or
        // not it is live.
        computeSessionType:
        {
            if (mPlaybackLaunched.get()) {
                sessionType = ContentSessionType.STREAMING;
                break computeSessionType;
            }
            if (videoSpecification.isLiveStream()) {
                sessionType = ContentSessionType.STREAMING;
                break computeSessionType;
            }
            sessionType = ContentSessionType.CONTENT_CACHE;
        }
        final AudioVideoUrls urlSet;
        try {
            urlSet = makeServiceCall(videoSpecification, sessionType, previousEncodeId, playbackEventReporter, rendererSchemeType);
        } catch (ContentException e) {
            // Only a load-shed error after launch is retried, once and as STREAMING. A failed
            // retry propagates. Errors before launch, or of any other kind, are rethrown
            // unchanged.
            if (isLoadShedFailure(e) && mPlaybackLaunched.get()) {
                DLog.warnf("Detected service call load-shed error after playback launched; retrying: %s", e);
                return makeServiceCall(videoSpecification, ContentSessionType.STREAMING, previousEncodeId, playbackEventReporter, rendererSchemeType);
            }
            throw e;
        }
        return urlSet;
    }

    private void handleContentRepublication(@Nonnull final ContentSessionContext contentSessionContext,
                                            @Nullable final String newEncodeId) {
        final VideoSpecification videoSpecification = contentSessionContext.getSpecification();
        // The old encode id comes from the URLs the session was opened with. The new one comes
        // from the fresh STREAMING call in validate.
        final String oldEncodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        // We want to make sure to detect changes in encode Id for existing content.
        boolean invalidatedContent = oldEncodeId != null &&
                newEncodeId != null && !newEncodeId.equals(oldEncodeId);
        // Republication is detected only when both ids are present and differ. For example, old
        // "x" with new "y" triggers eviction, while old "x" with new null does nothing.
        if (invalidatedContent) {
            final String removalReason = String.format("Triggering eviction of cached content due to encodeId change (old=%s, new=%s)", oldEncodeId, newEncodeId);
            DLog.logf(removalReason);
            // The cached content for this specification is evicted first. Then a retriable error
            // wrapping a SERVICE_ERROR ContentException is posted on the event bus.
            mCacheManager.evict(videoSpecification, "CacheEvictionContentRepublished", removalReason);
            mEventBus.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                    new ContentException(ContentException.ContentError.SERVICE_ERROR,
                            String.format("Detected different encodeIDs at time of playback, Content has been republished. new encodeId:%s, old encodeId:%s", newEncodeId, oldEncodeId))));
        }
    }

    /**
     * @return true if the given {@code contentException}'s error code is a service call load shed
     * condition, false otherwise
     */
    private boolean isLoadShedFailure(@Nonnull final ContentException contentException) {
        return contentException.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED;
    }

    private AudioVideoUrls makeServiceCall(@Nonnull final VideoSpecification videoSpecification,
                                           @Nonnull final ContentSessionType sessionType,
                                           @Nonnull final String previousEncodeId,
                                           @Nonnull final PlaybackEventReporter playbackEventReporter,
                                           @Nullable final RendererSchemeType rendererSchemeType) throws ContentException {
        // the first streaming call validates playback rights
        final AudioVideoUrls urlSet = mUrlFetcher.getAudioVideoUrls(videoSpecification, sessionType, previousEncodeId, playbackEventReporter, rendererSchemeType);
        // The session type is checked before getAndSet, so non-streaming calls never use up the
        // flag. If the fetcher throws, the flag stays unset and a later STREAMING call can still
        // post the event. The event carries the session id of the first content URL.
        if (sessionType == ContentSessionType.STREAMING && !mHaveValidated.getAndSet(true)) {
            mEventBus.postEvent(new PlaybackRightsValidatedEvent(urlSet.getContentUrls().get(0).getSessionId()));
        }
        return urlSet;
    }

    @Nonnull
    @Override
    public AudioVideoUrls getAudioVideoUrls(@Nonnull final VideoSpecification videoSpecification,
                                            @Nonnull final ContentSessionType sessionType, 
                                            @Nullable final String previousEncodeId,
                                            @Nullable final PlaybackEventReporter playbackEventReporter,
                                            @Nullable final RendererSchemeType rendererSchemeType) throws ContentException
    {
        final AudioVideoUrls urlSet;
        // Non-streaming session types and trailers skip the policy and pass straight to the
        // wrapped fetcher, so they never post the rights event.
        if (sessionType == ContentSessionType.STREAMING && !videoSpecification.isTrailer()) {
            urlSet = getWithProperSessionType(videoSpecification, previousEncodeId, playbackEventReporter, rendererSchemeType);
        } else {
            // not a streaming session or a trailer.
            urlSet = mUrlFetcher.getAudioVideoUrls(videoSpecification, sessionType, previousEncodeId, playbackEventReporter, rendererSchemeType);
        }
        return urlSet;
    }

    /**
     * Notifies this instance that the Playback has started. {@link #validate} must not be
     * called before this.
     */
    public void notifyPlaybackLaunched() {
        mPlaybackLaunched.set(true);
    }

    @Override
    public void validate(@Nonnull final ContentSession contentSession,
                         @Nonnull final String encodeId,
                         @Nonnull final PlaybackEventReporter playbackEventReporter,
                         @Nullable final RendererSchemeType rendererSchemeType) throws MediaException {
        // Throws IllegalStateException if playback has not been marked as launched.
        Preconditions.checkState(mPlaybackLaunched.get(), "validate should not be called before notifyPlaybackLaunched.");

        // We don't need to validate if we've already made a StreamingSession
        if (mHaveValidated.get()) {
            return;
        }

        final ContentSessionContext contentContext = contentSession.getContext();
        final ContentSessionType sessionType = contentContext.getSessionType();
        final VideoSpecification videoSpecification = contentContext.getSpecification();

        // re-calculate rights and check for content republication.
        final boolean isStreamingSession = ContentSessionType.isStreamingSession(sessionType);
        // Example: a trailer gives false, an on-demand video gives true, and a live stream gives
        // true only in a LIVE_CACHE session.
        final boolean contentRepublicationConcern = !videoSpecification.isTrailer() &&
                (!videoSpecification.isLiveStream() || sessionType == ContentSessionType.LIVE_CACHE);
        if (isStreamingSession && contentRepublicationConcern) {
            // This call is STREAMING, so it also sets mHaveValidated and posts the rights event,
            // and later validate calls return early. The current encode id is passed as the
            // previous one.
            final AudioVideoUrls audioVideoUrls = makeServiceCall(videoSpecification, ContentSessionType.STREAMING,
                    encodeId, playbackEventReporter, rendererSchemeType);
            handleContentRepublication(contentContext, audioVideoUrls.getEncodeId());
        }
    }
}
