package com.amazon.avod.sessionmetrics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents the customer's device session in Prime Video Android and consists of
 * all of the data required to generate a SessionMetric.  A session is valid for a predetermined
 * amount of time following the last entry into the foreground, during which time the customer can
 * cycle the app between foreground and background states, as well as collect error and crash
 * counts.
 * Sessions represent a big picture view of the health of the customer's experience and can be used
 * for metrics such as time spent on the app, time spent in background, and number of crashes and
 * errors that the customer experienced during their session.
 *
 * Each session has its own randomly generated UUID, which can be used for debugging purpose during
 * analysis.
 */
public class CustomerSession {
    /**
     * All realtime fields hold SystemClock.elapsedRealtime() milliseconds, which restart from zero
     * on reboot. They are only comparable within one boot, which is why mBootCount is kept
     * alongside them.
     */
    private final UUID mUuid;
    private final int mBootCount;
    private final long mCreatedRealtime;
    private long mLastForegroundRealtime;
    private long mLastBackgroundRealtime;
    private long mTotalForegroundMillis = 0;
    private long mTotalBackgroundMillis = 0;
    private int mTotalErrorCount = 0;
    private int mForegroundCrashCount = 0;
    private int mBackgroundCrashCount = 0;

    /**
     * Creates new session with default counts
     */
    public CustomerSession(final @Nonnull Context context, final @Nonnegative long createdRealtime) {
        Preconditions.checkNotNull(context, "context");
        mUuid = UUID.randomUUID();
        mBootCount = getCurrentBootCount(context);
        mCreatedRealtime = Preconditions2.checkNonNegative(createdRealtime, "createdRealtime");
        // Both last times start equal to the creation time. The setters read that triple equality
        // as "no transition yet" and credit the first interval to foreground.
        mLastForegroundRealtime = mLastBackgroundRealtime = createdRealtime;
    }

