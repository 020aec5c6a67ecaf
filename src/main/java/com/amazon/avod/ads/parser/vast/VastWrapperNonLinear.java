/*
 * Holds the attributes shared by wrapper and inline VAST NonLinear overlays: size, optional
 * expanded size, scaling flags, minimum suggested duration, API framework, and the click-tracking
 * and tracking-event lists. Fields are protected and final, so subclasses such as the inline
 * NonLinear can read them directly, and values are set once in the constructor. Only width and
 * height are required.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Used within {@link VastWrapperNonLinearAds} as a base class to represent VAST element
 * {@code NonLinear}, this is an overlay ad that is displayed on top of your video.
 */
public class VastWrapperNonLinear {
    protected final String mId;
    protected final Integer mWidth;
    protected final Integer mHeight;
    protected final Integer mExpandedWidth;
    protected final Integer mExpandedHeight;
    protected final Boolean mScalable;
    protected final Boolean mMaintainAspectRatio;
    protected final VastTimeSpan mMinSuggestedDuration;
    protected final String mApiFramework;
    protected final List<URI> mNonLinearClickTracking;
    protected final List<VastTracking> mTrackingEvents;

    public VastWrapperNonLinear(@Nullable final String id,
                          @Nonnull final Integer width,
                          @Nonnull final Integer height,
                          @Nullable final Integer expandedWidth,
                          @Nullable final Integer expandedHeight,
                          @Nullable final Boolean scalable,
                          @Nullable final Boolean maintainAspectRatio,
                          @Nullable final VastTimeSpan minSuggestedDuration,
                          @Nullable final String apiFramework,
                          @Nullable final List<URI> nonLinearClickTracking,
                          @Nullable final List<VastTracking> trackingEvents) {
        this.mId = id;
        // Width and height are the only checked arguments. A null here throws NullPointerException
        // with the argument name as its message, so construction fails for an element missing its
        // size.
        this.mWidth = Preconditions.checkNotNull(width, "width");
        this.mHeight = Preconditions.checkNotNull(height, "height");
        this.mExpandedWidth = expandedWidth;
        this.mExpandedHeight = expandedHeight;
        this.mScalable = scalable;
        this.mMaintainAspectRatio = maintainAspectRatio;
        this.mMinSuggestedDuration = minSuggestedDuration;
        this.mApiFramework = apiFramework;
        this.mNonLinearClickTracking = nonLinearClickTracking;
        this.mTrackingEvents = trackingEvents;
    }

    @Nullable
    public String getApiFramework() {
        return mApiFramework;
    }

    @Nullable
    public Integer getExpandedHeight() {
        return mExpandedHeight;
    }

    @Nullable
    public Integer getExpandedWidth() {
        return mExpandedWidth;
    }

    @Nonnull
    public Integer getHeight() {
        return mHeight;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * Null when no minimum duration was passed; otherwise a VastTimeSpan that can be read in
     * milliseconds or whole seconds.
     */
    @Nullable
    public VastTimeSpan getMinSuggestedDuration() {
        return mMinSuggestedDuration;
    }

    /**
     * Carries no nullness annotation, but the constructor accepts and stores a null list, so
     * callers should check for null.
     */
    public List<URI> getNonLinearClickTracking() {
        return mNonLinearClickTracking;
    }

    @Nonnull
    public Integer getWidth() {
        return mWidth;
    }

    @Nullable
    public Boolean isMaintainAspectRatio() {
        return mMaintainAspectRatio;
    }

    /**
     * Returns a Boolean, so null, meaning no value was passed, stays distinct from an explicit
     * false.
     */
    @Nullable
    public Boolean isScalable() {
        return mScalable;
    }
}
