/*
 * Decides the app's QA and performance settings by choosing between built-in defaults, some read
 * from Knobs, and overrides read from a properties file on external storage. The singleton checks
 * once, when it is built, whether that file exists. If it does, performance settings come from the
 * file at once. QA hook settings stay at their defaults until initializeOverrides decides whether
 * the file applies. While the override flag is set, hook getters block on an initialization latch,
 * so they cannot read defaults that are about to be replaced; getters marked
 * SafeBeforeInitialization never wait.
 */
package com.amazon.avod.perf.internal;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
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

public class QASettings {
    /**
     * The file's existence alone turns overrides on; its contents only decide the individual
     * values.
     */
    private static final String QA_HOOKS_DISK_PATH = "/sdcard" + File.separator + "QA_HOOKS.properties";
    /**
     * Shared by the default hook settings and by the parser as its fallback when the file's value
     * is missing or not a number.
     */
    private static final int DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS = 10;

    /**
     * Gates the hook getters while overrides are pending; initializeOverrides starts it and
     * completes it in its finally block.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final Optional<QAOverrideSettingsParser> mParser;
    private final PerfSettings mPerfSettings;
    /**
     * Holds the defaults until initializeOverrides may swap in the file-backed object, which is
     * why hook getters wait on the latch before reading it while the flag is set.
     */
    private QAHookSettings mQAHookSettings;
    /**
     * Volatile because initializeOverrides can clear it while other threads' getters are checking
     * it to decide whether to wait.
     */
    private volatile boolean mIsQAOverrideEnabled;

    private QASettings() {
        final File settingsFile = new File(QA_HOOKS_DISK_PATH);
        // Checked only once per process, so creating or deleting the file later has no effect
        // until the singleton is rebuilt.
        mIsQAOverrideEnabled = settingsFile.exists();

        // Default hook settings apply until the latch is completed and the source of truth can be determined.
        mQAHookSettings = new DefaultQAHookSettings();

        // Only if QA overrides are enabled should we bother creating a parser
        if (mIsQAOverrideEnabled) {
            // The parser reads the whole file in its constructor, so building the singleton does
            // disk I/O when the file exists.
            final QAOverrideSettingsParser parser = new QAOverrideSettingsParser(settingsFile);
            // Performance settings never change after this point, so they follow the file even if
            // initializeOverrides later declines the hook overrides.
            mPerfSettings = new OverridePerfSettings(parser);
            mParser = Optional.of(parser);
        } else {
            mPerfSettings = new DefaultPerfSettings();
            mParser = Optional.absent();
        }
    }