    /**
     * Return the boot count from the system if it is available.  Otherwise, return a default indicating that we should
     * use the pre-API 24 behavior of incrementing counts
     *
     * @param context context to access system via
     * @return current boot count as reported by system, or -1 if boot counts are not available on this version of
     *    Android
     */
    public static int getCurrentBootCount(final @Nonnull Context context) {
        // Settings.Global.BOOT_COUNT exists only from API 24 (N). Below that, or when the setting
        // is missing, -1 is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
            } catch (final Settings.SettingNotFoundException e) {
                DLog.exceptionf(e,
                        "Unable to get boot count, reverting to pre-API 24 behavior for session tracking");
            }
        }

        return -1;
    }

    /**
     * Used to fetch valid sessions from the CustomerSessionConfig.
     * Package protected to decrease developer error by eliminating unsafe use of CustomerSession
     * constructor.
     *
     * @param uuid                  UUID of session
     * @param bootCount             boot count when customer session was created
     * @param createdRealtime       time in ms since boot when session was created
     * @param lastForegroundRealtime time in ms since boot when last started/resumed
     * @param lastBackgroundRealtime time in ms since boot when last stopped/paused
     * @param totalForegroundMillis  total time spent in foreground in ms
     * @param totalBackgroundMillis  total time spent in background in ms
     * @param totalErrorCount        error count
     * @param foregroundCrashCount  crash count while in foreground
     * @param backgroundCrashCount  crash count while in background
     */
    CustomerSession(final @Nonnull String uuid,
            final int bootCount,
            final long createdRealtime,
            final long lastForegroundRealtime,
            final long lastBackgroundRealtime,
            final long totalForegroundMillis,
            final long totalBackgroundMillis,
            final int totalErrorCount,
            final int foregroundCrashCount,
            final int backgroundCrashCount) {
        // UUID.fromString throws IllegalArgumentException if the stored string is not a valid
        // UUID. Unlike the public constructor, no other value is range-checked here.
        mUuid = UUID.fromString(Preconditions.checkNotNull(uuid, "uuid"));
        mBootCount = bootCount;
        mCreatedRealtime = createdRealtime;
        mLastForegroundRealtime = lastForegroundRealtime;
        mLastBackgroundRealtime = lastBackgroundRealtime;
        mTotalForegroundMillis = totalForegroundMillis;
        mTotalBackgroundMillis = totalBackgroundMillis;
        mTotalErrorCount = totalErrorCount;
        mForegroundCrashCount = foregroundCrashCount;
        mBackgroundCrashCount = backgroundCrashCount;
    }

    @Nonnegative
    public int getBackgroundCrashCount() {
        return mBackgroundCrashCount;
    }

    public long getCreatedRealtime() {
        return mCreatedRealtime;
    }

    @Nonnegative
    public int getForegroundCrashCount() {
        return mForegroundCrashCount;
    }

    public long getLastBackgroundRealtime() {
        return mLastBackgroundRealtime;
    }

    public long getLastForegroundRealtime() {
        return mLastForegroundRealtime;
    }

    public int getSessionBootCount() { return mBootCount; }

    @Nonnegative
    public long getTotalBackgroundMillis() {
        return mTotalBackgroundMillis;
    }

    @Nonnegative
    public int getTotalCrashCount() {
        return mForegroundCrashCount + mBackgroundCrashCount;
    }

    @Nonnegative
    public int getTotalErrorCount() {
        return mTotalErrorCount;
    }

    @Nonnegative
    public long getTotalForegroundMillis() {
        return mTotalForegroundMillis;
    }

    @Nonnull
    public UUID getUuid() {
        return mUuid;
    }

    public void incrementCrashCount(final boolean isInForeground) {
        if (isInForeground) {
            mForegroundCrashCount++;
        } else {
            mBackgroundCrashCount++;
        }
    }

    public void incrementTotalErrorCount() {
        mTotalErrorCount++;
    }

    /**
     * Should be called when the app is either stopped or paused if the session is still active
     * after hitting session timeout, call
     * {@link CustomerSessionManager#reportAndRestartSession(long)}.
     *
     * @param backgroundRealtime returned by {@link android.os.SystemClock#elapsedRealtime()}
     */
    public void setLastBackgroundRealtime(final long backgroundRealtime) {
        // Each call closes the interval opened by whichever last time is later. Worked: created
        // 1000, background at 5000 gives foreground +4000. Foreground at 9000 gives background
        // +4000. Background at 12000 gives foreground +3000. Timestamps must be nondecreasing and
        // from the same boot; an earlier one would subtract from a total.
        if (mCreatedRealtime == mLastForegroundRealtime
                && mCreatedRealtime == mLastBackgroundRealtime) {
            // Edge case for when background occurs before resume after initial creation which
            // should result in initial background time counting towards foreground since the
            // session was started in foreground
            mTotalForegroundMillis += backgroundRealtime - mCreatedRealtime;
        } else if (mLastBackgroundRealtime > mLastForegroundRealtime) {
            // Already in background, so a repeated background call accrues background time since
            // the previous one.
            mTotalBackgroundMillis += backgroundRealtime - mLastBackgroundRealtime;
        } else if (mLastBackgroundRealtime < mLastForegroundRealtime) {
            // When backgroundRealtime == lastForegroundRealtime, no change to total foreground
            // time needed
            mTotalForegroundMillis += backgroundRealtime - mLastForegroundRealtime;
        }

        // Recorded even when no total changed, so the next call measures from here.
        mLastBackgroundRealtime = backgroundRealtime;
    }

    /**
     * Should be called when the app is either started or resumed.
     *
     * @param foregroundRealtime returned by {@link android.os.SystemClock#elapsedRealtime()}
     */
    public void setLastForegroundRealtime(final long foregroundRealtime) {
        // Mirror of setLastBackgroundRealtime. For example, with last foreground 9000 and last
        // background 5000, foreground again at 10000 gives foreground +1000.
        if (mCreatedRealtime == mLastForegroundRealtime
                && mCreatedRealtime == mLastBackgroundRealtime) {
            // Edge case for when resume occurs before background immediately after initial creation
            // (such as on a cold boot) which should result in initial resume counting towards
            // foreground since the session was started in foreground
            mTotalForegroundMillis += foregroundRealtime - mCreatedRealtime;
        } else if (mLastForegroundRealtime > mLastBackgroundRealtime) {
            mTotalForegroundMillis += foregroundRealtime - mLastForegroundRealtime;
        } else if (mLastForegroundRealtime < mLastBackgroundRealtime) {
            // When foregroundRealtime == lastBackgroundTime, no change to total background time
            // needed
            mTotalBackgroundMillis += foregroundRealtime - mLastBackgroundRealtime;
        }

        // Recorded even when no total changed, so the next call measures from here.
        mLastForegroundRealtime = foregroundRealtime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mBootCount", mBootCount)
                .add("mUuid", mUuid)
                .add("mCreatedRealtime", mCreatedRealtime)
                .add("mLastForegroundRealtime", mLastForegroundRealtime)
                .add("mLastBackgroundRealtime", mLastBackgroundRealtime)
                .add("mTotalForegroundMillis", mTotalForegroundMillis)
                .add("mTotalBackgroundMillis", mTotalBackgroundMillis)
                .add("mTotalErrorCount", mTotalErrorCount)
                .add("mForegroundCrashCount", mForegroundCrashCount)
                .add("mBackgroundCrashCount", mBackgroundCrashCount)
                .toString();
    }
}
