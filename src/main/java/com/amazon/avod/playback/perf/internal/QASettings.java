/*
 * Decides once per process whether a QA properties file exists under /sdcard and, if so, serves
 * player settings from that file instead of the built-in defaults. There are two groups of
 * settings. Perf settings are picked in the constructor and can be read at any time. QA hook
 * settings start as defaults and are replaced by file-backed ones only when initializeOverrides is
 * called with a trusted application. While override is enabled, hook getters wait on an
 * initialization latch that initializeOverrides completes in its finally block, so those getters
 * depend on that call. The file is parsed a single time, and both override classes share that one
 * parser.
 */
package com.amazon.avod.playback.perf.internal;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.InitializationLatch;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

// class that retrieves settings allowing QA tests/automation to avoid issues/known failures/annoyances with the player
public class QASettings {

    /**
     * Only the presence of this file turns overrides on; its path is fixed and built with the
     * platform separator.
     */
    private static final String QA_FILE_NAME = "QA_HOOKS.properties";
    private static final String QA_DISK_PATH = "/sdcard" + File.separator + QA_FILE_NAME;
    /**
     * Used both by the default hook settings and by the parser's fallback, so a missing or
     * unparsable interval yields 10 seconds either way.
     */
    private static final int DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS = 10;

    /**
     * Started and completed only by initializeOverrides; hook getters wait on it only while
     * mIsQAOverrideEnabled is true.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final PerfSettings mPerfSettings;
    /**
     * Present exactly when the QA file existed at construction; kept so initializeOverrides can
     * build hook settings from the already parsed map without reading the file again.
     */
    @Nonnull
    private final Optional<QAOverrideSettingsParser> mParser;
    /**
     * Volatile because initializeOverrides may clear it on one thread while getters on other
     * threads read it to decide whether to wait.
     */
    private volatile boolean mIsQAOverrideEnabled;
    /**
     * Starts as defaults and is replaced by file-backed settings only inside initializeOverrides,
     * before the latch completes.
     */
    private QAHookSettings mQAHookSettings;

    /**
     * Runs once through SingletonHolder, so the file check and the parse happen on whichever
     * thread first calls getInstance.
     */
    private QASettings() {
        final File qaFile = new File(QA_DISK_PATH);
        mIsQAOverrideEnabled = qaFile.exists();
        mQAHookSettings = new DefaultQAHookSettings();
        if (mIsQAOverrideEnabled) {
            final QAOverrideSettingsParser parser = new QAOverrideSettingsParser(qaFile);
            mPerfSettings = new OverridePerfSettings(parser);
            mParser = Optional.of(parser);
        } else {
            mPerfSettings = new DefaultPerfSettings();
            mParser = Optional.absent();
        }
    }

    @Nonnull
    public static final QASettings getInstance() {
        // The JVM initializes SingletonHolder on first access, so construction, including any file
        // parse, is deferred to the first call and runs once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Like every hook getter, waits for initializeOverrides only when override is on; otherwise it
     * returns the current hook value at once without touching the latch.
     */
    public boolean areLaunchScreensDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.areLaunchScreensDisabled();
    }

