package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This task cleans up any extra state that was created by the session before it terminates.
 */
public abstract class BasicTeardownTask extends SimpleTask {
    private final boolean mShouldRetainReusableComponents;
    protected final PlaybackSessionResources mPlaybackSessionResources;
    protected final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Null for a normal termination. It is kept protected so subclasses can shape their cleanup on
     * it.
     */
    protected final MediaException mTerminationCause;

    private final Ticker mTicker;

    /**
     * Constructs a {@link BasicTeardownTask}.
     *
     * @param eventBus Event bus to use for task-level events.
     * @param exceptionCallback Callback used to make decisions about how to handle exceptions.
     * @param playbackSessionResources session resources.
     * @param playbackSessionContext session context.
     * @param shouldRetainReusableComponents passed to the {@link VideoPlaybackEngine} when it is closed,
     *            to tell it whether its reusable components should be retained.
     * @param terminationCause The cause of the playback termination, null for normal termination.
     */
    public BasicTeardownTask(
            @Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            final boolean shouldRetainReusableComponents,
            @Nullable final MediaException terminationCause) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, shouldRetainReusableComponents, Tickers.androidTicker(),
             terminationCause);
    }

    /**
     * The ticker only times the teardown for the closing log line.
     */
    @VisibleForTesting
    BasicTeardownTask(
            @Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            final boolean shouldRetainReusableComponents,
            @Nonnull final Ticker ticker,
            @Nullable final MediaException terminationCause) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mShouldRetainReusableComponents = shouldRetainReusableComponents;
        mTicker = checkNotNull(ticker, "ticker");
        mTerminationCause = terminationCause;
    }

    /**
     * Final, so pre, content and post steps always run in this order. A MediaException from any
     * step skips the later steps and the timing log.
     */
    @Override
    protected final void execute() throws MediaException {
        DLog.logf("Closing playback session.");

        Stopwatch stopWatch = Stopwatch.createStarted(mTicker);
        executePreContentSessionTerminationTasks();
        executeContentSessionTerminationTasks();
        executePostContentSessionTerminationTasks();

        DLog.logf("Closed playback session in %s.", new TimeSpan(stopWatch.stop()));
    }

    protected abstract void executePreContentSessionTerminationTasks() throws MediaException;

    protected abstract void executePostContentSessionTerminationTasks() throws MediaException;

    /**
     * Override for code that should be executed with the playback engine or content session.
     */
    protected void executeContentSessionTerminationTasks() throws MediaException {
        // The content event adapter is shut down before the engine is closed.
        mPlaybackSessionResources.getContentEventAdapter().shutdown();

        final VideoPlaybackEngine playbackEngine = mPlaybackSessionContext.getPlaybackEngine();
        // A null engine is skipped. A null video spec is passed to close as not live.
        if (playbackEngine != null) {
            final boolean reuse = mShouldRetainReusableComponents;
            final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
            playbackEngine.close(reuse, videoSpecification != null ? videoSpecification.isLiveStream() : false);
        }
        // Clean up content session
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            contentSession.end(false);
        }

        // Reporters are released only after the engine and content session have been ended.
        mPlaybackSessionResources.getEventReporter().releaseAll();

        // Resume any in-progress downloads
        PauseToken token = mPlaybackSessionContext.getDownloadsPausedToken();
        // Downloads are resumed only if a pause token was recorded. The background download
        // restriction is lifted unconditionally.
        if (token != null) {
            mPlaybackSessionResources.getDownloadManager().resume(token);
        }

        // re-allow downloads to continue after playback
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);
    }
}
