package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Keeps track of whether downloads are enabled or disabled for app packages.<br/>
 *
 * The enabled flags are cached in memory and persisted in the default shared preferences.
 */
public class DownloadEnabledStatus {

    private static final String DOWNLOAD_ENABLE_KEY = "Download_Enabled";
    private static final String DELIMITER = "_";

    private final ExecutorService mExecutor;
    private Context mContext;
    private String mAppPackageName;
    private final Object mLock = new Object();
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    @GuardedBy("mLock")
    private HashMap<String, Boolean> mDownloadQueueEnabledMap;

    public DownloadEnabledStatus() {
        this(new HashMap<String, Boolean>());
    }

    @VisibleForTesting
    DownloadEnabledStatus(final HashMap<String, Boolean> enableMap) {
        // A single thread keeps preference writes in submission order, so the last queued value is
        // the one that persists.
        mExecutor = ExecutorBuilder.newBuilderFor(this)
                .allowCoreThreadExpiry()
                .withFixedThreadPoolSize(1)
                .build();
        mDownloadQueueEnabledMap = enableMap;
    }

    /**
     * This app's own package reads and writes "Download_Enabled". Every other package, e.g.
     * "com.example.app", has a key of its own, "Download_Enabled_com.example.app".
     * mAppPackageName must already be set by initialize.
     */
    private String getPreferenceKeyFromAppPackageName(@Nonnull final String appPackageName) {
        final StringBuilder key = new StringBuilder(DOWNLOAD_ENABLE_KEY);
        // Only this app's own package keeps the plain key; each other package gets its own key.
        if (!mAppPackageName.equals(appPackageName)) {
            key.append(DELIMITER).append(String.valueOf(appPackageName));
        }
        return key.toString();
    }

    /** Initialize application context. Must be called before this object is accessed. */
    public void initialize(@Nonnull final Context context) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mAppPackageName = context.getPackageName();
        mInitializationLatch.complete();
    }

    /**
     * The first read per package comes from preferences, defaulting to true when the key is
     * absent, and is cached. Later reads use only the cache.
     */
    public boolean isDownloadEnabled(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        synchronized (mLock) {
            final boolean downloadEnabled;
            if (mDownloadQueueEnabledMap.containsKey(appPackageName)) {
                downloadEnabled = mDownloadQueueEnabledMap.get(appPackageName);
            } else {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                final String preferenceKey = getPreferenceKeyFromAppPackageName(appPackageName);
                downloadEnabled = preferences.getBoolean(preferenceKey, true);
                mDownloadQueueEnabledMap.put(appPackageName, downloadEnabled);
            }
            return downloadEnabled;
        }
    }

    public void setDownloadEnabledFlag(@Nonnull final String appPackageName, final boolean enabled) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        synchronized (mLock) {
            // If downloadQueue is already having an entry for this appPackageName and if the value is same, then no need to queue a refresh of Memory
            // as we expect the in memory / persistence to always be in sync.
            if (!mDownloadQueueEnabledMap.containsKey(appPackageName) || mDownloadQueueEnabledMap.get(appPackageName) != enabled) {
                DLog.logf("DWNLD Changing download enabled flag to: %s", enabled);
                mExecutor.execute(new PersistEnabledFlag(getPreferenceKeyFromAppPackageName(appPackageName), enabled));
                mDownloadQueueEnabledMap.put(appPackageName, enabled);
            }
        }
    }

    private class PersistEnabledFlag implements Runnable {
        private final String mPreferenceKey;
        private final boolean mEnabled;

        PersistEnabledFlag(@Nonnull final String preferenceKey, final boolean enabled) {
            mPreferenceKey = Preconditions.checkNotNull(preferenceKey, "preferenceKey");
            mEnabled = enabled;
        }

        @Override
        public void run() {
            // commit() writes synchronously, but it runs on the executor thread, not the caller's.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(mPreferenceKey, mEnabled);
            editor.commit();
        }
    }
}
