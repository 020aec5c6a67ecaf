/*
 * Records a CDN switch at a given time: the CDN left, the CDN taken, and a failover rule id that
 * may be null.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;

class CdnSwitchedDataPoint extends DataPoint {
    final String mOldCdn;
    final String mNewCdn;
    final String mFailoverRuleId;

    /**
     * Equality comes from DataPoint and uses only class and timestamp, so two switches at the same
     * time are equal whatever their CDNs.
     */
    CdnSwitchedDataPoint(final TimeSpan timeStamp, final String oldCdn, final String newCdn, @Nullable final String failoverRuleId) {
        super(timeStamp);
        mOldCdn = oldCdn;
        mNewCdn = newCdn;
        mFailoverRuleId = failoverRuleId;
    }

    @Nullable
    public String getFailoverRuleId() {
        return mFailoverRuleId;
    }

    public String getNewCdn() {
        return mNewCdn;
    }

    public String getOldCdn() {
        return mOldCdn;
    }
}
