package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Objects of this class contain information describing the VMAP Ad Break element, defined by the VMAP
 * specification.
 */
public class VmapAdBreak {
    /** readonly access to the time offset of this AdBreak element. */
    @Nonnull
    private final VastOffset mTimeOffset;
    /** readonly access to the breakType of this AdBreak element. */
    @Nonnull
    private final VmapBreakType mBreakType;
    /** readonly access to the break Id of this AdBreak element. */
    @Nullable
    private final String mBreakId;
    /** readonly access to the optional repeat interval for this AdBreak element. */
    @Nullable
    private final VastTimeSpan mRepeatAfter;
    /** readonly access to the content of this AdBreak element. */
    @Nullable
    private final VmapAdSource mAdSource;
    /** readonly access to the tracking events of this AdBreak element. */
    @Nonnull
    private final List<VmapTracking> mTrackingEvents = Lists.newLinkedList();

    /**
     * Constructor.
     * @param timeOffset the time into the content presentation the ad break element defines.
     * @param breakType the breakType of the ad break.
     * @param breakId an optional value defining the identifier of the ad break element.
     * @param repeatTimeSpan an optional value indicating to repeat the ad.
     * @param adSource an optional ad source of the ad break.
     * @param trackingEvents optional tracking events, copied into this object.
     */
    public VmapAdBreak(@Nonnull final VastOffset timeOffset,
                       @Nonnull final VmapBreakType breakType,
                       @Nullable final String breakId,
                       @Nullable final VastTimeSpan repeatTimeSpan,
                       @Nullable final VmapAdSource adSource,
                       @Nullable final List<VmapTracking> trackingEvents) {
        // A null time offset or break type fails here with a NullPointerException naming the
        // field, so the @Nonnull getters never return null.
        this.mTimeOffset = Preconditions.checkNotNull(timeOffset, "mTimeOffset");
        this.mBreakType = Preconditions.checkNotNull(breakType, "mBreakType");
        this.mBreakId = breakId;
        this.mRepeatAfter = repeatTimeSpan;
        this.mAdSource = adSource;
        // The caller's list is copied into this object's own list, so later changes to that list
        // don't show here. A null list leaves the events empty rather than null.
        if (trackingEvents != null) {
            this.mTrackingEvents.addAll(trackingEvents);
        }
    }

    /**
     * @return the mAdSource
     */
    @Nullable
    public VmapAdSource getAdSource() {
        return mAdSource;
    }

    /**
     * @return the mBreakId
     */
    @Nullable
    public String getBreakId() {
        return mBreakId;
    }

    /**
     * @return the mBreakType
     */
    @Nonnull
    public VmapBreakType getBreakType() {
        return mBreakType;
    }

    /**
     * @return the mRepeatAfter
     */
    @Nullable
    public VastTimeSpan getRepeatAfter() {
        return mRepeatAfter;
    }

    /**
     * @return the mTimeOffset
     */
    @Nonnull
    public VastOffset getTimeOffset() {
        return mTimeOffset;
    }

    /**
     * @return the mTrackingEvents
     */
    @Nonnull
    public List<VmapTracking> getTrackingEvents() {
        // This returns the internal list itself, not a copy, so callers that add or remove entries
        // change this break's tracking events.
        return mTrackingEvents;
    }
}
