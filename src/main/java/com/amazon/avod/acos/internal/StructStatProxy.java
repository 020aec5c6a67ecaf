package com.amazon.avod.acos.internal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.system.Os;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import android.system.ErrnoException;
import libcore.io.Libcore;

/**
 * Utility that provides the same functionality as libcore.io.Libcore.os.stat
 */
public class StructStatProxy {
    private static final boolean INSANELY_VERBOSE_LOGGING_ENABLED = false;

    /**
     * Ensures a broken stat implementation is reported at most once per process.
     */
    private static final AtomicBoolean sMissingOrBadImplementationReported = new AtomicBoolean(false);

    /** Data object for {@link #getStructStat(String)} */
    public static class StructStat {
        /**
         * Retrieved via stat system call.<br>
         * File type and mode bits
         */
        public final int st_mode;

        /**
         * Retrieved via stat system call.<br>
         * User ID of owner
         */
        public final int st_uid;

        /**
         * Retrieved via stat system call.<br>
         * Group ID of the file
         */
        public final int st_gid;

        /**
         * Retrieved via stat system call.<br>
         * Device ID of device containing file
         */
        public final long st_dev;

        /**
         * Constructor
         * @see #st_mode
         */
        public StructStat(final int st_mode, final int st_uid, final int st_gid,
                final long st_dev) {
            this.st_mode = st_mode;
            this.st_uid = st_uid;
            this.st_gid = st_gid;
            this.st_dev = st_dev;
        }

        /** For debug purposes */
        @Override
        public String toString() {
            // The mode is shown as zero-padded octal, e.g. 040770 prints as "0040770".
            return MoreObjects.toStringHelper("stat")
                    .add("st_mode", Strings.padStart(Integer.toOctalString(st_mode), 7, '0'))
                    .add("st_uid", st_uid)
                    .add("st_gid", st_gid)
                    .add("st_dev", st_dev)
                    .toString();
        }
    }

    /**
     * Private constructor, use {@link #getStructStat(String)}
     */
    private StructStatProxy() {
    }

    /**
     * Wrapper on stat. This is a thin wrapper that does not assume anything about filesystem, it
     * just exposes some of the data from the OS' struct stat data.
     * @param filePath Path to the file
     * @return null if the stat call failed or returned nothing
     */
    @Nullable
    // Os.stat requires API 21; its use is guarded by the SDK check.
    @SuppressLint("NewApi")
    public static StructStat getStructStat (@Nonnull final String filePath) {
        Preconditions.checkNotNull(filePath, "path");

        // Os.stat is used from API 21. Older levels use Libcore.os.stat.
        final StructStat $ = (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                ? getStructStatApi21(filePath)
                : getStructStatLegacy(filePath);

        return $;
    }

    @Nullable
    private static StructStat getStructStatLegacy (@Nonnull final String filePath) {
        try {
            // An ErrnoException is logged and gives null. A null result without an exception is
            // treated as a broken implementation.
            final android.system.StructStat $ = Libcore.os.stat(filePath);

            if (null != $) {
                return new StructStat($.st_mode, $.st_uid, $.st_gid, $.st_dev);
            }
            reportMissingOrBadImplementation();
            return null;
        } catch (ErrnoException e) {
            DLog.exceptionf(e, "Stat check failed for file at path: %s", DLog.maskString(filePath));
            return null;
        }
    }

    // Os.stat requires API 21; only called on API 21+.
    @SuppressLint("NewApi")
    @Nullable
    private static StructStat getStructStatApi21 (@Nonnull final String filePath) {
        try {
            final android.system.StructStat $stat = Os.stat(filePath);

            if (null != $stat) {
                return new StructStat($stat.st_mode, $stat.st_uid, $stat.st_gid, $stat.st_dev);
            }
            reportMissingOrBadImplementation();
            return null;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                // Runtime exceptions propagate so they are not mistaken for an ordinary stat
                // failure.
                throw (RuntimeException)e;
            }

            DLog.exceptionf(e, "Stat check failed for file at path: %s", DLog.maskString(filePath));
            return null;
        }
    }


    private static void reportMissingOrBadImplementation() {
        // getAndSet lets only the first caller report, even when several threads fail at once.
        if (!sMissingOrBadImplementationReported.getAndSet(true)) {
            Profiler.reportCounterMetric(new SimpleCounterMetric("StructStat-MissingOrBadImplementation",
                    ImmutableList.of("Counter", "Api" + Build.VERSION.SDK_INT)));
            Preconditions2.failWeakly("Missing or bad implementation of StructStat - downloads may not function correctly");
        }
    }
}
