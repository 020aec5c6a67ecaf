package com.amazon.avod.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Testing aid that makes a player fail over between origins on demand: once through
 * {@link #manuallyTriggerFailover(FailoverType, PlaybackSession)}, or again and again ("zig-zag")
 * every given number of seconds through {@link #setFailoverZigZagSpeed(int, PlaybackSession)}.
 */
public class OriginFailoverTestingManager {
    private static final long NANOS_PER_MILLI = TimeUnit.MILLISECONDS.toNanos(1);

    private final Object mMutex = new Object();
    private ScheduledExecutorService mZigZagExecutor;
    private ScheduledFuture<?> mZigZagTask;
    private boolean mIsTerminated;

    /**
     * Asks the content session's URL selector to fail over now, at the current playback position.
     * Does nothing while the session has no content session yet.
     */
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType,
            @Nullable final PlaybackSession playbackSession) {
        Preconditions.checkNotNull(failoverType, "failoverType");
        final ContentSession contentSession = playbackSession == null ? null : playbackSession.getContentSession();
        if (contentSession == null) {
            DLog.warnf("Cannot trigger a %s failover: no content session", failoverType);
            return;
        }
        final long positionMs = playbackSession.getPlaybackEngine() == null
                ? 0
                : playbackSession.getPlaybackEngine().getCurrentPositionInNanos() / NANOS_PER_MILLI;
        DLog.logf("Manually triggering %s failover at %d ms", failoverType, positionMs);
        contentSession.getContentUrlSelector().manuallyTriggerFailover(failoverType, positionMs);
    }

    /**
     * Fails over between origins every {@code zigZagSpeed} seconds; zero or less stops the zig-zag.
     */
    public void setFailoverZigZagSpeed(final int zigZagSpeed, @Nullable final PlaybackSession playbackSession) {
        synchronized (mMutex) {
            cancelZigZag();
            if (zigZagSpeed <= 0 || mIsTerminated) {
                DLog.logf("Origin failover zig-zag stopped");
                return;
            }
            if (mZigZagExecutor == null) {
                mZigZagExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "ZigZag")
                        .withFixedThreadPoolSize(1)
                        .build();
            }
            DLog.logf("Origin failover zig-zag every %d s", zigZagSpeed);
            mZigZagTask = mZigZagExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    manuallyTriggerFailover(FailoverType.ORIGIN, playbackSession);
                }
            }, zigZagSpeed, zigZagSpeed, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops any zig-zag and releases the executor; later zig-zag requests are ignored.
     */
    public void terminate() {
        synchronized (mMutex) {
            mIsTerminated = true;
            cancelZigZag();
            if (mZigZagExecutor != null) {
                mZigZagExecutor.shutdownNow();
                mZigZagExecutor = null;
            }
        }
    }

    private void cancelZigZag() {
        if (mZigZagTask != null) {
            mZigZagTask.cancel(false);
            mZigZagTask = null;
        }
    }
}
