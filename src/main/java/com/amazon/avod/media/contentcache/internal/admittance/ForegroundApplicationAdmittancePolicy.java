package com.amazon.avod.media.contentcache.internal.admittance;

import android.app.ActivityManager;
import android.content.Context;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * An admittance policy for preventing caching while an application not on the whitelist is in the foreground.
 */
public class ForegroundApplicationAdmittancePolicy implements AdmittancePolicy {

    /**
     * The Android framework API for getting information about the currently running task.
     */
    private final ActivityManager mActivityManager;
    
    private final CacheConfig mCacheConfig;
    
    @VisibleForTesting
    ForegroundApplicationAdmittancePolicy(final ActivityManager activityManager,
            final CacheConfig cacheConfig) {
        mActivityManager = Preconditions.checkNotNull(activityManager);
        mCacheConfig = Preconditions.checkNotNull(cacheConfig);
    }
    
    public ForegroundApplicationAdmittancePolicy(final Context context) {
        // This binds to the process-wide CacheConfig.INSTANCE. The package-private constructor
        // exists so tests can inject both dependencies.
        this((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), CacheConfig.INSTANCE);
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        if (!isCachingPermitted()) {
            return AdmittancePolicyResult.DENIED_CACHING_NOT_PERMITTED;
        }
        return AdmittancePolicyResult.ALLOWED;
    }

    /**
     * @return whether the application's caching is permitted based on the current foreground application.  Returns
     * {@code false} only when blocking is enabled and the foreground application's package doesn't start with any
     * whitelisted prefix.
     */
    public boolean isCachingPermitted() {
        // With blocking disabled, the ActivityManager is never queried.
        if (!mCacheConfig.shouldBlockCachingOnForegroundApplication()) {
            return true;
        }
        
        //Returns the list of running tasks in descending order of time, so the first entry will be the foreground activity
        List<ActivityManager.RunningTaskInfo> runningTasks;
        try {
            // Only the top task is requested. A SecurityException falls back to permitting
            // caching, as does an empty list below.
            runningTasks = mActivityManager.getRunningTasks(1);
        } catch (final SecurityException exception) {
            DLog.warnf("Could not detect foreground application; caught SecurityException %s", exception);
            return true;
        }
        
        if (!runningTasks.isEmpty()) {
            final ActivityManager.RunningTaskInfo top = runningTasks.get(0);
            
            final String curPkg = top.topActivity.getPackageName();
            
            for (final String prefix : mCacheConfig.getForegroundApplicationPrefixWhitelist()) {
                // This is a plain prefix match, so the prefix "com.foo" also permits "com.foobar".
                // An empty whitelist blocks caching behind every foreground application.
                if (curPkg.startsWith(prefix)) {
                    DLog.logf("Foreground application is %s, permitting caching", curPkg);
                    return true;
                }
            }
            
            DLog.logf("Foreground application is %s, preventing caching", curPkg);
            return false;
        }

        DLog.warnf("Could not detect foreground application; empty list returned");
        return true;    
    }
}
