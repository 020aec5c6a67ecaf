package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class that contains information about CDN failover attempt, and the situation caused it.
 */
public class CdnSwitchedEvent {

    private final ContentUrl mOldContentUrl;
    private final ContentUrl mNewContentUrl;
    private final TimeSpan mEventTimeStamp;
    private final ContentException mFailureCause;
    private final FailoverType mFailoverType;
    private final FailoverMode mFailoverMode;
    private final String mFailoverRuleId;
    /**
     * Constructor.
     *
     * @param oldContentUrl old the old content url.
     * @param newContentUrl the new content url after failover took place.
     * @param presentationTime the time stamp of the event.
     * @param failureCause an object describing the situation in which CDN Failover was initiated.
     * @param failoverType an object that describes what kind of failover was performed.
     * @param failoverMode an object that describes where failover was performed in the application.
     * @param failoverRuleId an object that represents the failover rule which was applied to trigger the failover.
     */
    public  CdnSwitchedEvent(@Nonnull final ContentUrl oldContentUrl,
                              @Nonnull final ContentUrl newContentUrl,
                              @Nonnull final TimeSpan presentationTime,
                              @Nonnull final ContentException failureCause,
                              @Nonnull final FailoverType failoverType,
                              @Nonnull final FailoverMode failoverMode,
                              @Nullable final String failoverRuleId) {
        // Every field except the rule id is required. A null argument throws NullPointerException
        // with the parameter name, before the event is built.
        this.mOldContentUrl = Preconditions.checkNotNull(oldContentUrl, "oldContentUrl");
        this.mNewContentUrl = Preconditions.checkNotNull(newContentUrl, "newContentUrl");
        this.mEventTimeStamp = Preconditions.checkNotNull(presentationTime, "presentationTime");
        this.mFailureCause = Preconditions.checkNotNull(failureCause, "failureCause");
        this.mFailoverType = Preconditions.checkNotNull(failoverType, "failoverType");
        this.mFailoverMode = Preconditions.checkNotNull(failoverMode, "failoverMode");    
        // May be null, so getFailoverRuleId() must be null-checked by callers.
        this.mFailoverRuleId = failoverRuleId;
    }
    
    /**
     * Get the event time stamp.
     *
     * @return the event time stamp
     */
    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }

    @Nonnull
    public FailoverMode getFailoverMode() {
        return mFailoverMode;
    }

    @Nullable
    public String getFailoverRuleId() {
        return mFailoverRuleId;
    }

    /**
     * Gets the type of a failover which took place.
     *
     * @return the type of a failover.
     */
    @Nonnull
    public FailoverType getFailoverType() {
        return mFailoverType;
    }

    /**
     * @return the failure cause.
     */
    @Nonnull
    public ContentException getFailureCause() {
        return mFailureCause;
    }


    /**
     * @return the new content URL.
     */
    @Nonnull
    public ContentUrl getNewContentUrl() {
        return mNewContentUrl;
    }

    /**
     * @return the old content URL.
     */
    @Nonnull
    public ContentUrl getOldContentUrl() {
        return mOldContentUrl;
    }
}
