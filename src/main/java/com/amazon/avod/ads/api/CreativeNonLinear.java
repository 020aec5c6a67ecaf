package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Represents a nonlinear advertisement.
 */
public class CreativeNonLinear {
    private final CreativeNonLinearAds mParent;
    private final AdHttpClient mHttpClient;
    private final VastWrapperNonLinear mWrapperNonLinear;
    /**
     * The same object as mWrapperNonLinear when that is inline; null for a wrapper. isDisplayable
     * depends solely on this field.
     */
    private final VastInlineNonLinear mInlineNonLinear;
    /**
     * Built only for an inline element; stays null for a wrapper.
     */
    private final Resource mResource;

    /**
     * Constructs a new {@code CreativeNonLinear} parented by a
     * {@code CreativeNonLinearAds}, registered with a given
     * {@code AdHttpClient}, and containing vast information.
     *
     * @param adHttpClient the {@code AdHttpClient} to use in registering
     *            events with Ad Networks
     * @param parent the parent {@code CreativeNonLinearAds} which contains this
     *            {@code CreativeNonLinear}
     * @param wrapperNonLinear the {@code VastWrapperNonLinear} containing
     *            meaningful vast information
     */
    public CreativeNonLinear(final AdHttpClient adHttpClient,
            final CreativeNonLinearAds parent,
            final VastWrapperNonLinear wrapperNonLinear) {
        mParent = Preconditions.checkNotNull(parent);
        mHttpClient = Preconditions.checkNotNull(adHttpClient);
        mWrapperNonLinear = Preconditions.checkNotNull(wrapperNonLinear);

        // An inline element is viewed through both fields. The wrapper view serves the size,
        // scaling and click-tracking getters, which work for either form.
        if (mWrapperNonLinear instanceof VastInlineNonLinear) {
            mInlineNonLinear = (VastInlineNonLinear) mWrapperNonLinear;
            mResource = new Resource(mInlineNonLinear.getResource());
        } else {
            mInlineNonLinear = null;
            mResource = null;
        }
    }

    /**
     * Sends nothing when the element has no click tracking list. Otherwise one beacon is sent per
     * URI, and an exception stops the URIs that follow.
     */
    private void internalSendClickThroughEvent(final Duration playhead, final URI trackerUri)
            throws AdNetworkException {
        if (mWrapperNonLinear.getNonLinearClickTracking() != null) {
            for (final URI trackingUri : mWrapperNonLinear.getNonLinearClickTracking()) {
                mHttpClient.sendVastBeacon(trackingUri, playhead, trackerUri);
            }
        }
    }

    /**
     * Gets the click through {@code URI} for the {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the click through {@code URI}; may be {@code null}
     */
    public @Nullable URI getClickThroughUri() {
        // Throws NullPointerException for a wrapper creative, so callers must check isDisplayable
        // first. For an inline creative the result can still be null.
        Preconditions.checkNotNull(mInlineNonLinear);
        return mInlineNonLinear.getNonLinearClickThrough();
    }

    /**
     * Gets the expanded height for the {@code CreativeNonLinear}. May be
     * {@code null}.
     *
     * @return the expanded height for the {@code CreativeNonLinear}; may be
     *         {@code null}
     */
    public @Nullable Integer getExpandedHeight() {
        return mWrapperNonLinear.getExpandedHeight();
    }

    /**
     * Gets the expanded width for the {@code CreativeNonLinear}. May be
     * {@code null}.
     *
     * @return the expanded width for the {@code CreativeNonLinear}; may be
     *         {@code null}
     */
    public @Nullable Integer getExpandedWidth() {
        return mWrapperNonLinear.getExpandedWidth();
    }

    /**
     * Gets the height for the {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the height for the {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Integer getHeight() {
        return mWrapperNonLinear.getHeight();
    }

    /**
     * Gets the minimum suggested display duration for the
     * {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the minimum suggested display duration for the
     *         {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Duration getMinimumSuggestedDuration() {
        // Returns a new Duration on each call, or null when no minimum suggested duration is
        // given.
        return mWrapperNonLinear.getMinSuggestedDuration() == null ? null : new Duration(
                mWrapperNonLinear.getMinSuggestedDuration());
    }

    /**
     * Gets the {@code Resource} for this {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the {@code Resource} for this {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Resource getResource() {
        // Like getClickThroughUri, this throws NullPointerException for a wrapper creative instead
        // of returning null.
        Preconditions.checkNotNull(mInlineNonLinear);
        return mResource;
    }

    /**
     * Gets the width for the {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the width for the {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Integer getWidth() {
        return mWrapperNonLinear.getWidth();
    }

    /**
     * Returns whether this {@code CreativeNonLinear} can be displayed. A
     * non-linear may be non-displayable if it contains a wrapper tag.
     *
     * @return {@code true} if it is displayable; {@code false} otherwise
     */
    public boolean isDisplayable() {
        return mInlineNonLinear != null;
    }

    /**
     * Gets the whether to maintain the aspect ratio for the
     * {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the whether to maintain the aspect ratio for the
     *         {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Boolean isMaintainAspectRatio() {
        return mWrapperNonLinear.isMaintainAspectRatio();
    }

    /**
     * Gets the scalability for the {@code CreativeNonLinear}. May be {@code null}.
     *
     * @return the scalability for the {@code CreativeNonLinear}; may be {@code null}
     */
    public @Nullable Boolean isScalable() {
        return mWrapperNonLinear.isScalable();
    }

    /**
     * Sends a click event to the click trackers of this {@code CreativeNonLinear}
     * and of the non-linear creatives of its parent ads. Each beacon is sent
     * through the {@link AdHttpClient} together with the specified
     * {@code playhead} and {@code trackerUri}.
     *
     * @param playhead the current time of the video associated with this click
     *            event
     * @param trackerUri the URI of the tracker that {@code AdHttpClient} will
     *            relay this event to
     * @throws AdNetworkException If the {@code HttpClient} was unable to send
     *             the click event
     */
    public void sendClickThroughEvent(final Duration playhead, final URI trackerUri) throws AdNetworkException {
        // Send our own tracking info.
        internalSendClickThroughEvent(playhead, trackerUri);
        // Send sibling tracking info.
        mParent.getAdInfoNode().callOnParentsAndThrow(new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                // Skip self.
                if (node == mParent.getAdInfo() || node.getCreativeHolder() == null) {
                    return;
                }
                // Fires the click tracking of every non-linear element in every non-linear
                // creative on each parent node. The first AdNetworkException ends the walk.
                for (final CreativeNonLinearAds creative : node.getCreativeHolder().getNonLinearCreatives()) {
                    for (final CreativeNonLinear creativeNonLinear : creative.getNonLinearAds()) {
                        creativeNonLinear.internalSendClickThroughEvent(playhead, trackerUri);
                    }
                }
            }
        });
    }
}