    /**
     * Gives 10 from the defaults, or the file value once overrides are applied; see the parser for
     * how missing or bad text falls back.
     */
    public int getDownloadProgressIntervalInSeconds() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.getDownloadProgressIntervalInSeconds();
    }

    /**
     * Reads the perf settings fixed in the constructor, so no wait is needed even if
     * initializeOverrides has not run.
     */
    @SafeBeforeInitialization
    public int getMemoryBufferMaxSize() {
        return mPerfSettings.getMemoryBufferMaxSize();
    }

    @SafeBeforeInitialization
    public int getTraceLevel() {
        return mPerfSettings.getTraceLevel();
    }

    /**
     * Must run for waiting getters to proceed: the finally block completes the latch on every
     * path, including the early return and any exception. For an untrusted app, overrides are
     * switched off, so later hook getters skip the wait and keep the defaults, while perf settings
     * stay as the constructor picked them.
     */
    public void initializeOverrides(final boolean isApplicationTrusted) {
        // Started even when override is off, so start and complete are always paired.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        try {
            if (!mIsQAOverrideEnabled) {
                return;
            }

            // Needs both trust and a parser; clearing the flag makes isQAOverrideEnabled report
            // false from here on and stops hook getters from waiting.
            if (isApplicationTrusted && mParser.isPresent()) {
                mQAHookSettings = new OverrideQAHookSettings(mParser.get());
            } else {
                mIsQAOverrideEnabled = false;
            }
        } finally {
            mInitializationLatch.complete();
        }
    }

    public boolean isAdbCommandLogEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isAdbCommandLogEnabled();
    }

    public boolean isForceColdStartEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceColdStartEnabled();
    }

    public boolean isForceSdCardFailureEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isForceSdCardFailureEnabled();
    }

    @SafeBeforeInitialization
    public boolean isLazyFormattingEnabled() {
        return mPerfSettings.isLazyFormattingEnabled();
    }

    public boolean isNotificationsDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isNotificationsDisabled();
    }

    @SafeBeforeInitialization
    public boolean isPerfLoggingEnabled() {
        return mPerfSettings.isPerfLoggingEnabled();
    }

    public boolean isQABroadcastsEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQABroadcastsEnabled();
    }

    public boolean isQAHooksDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQAHooksDisabled();
    }

    public boolean isQALogDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isQALogDisabled();
    }

    /**
     * Not waited on: before initializeOverrides it reflects only whether the file exists, and it
     * may later drop to false for an untrusted app.
     */
    @SafeBeforeInitialization
    public boolean isQAOverrideEnabled() {
        return mIsQAOverrideEnabled;
    }

    public boolean isVideoWizardDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isVideoWizardDisabled();
    }

    public boolean isWeakCrashesEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isWeakCrashesEnabled();
    }

    /**
     * Used when the QA file is absent; each getter asks Knobs for a named key, passing the literal
     * shown as the default.
     */
    private static class DefaultPerfSettings implements PerfSettings {
        @Override
        public int getMemoryBufferMaxSize() {
            return Knobs.get(
                    "aiv_profiler_memory_buffer_size",
                    50000
            );
        }

        @Override
        public int getTraceLevel() {
            return Knobs.get(
                    "aiv_profiler_trace_level",
                    0
            );
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            return Knobs.get(
                    "aiv_profiler_lazy_formatting",
                    true
            );
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            return Knobs.get(
                    "aiv_profiler_file_logging",
                    false
            );
        }
    }

    /**
     * Hook values used when overrides are off or not yet applied: QA hooks and the QA log are
     * reported disabled, the other switches are off, the interval is 10, and weak crashes come
     * from Knobs.
     */
    private static class DefaultQAHookSettings implements QAHookSettings {
        @Override
        public boolean areLaunchScreensDisabled() {
            return false;
        }

        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
        }

        @Override
        public boolean isAdbCommandLogEnabled() {
            return false;
        }

        @Override
        public boolean isForceColdStartEnabled() {
            return false;
        }

        @Override
        public boolean isForceSdCardFailureEnabled() {
            return false;
        }

        @Override
        public boolean isNotificationsDisabled() {
            return false;
        }

        @Override
        public boolean isQABroadcastsEnabled() {
            return false;
        }

        @Override
        public boolean isQAHooksDisabled() {
            return true;
        }

        @Override
        public boolean isQALogDisabled() {
            return true;
        }

        @Override
        public boolean isVideoWizardDisabled() {
            return false;
        }

        @Override
        public boolean isWeakCrashesEnabled() {
            return Knobs.get(
                    "aiv_enable_weak_crashes",
                    true
            );
        }
    }

    /**
     * Perf values read from the parsed file; unlike the defaults, a missing boolean key reads as
     * false here, so lazy formatting is off unless the file sets it to true.
     */
    private static class OverridePerfSettings implements PerfSettings {
        @Nonnull
        private final QAOverrideSettingsParser mParser;
       
        public OverridePerfSettings(@Nonnull final QAOverrideSettingsParser parser) {
            mParser = parser;
        }
       
        @Override
        public int getMemoryBufferMaxSize() {
            return mParser.getMemoryBufferMaxSize();
        }

        @Override
        public int getTraceLevel() {
            return mParser.getTraceLevel();
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            return mParser.isLazyFormattingEnabled();
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            return mParser.isPerfLoggingEnabled();
        }
    }

    /**
     * Hook values from the parsed file, except broadcasts, which are reported enabled whenever
     * these settings are in use.
     */
    private static class OverrideQAHookSettings implements QAHookSettings {
        private static final boolean QA_BROADCASTS_ENABLED = true;

        @Nonnull
        private final QAOverrideSettingsParser mParser;

        OverrideQAHookSettings(@Nonnull final QAOverrideSettingsParser parser) {
            mParser = parser;
        }

        @Override
        public boolean areLaunchScreensDisabled() {
            return mParser.areLaunchScreensDisabled();
        }

        @Override
        public int getDownloadProgressIntervalInSeconds() {
            return mParser.getDownloadProgressIntervalInSeconds();
        }

        @Override
        public boolean isAdbCommandLogEnabled() {
            return mParser.isAdbCommandLogEnabled();
        }

        @Override
        public boolean isForceColdStartEnabled() {
            return mParser.isForceColdStartEnabled();
        }

        @Override
        public boolean isForceSdCardFailureEnabled() {
            return mParser.isForceSdCardFailureEnabled();
        }

        @Override
        public boolean isNotificationsDisabled() {
            return mParser.isNotificationsDisabled();
        }

        @Override
        public boolean isQABroadcastsEnabled() {
            return QA_BROADCASTS_ENABLED;
        }

        @Override
        public boolean isQAHooksDisabled() {
            return mParser.isQAHooksDisabled();
        }

        @Override
        public boolean isQALogDisabled() {
            return mParser.isQALogDisabled();
        }

        @Override
        public boolean isVideoWizardDisabled() {
            return mParser.isVideoWizardDisabled();
        }

        @Override
        public boolean isWeakCrashesEnabled() {
            return mParser.isWeakCrashesEnabled();
        }
    }

    /**
     * Loads the file once, at construction, into an immutable map; every getter reads that map, so
     * later edits to the file are not seen.
     */
    private static class QAOverrideSettingsParser {
        private final File mFile;
        private final Properties mProperties;

        /**
         * Set before the constructor returns: either the loaded pairs or, if loading fails, an
         * empty map that makes every getter return its fallback.
         */
        private ImmutableMap<String, String> mSettings;

        QAOverrideSettingsParser(@Nonnull final File file) {
            mFile = Preconditions.checkNotNull(file, "file");
            mProperties = new Properties();
            parse();
        }

        private void parse() {
            FileInputStream inputStream = null;

            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            try {
                inputStream = new FileInputStream(mFile);
                // Properties.load can throw IllegalArgumentException on a malformed unicode
                // escape, which is why the catch also takes that type.
                mProperties.load(inputStream);

                // Copies only string-valued entries; a key repeated in the file keeps the value
                // Properties loaded last.
                for (final String name : mProperties.stringPropertyNames()) {
                    builder.put(name, mProperties.getProperty(name));
                }

                mSettings = builder.build();
            } catch (final IOException | IllegalArgumentException e) {
                DLog.exceptionf(e, "IOException parsing QASettings overrides");
                mSettings = ImmutableMap.of();
            } finally {
                // The stream is null if the file could not be opened, leaving nothing to close; a
                // failure to close is only logged and keeps the map already built.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException e) {
                        DLog.exceptionf(e, "IOException closing input stream while parsing QASettings overrides");
                    }
                }
            }
        }

        /**
         * Boolean keys match "true" case-insensitively: "TRUE" gives true, while "yes" or a
         * missing key, read as null, gives false.
         */
        boolean areLaunchScreensDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_launch_screens"));
        }

        /**
         * A missing key falls back to the string "10", which parses to 10; text such as "abc"
         * throws NumberFormatException and also yields 10. Zero or negative values are returned as
         * given.
         */
        int getDownloadProgressIntervalInSeconds() {
            int downloadProgressIntervalInSeconds;
            try {
                downloadProgressIntervalInSeconds = Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("download_progress_interval_in_seconds"),
                        Integer.toString(DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS)
                ));
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                downloadProgressIntervalInSeconds = DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
            }
            return downloadProgressIntervalInSeconds;
        }

        /**
         * Same fallback scheme with 50000: missing or unparsable text returns 50000, while "20000"
         * returns 20000.
         */
        int getMemoryBufferMaxSize() {
            int memoryBufferMaxSize;
            try {
                memoryBufferMaxSize = Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("aiv_profiler_memory_buffer_size"),
                        "50000"
                ));
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                memoryBufferMaxSize = 50000;
            }
            return memoryBufferMaxSize;
        }

        /**
         * A missing or unparsable trace level returns 0.
         */
        public int getTraceLevel() {
            int traceLevel;
            try {
                traceLevel = Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("aiv_profiler_trace_level"),
                        "0"
                ));
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                traceLevel = 0;
            }
            return traceLevel;
        }

        boolean isAdbCommandLogEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("enable_adb_command_log"));
        }

        boolean isForceColdStartEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("force_cold_start"));
        }

        boolean isForceSdCardFailureEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("force_sd_card_failure"));
        }

        boolean isLazyFormattingEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_profiler_lazy_formatting"));
        }

        boolean isNotificationsDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_notifications"));
        }

        boolean isPerfLoggingEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_profiler_file_logging"));
        }

        boolean isQAHooksDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_qa_hooks"));
        }

        boolean isQALogDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_qa_log"));
        }

        boolean isVideoWizardDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_video_wizard"));
        }

        /**
         * A missing key gives false here, whereas the default hook settings pass true to Knobs.
         */
        boolean isWeakCrashesEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_enable_weak_crashes"));
        }
    }

    private static class SingletonHolder {
        private static final QASettings INSTANCE = new QASettings();
    }
}
