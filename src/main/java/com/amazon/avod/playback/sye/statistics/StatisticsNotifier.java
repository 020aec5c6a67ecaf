package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads the Sye player's statistics at the configured interval and hands them to every
 * {@link StatisticsListener}, on the given executor. Reading stops when the player is torn down.
 */
@ThreadSafe
public class StatisticsNotifier implements ITeardownListener {
    private final ISyePlayer mSyePlayer;
    private final List<StatisticsListener> mListeners = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> mScheduledRead;

    private StatisticsNotifier(@Nonnull final ISyePlayer syePlayer) {
        mSyePlayer = Preconditions.checkNotNull(syePlayer, "syePlayer");
    }

    /**
     * Creates a notifier that reads the player's statistics every
     * {@link SyeConfig#getStatisticsNotificationIntervalMillis()} ms, the first time one interval
     * from now, until the player is torn down.
     */
    @Nonnull
    public static StatisticsNotifier create(@Nonnull final ISyePlayer syePlayer,
                                            @Nonnull final ScheduledExecutorService executor,
                                            @Nonnull final SyeConfig config) {
        Preconditions.checkNotNull(executor, "executor");
        Preconditions.checkNotNull(config, "config");
        final StatisticsNotifier notifier = new StatisticsNotifier(syePlayer);
        final long intervalMillis = config.getStatisticsNotificationIntervalMillis();
        syePlayer.addListener((ITeardownListener) notifier);
        synchronized (notifier) {
            notifier.mScheduledRead = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    notifier.notifyListeners();
                }
            }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        }
        return notifier;
    }

    public void addListener(@Nonnull final StatisticsListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Reads the statistics once and gives them to each listener in the order they were added. A
     * failed read is logged and skipped, so the schedule keeps running.
     */
    void notifyListeners() {
        final String statistics;
        try {
            statistics = mSyePlayer.getStatistics();
        } catch (final RuntimeException e) {
            DLog.warnf("Could not read Sye statistics: %s", e.getMessage());
            return;
        }
        for (final StatisticsListener listener : mListeners) {
            listener.onStatisticsAvailable(statistics);
        }
    }

    @Override
    public void onTeardown() {
        synchronized (this) {
            if (mScheduledRead != null) {
                mScheduledRead.cancel(false);
            }
        }
    }
}