    /**
     * The holder idiom builds the instance on first use, relying on the JVM's thread-safe class
     * initialization.
     */
    public static final QASettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Waits only while the flag is set; once it is cleared, or if the file never existed, the
     * current hook object is read directly.
     */
    public boolean areLaunchScreensDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.areLaunchScreensDisabled();
    }

    public boolean areWeakCrashesEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.areWeakCrashesEnabled();
    }

    public int getDownloadProgressIntervalInSeconds() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.getDownloadProgressIntervalInSeconds();
    }

    /**
     * Performance getters skip the latch because mPerfSettings is fixed in the constructor and
     * never replaced.
     */
    @SafeBeforeInitialization
    int getMemoryBufferMaxSize() {
        return mPerfSettings.getMemoryBufferMaxSize();
    }

    @SafeBeforeInitialization
    public int getTraceLevel() {
        return mPerfSettings.getTraceLevel();
    }

    /**
     * Example: if the file exists and forceQAOverrides is false, the flag is cleared, hook
     * settings keep their defaults and isQAOverrideEnabled returns false from then on, yet
     * performance settings still come from the file.
     */
    public void initializeOverrides(final boolean forceQAOverrides) {
        // Started before the early return so that the finally block's complete call pairs with a
        // start on every path.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        try {
            // Nothing to load when the settings file does not exist
            if (!mIsQAOverrideEnabled) {
                return;
            }

            // The parser is present whenever the flag is still set, because the constructor
            // creates one exactly when the file exists.
            if (forceQAOverrides && mParser.isPresent()) {
                // If we're supposed to override and a parser exists, then we use the QA settings
                mQAHookSettings = new OverrideQAHookSettings(mParser.get());
            } else {
                // Clearing the flag lets every later hook getter skip the latch and read the
                // defaults.
                mIsQAOverrideEnabled = false;
            }
        } finally {
            // In finally so that waiting getters are released even if building the override object
            // throws.
            mInitializationLatch.complete();
        }
    }


    public boolean isAdbCommandLogEnabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isAdbCommandLogEnabled();
    }

    public boolean isCastToolTipDisabled() {
        if (mIsQAOverrideEnabled) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.isCastToolTipDisabled();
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
     * Can change from true to false once initializeOverrides runs, so callers reading it early may
     * see a value that later flips.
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

    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first touched, which happens only through getInstance.
         */
        private static final QASettings INSTANCE = new QASettings();
    }

    /** Default Knob-based settings for performance configurations. */
    private static class DefaultPerfSettings implements PerfSettings {
        @Override
        public int getMemoryBufferMaxSize() {
            // The same 50000 fallback that the parser uses when the file lacks this key.
            return Knobs.get("aiv_profiler_memory_buffer_size", 50000);
        }

        @Override
        public int getTraceLevel() {
            return Knobs.get("aiv_profiler_trace_level", 0);
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            // Defaults to true here, but with overrides a missing key reads as false, because the
            // parser accepts only an explicit "true".
            return Knobs.get("aiv_profiler_lazy_formatting", true);
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            return Knobs.get("aiv_profiler_file_logging", false);
        }
    }

    /** Default settings for QA hook configurations. */
    private static class DefaultQAHookSettings implements QAHookSettings {
        @Override
        public boolean areLaunchScreensDisabled() {
            return false;
        }

        @Override
        public boolean areWeakCrashesEnabled() {
            // Defaults to true here, whereas with overrides applied a file without this key turns
            // weak crashes off.
            return Knobs.get("aiv_enable_weak_crashes", true);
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
        public boolean isCastToolTipDisabled() {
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
            // QA hooks and the QA log are disabled by default; with overrides they become enabled
            // unless the file sets the matching key to "true".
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
    }

    /**
     * Contains performance configurations provided by the presence of QA_HOOKS.properties.
     */
    private static class OverridePerfSettings implements PerfSettings {
        private final QAOverrideSettingsParser mParser;

        OverridePerfSettings(final QAOverrideSettingsParser parser) {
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
     * Contains any QA hook settings provided by the presence of QA_HOOKS.properties.
     */
    private static class OverrideQAHookSettings implements QAHookSettings {
        /**
         * With overrides applied, broadcasts are on whatever the file says.
         */
        private static final boolean QA_BROADCASTS_ENABLED = true;
        private final QAOverrideSettingsParser mParser;

        OverrideQAHookSettings(final QAOverrideSettingsParser parser) {
            mParser = parser;
        }

        @Override
        public boolean areLaunchScreensDisabled() {
            return mParser.areLaunchScreensDisabled();
        }

        @Override
        public boolean areWeakCrashesEnabled() {
            return mParser.areWeakCrashesEnabled();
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
        public boolean isCastToolTipDisabled() {
            return mParser.isCastToolTipDisabled();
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
    }

    /** A File Parser for a properties file that is indicated by its presence to override settings. */
    private static class QAOverrideSettingsParser {
        private final File mFile;
        private final Properties mProperties;
        /**
         * Assigned only in parse, either to every loaded property or to an empty map on failure,
         * so later lookups never see a null map.
         */
        private ImmutableMap<String, String> mSettings;

        QAOverrideSettingsParser(final File file) {
            mFile = Preconditions.checkNotNull(file, "file");
            mProperties = new Properties();

            parse();
        }

        private void parse() {
            FileInputStream in = null;

            final ImmutableMap.Builder<String, String> settingsBuilder = ImmutableMap.builder();
            try {
                in = new FileInputStream(mFile);
                mProperties.load(in);

                // Copies the keys and values into an immutable map so that later reads do not
                // touch the mutable Properties object.
                for (final String propertyName : mProperties.stringPropertyNames()) {
                    settingsBuilder.put(propertyName, mProperties.getProperty(propertyName));
                }

                mSettings = settingsBuilder.build();
            } catch (final IOException | IllegalArgumentException e) {
                DLog.exceptionf(e, "IOException parsing QASettings overrides");
                mSettings = ImmutableMap.of();
            } finally {
                // Closed in finally so the stream is released whether loading succeeded or failed;
                // a close failure is only logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        DLog.exceptionf(e, "IOException closing input stream while parsing QASettings overrides");
                    }
                }
            }
        }

        boolean areLaunchScreensDisabled() {
            // Only a case-insensitive "true" counts: "TRUE" gives true, while "yes" or a missing
            // key (null) gives false.
            return "true".equalsIgnoreCase(mSettings.get("disable_launch_screens"));
        }

        boolean areWeakCrashesEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("aiv_enable_weak_crashes"));
        }

        int getDownloadProgressIntervalInSeconds() {
            int downloadProgressIntervalInSeconds;
            try {
                // A missing key is replaced by the default's string form before parsing; "30"
                // gives 30, and "abc" throws, is logged and falls back to 10. No range check
                // follows, so "-5" yields -5.
                final String progressIntervalSetting = MoreObjects.firstNonNull(mSettings.get("download_progress_interval_in_seconds"), Integer.toString(DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS));
                downloadProgressIntervalInSeconds = Integer.parseInt(progressIntervalSetting);
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                downloadProgressIntervalInSeconds = DEFAULT_DOWNLOAD_PROGRESS_INTERVAL_IN_SECONDS;
            }
            return downloadProgressIntervalInSeconds;
        }

        int getMemoryBufferMaxSize() {
            int maxSize;
            try {
                // Same pattern as the download interval: a missing key parses "50000", and a value
                // that is not a number also falls back to 50000.
                final String maxSizeSetting = MoreObjects.firstNonNull(mSettings.get("aiv_profiler_memory_buffer_size"), "50000");
                maxSize = Integer.parseInt(maxSizeSetting);
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                maxSize = 50000;
            }
            return maxSize;
        }

        public int getTraceLevel() {
            int traceLevel;
            try {
                // A missing or unparsable trace level becomes 0.
                final String traceLevelSetting = MoreObjects.firstNonNull(mSettings.get("aiv_profiler_trace_level"), "0");
                traceLevel = Integer.parseInt(traceLevelSetting);
            } catch (final NumberFormatException e) {
                DLog.exceptionf(e);
                traceLevel = 0;
            }
            return traceLevel;
        }

        boolean isAdbCommandLogEnabled() {
            return "true".equalsIgnoreCase(mSettings.get("enable_adb_command_log"));
        }

        boolean isCastToolTipDisabled() {
            return "true".equalsIgnoreCase(mSettings.get("disable_cast_tool_tip"));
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
    }
}
