/*
 * Selects or creates the ContentSession for playback, stores it on the playback context, binds
 * event reporting to its dispatcher and begins it. The task fails if the session is not active
 * afterwards. There are three sources: a single-file DASH download gets
 * newSingleFileContentSession, an existing LIVE_CACHE session is reused, and anything else gets
 * newContentSession with the live window, URL set id and content management bus. After begin,
 * execute sets the live audio language for reporting and may downgrade a fully cached data source
 * to no-audio. It also resets a start time beyond the last resumable position to zero, then
 * initializes the bitrate and data collection adapters. The CS.begin lifecycle profile is started
 * at entry and ended only on the success path.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates (or reuses) the content session for playback and begins it.
 */
public class PrepareContentSession extends SimpleTask
{
    /** Lifecycle profiler event names */
    @VisibleForTesting
    static final String CONTENT_SESSION_BEGIN = "CS.begin";

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final TimelineUtils mTimelineUtils;
    /**
     * Optional URL set id; only newContentSession receives it, and the three-argument constructor
     * leaves it null.
     */
    private final String mContentUrlSetId;

    /**
     * Delegates with a fresh TimelineUtils and a null URL set id.
     */
    public PrepareContentSession(@Nonnull final PlaybackSession playbackSession,
            @Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback) {
        this(eventBus, new TimelineUtils(), playbackSession.getResources(),
                playbackSession.getContext(),
                exceptionCallback, null /* contentUrlSetId */);
    }

    public PrepareContentSession(@Nonnull final PlaybackSession playbackSession,
            @Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nullable final String contentUrlSetId) {
        this(eventBus, new TimelineUtils(), playbackSession.getResources(),
                playbackSession.getContext(), exceptionCallback, contentUrlSetId);
    }

    /**
     * Injectable constructor; the URL set id is the only argument that is not null-checked.
     */
    @VisibleForTesting
    PrepareContentSession(@Nonnull final EventBus eventBus,
            @Nonnull final TimelineUtils timelineUtils,
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nullable final String contentUrlSetId) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mTimelineUtils = checkNotNull(timelineUtils, "timelineUtils");
        this.mContentUrlSetId = contentUrlSetId;
    }

    @Override
    protected void execute() throws MediaException {
        LifecycleProfiler lifecycleProfiler = mPlaybackSessionResources.getLifecycleProfiler();
        lifecycleProfiler.start(CONTENT_SESSION_BEGIN);

        VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();

        ContentSession contentSession;
        boolean isLiveCacheSession = false;
        // A single-file session requires a DASH session and a download whose store type is
        // SINGLE_FILE; other downloads use the general factory path.
        if (mPlaybackSessionContext.isDashSession() &&
                mPlaybackSessionContext.getDownload() != null &&
                mPlaybackSessionContext.getDownload().getDownloadStoreType() == DownloadStoreType.SINGLE_FILE) {
            contentSession = mPlaybackSessionResources.getContentSessionFactory().newSingleFileContentSession(
                videoSpec,
                mPlaybackSessionContext.getStoragePath(),
                mPlaybackSessionContext.getContentSessionType(),
                mPlaybackSessionContext.getAudioVideoUrls(),
                mPlaybackSessionContext.getDrmScheme(),
                mPlaybackSessionContext.getRendererSchemeType(),
                lifecycleProfiler,
                mPlaybackSessionResources.getEventReporter().getPlaybackReporter()
            );
        } else if (mPlaybackSessionContext.getContentSession() != null &&
                mPlaybackSessionContext.getContentSessionType() == ContentSessionType.LIVE_CACHE) {
            contentSession = mPlaybackSessionContext.getContentSession();
            isLiveCacheSession = true;
        } else {
            contentSession =
                mPlaybackSessionResources.getContentSessionFactory().newContentSession(
                    videoSpec,
                    mPlaybackSessionContext.getStoragePath(),
                    mPlaybackSessionContext.getContentSessionType(),
                    mPlaybackSessionContext.getAudioVideoUrls(),
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType(),
                    lifecycleProfiler,
                    mPlaybackSessionResources.getLiveWindowDuration(),
                    mContentUrlSetId,
                    mPlaybackSessionResources.getContentManagementEventBus(),
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter()
                );
        }

        // The session is stored, and the reporter and content event adapter are bound to its
        // dispatcher, before begin(), so events posted during begin reach them.
        mPlaybackSessionContext.setContentSession(contentSession);
        EventDispatcher eventDispatcher = contentSession.getEventDispatcher();
        mPlaybackSessionResources.getEventReporter().bindForContentSession(eventDispatcher);
        mPlaybackSessionResources.getContentEventAdapter().initialize(eventDispatcher);
        contentSession.begin();

        // If the session is inactive after begin(), its last fatal error is rethrown when there is
        // one. Otherwise a SESSION_BEGIN_FAILED ContentException is thrown. Either way the context
        // still holds the failed session.
        if (!contentSession.isActive()) {
            if (contentSession.getLastFatalError() != null) {
                throw contentSession.getLastFatalError();
            } else {
                throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED,
                        "ContentSession in an error state after calling begin()!");
            }
        }

        // A reused live cache session posts ContentEventSessionStarting itself once begin()
        // has succeeded.
        if (isLiveCacheSession) {
            // Posted here only for reused sessions, carrying the session context, protocol and
            // current content URL; sessions created by the factory get no such event from this
            // task.
            eventDispatcher.postEvent(new ContentEventSessionStarting(contentSession
                    .getContext(), contentSession.getProtocol(), contentSession
                    .getContentUrlSelector()
                    .getCurrentContentUrl()));
        }

        // update from the initial content session's selected live language code.
        if (videoSpec.isLiveStream()) {
            // The session's audio language is mapped through LiveLanguageConfig. An unmapped code
            // makes Map.get return null, and null is passed to the reporter.
            String liveLanguageCode = contentSession.getCurrentAudioLanguage();
            Map<String, String> liveLanguageCodeMap = LiveLanguageConfig.getInstance().getLanguageCodeMapping();
            String langaugeCode = liveLanguageCodeMap.get(liveLanguageCode);
            mPlaybackSessionResources.getEventReporter().setAudioLanguage(langaugeCode);
        }

        TimeSpan startTime = videoSpec.getStartTime();

        // Only include audio check if it hasn't already been set to false (no audio), by something else
        // Also not applicable for live.
        if (!ContentType.isLive(videoSpec.getContentType()) &&
            mPlaybackSessionContext.getDataSource() == PlaybackDataSource.FULLY_CACHED &&
            !contentSession.verifyAudioCachedContent(startTime.getTotalNanoSeconds())) {
            mPlaybackSessionContext.setDataSource(PlaybackDataSource.FULLY_CACHED_NO_AUDIO);
        }

        // Reset starttime to zero if the specific start time is beyond what is available in the
        // local caches (e.g. should never need to restart at a position beyond the last available
        // chunk).
        if (!videoSpec.isLiveStream() &&
            mTimelineUtils.getLastResumablePosition(contentSession).compareTo(startTime) < 0) {
            videoSpec = (VideoSpecification.newBuilder(videoSpec).setStartTime(TimeSpan.ZERO).build());
            mPlaybackSessionContext.setVideoSpec(videoSpec);
        }

        // Adapters are initialized with the session context only after the session has begun
        // successfully.
        ContentSessionContext context = contentSession.getContext();
        mPlaybackSessionResources.getBitrateChangeAdapter().initialize(context);
        mPlaybackSessionResources.getDataCollector().initialize(eventDispatcher, context);
        lifecycleProfiler.end(CONTENT_SESSION_BEGIN);
    }
}
