package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.JitterCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Adds jitter to deferrable background caching requests.  Resets a count and timer every sliding window length.
 * Incoming requests are deferred if the number of requests already admitted in the window reaches the sliding
 * window threshold.
 */
public class BackgroundCacheRequestAdmittancePolicy implements AdmittancePolicy {
    private final JitterCacheConfig mJitterConfig;
    
    public BackgroundCacheRequestAdmittancePolicy(final JitterCacheConfig jitterConfig) {
        this.mJitterConfig = jitterConfig;
    }
    
    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        final AdmittancePolicyResult result;
        
        // Jitter state is read and updated on the shared config object, not on this policy.
        // Records that are not deferrable, or any record while jitter is off, bypass the window
        // and are not counted.
        if (record.isDeferrable() && mJitterConfig.shouldAddJitterToBackgroundCacheRequests()) {
            final TimeSpan now = TimeSpan.now();
            
            //We've not reached the next scheduled execution time yet
            if (now.lessThan(mJitterConfig.getNextScheduledExecution())) {
                result =  AdmittancePolicyResult.DENIED_DEFERRED;
            //We've started a new sliding window period
            } else if (now.greaterThanEquals(TimeSpan.add(mJitterConfig.getLastBackgroundCacheRequestPerformed(), mJitterConfig.getSlidingWindowLength()))) {
                    // The window restarts at the first request after the old one expires, not on a
                    // fixed grid. With a 10 s window last started at t=0, a request at t=12 opens
                    // a new window at t=12 with a count of 1.
                    mJitterConfig.setLastBackgroundCacheRequestPerformed(now);
                    mJitterConfig.setBackgroundCacheRequestCount(1);
                    result =  AdmittancePolicyResult.ALLOWED;
            //We've reached the sliding window threshold and should wait until next window
            } else if (mJitterConfig.getBackgroundCacheRequestCount() >= mJitterConfig.getSlidingWindowThreshold()) {
                    result =  AdmittancePolicyResult.DENIED_DEFERRED;
            //We can admit the incoming request, but increment the count to be aware of max requests in sliding window
            } else {
                mJitterConfig.setBackgroundCacheRequestCount(mJitterConfig.getBackgroundCacheRequestCount() + 1);
                result =  AdmittancePolicyResult.ALLOWED;
            }
        //Not deferrable or jitter disabled, so always admit
        } else {
            result = AdmittancePolicyResult.ALLOWED;
        }

        return result;
    }
}
