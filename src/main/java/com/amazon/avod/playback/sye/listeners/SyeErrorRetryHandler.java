/*
 * Reacts to player errors by scheduling a resume of playback after a fixed delay; plain errors
 * without a retry are ignored here. The player is supplied after construction through
 * setSyePlayer, which must happen before the first retry callback, or that callback throws
 * IllegalArgumentException.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.exception.SyeException;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyeErrorRetryHandler implements IErrorListener {
    private final ScheduledExecutorService mExecutor;
    private final long mRetryTimeMillis;
    private ISyePlayer mSyePlayer;

    public SyeErrorRetryHandler(final ScheduledExecutorService executor, final long retryTimeMillis) {
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        // The delay is not checked; the scheduled executor runs a zero or negative delay as soon
        // as it can.
        mRetryTimeMillis = retryTimeMillis;
    }

    @Override
    public void onError(final SyePlayerError error, final String description) {
    }

    @Override
    public void onErrorRetry(final SyePlayerError error, final String description, final int retryCount) {
        Preconditions.checkArgument(mSyePlayer != null, "setSyePlayer must be called before start");

        DLog.warnf("Retriable error %s %s times: %s", error, retryCount, description);

        // Each retry callback schedules its own task, so several callbacks within one delay lead
        // to several resume calls, each reading mSyePlayer when it runs.
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    mSyePlayer.playResume();
                } catch (SyeException e) {
                    // A failed resume is logged and not rethrown, and nothing here schedules
                    // another attempt.
                    DLog.logf("failed to playResume() : %s", e.getMessage());
                }
            }
        }, mRetryTimeMillis, TimeUnit.MILLISECONDS);
    }

    public void setSyePlayer(ISyePlayer syePlayer) {
        mSyePlayer = syePlayer;
    }
}
