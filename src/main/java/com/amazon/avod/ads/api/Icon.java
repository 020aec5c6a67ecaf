package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an icon element defined in the VAST XML. An icon element details what an icon looks like and what
 * positioning it uses on screen. It also details the click through event destination to execute when the icon
 * is interacted with.
 */
public class Icon {

    /**
     * Represents the possible ways for an icon to specify a relative position within a creative's bounds.
     */
    public enum IconPositionType {
        /**
         * findPositionType tries the constants in declaration order and returns the first match.
         */
        TOP ("top"),
        BOTTOM ("bottom"),
        LEFT ("left"),
        RIGHT ("right"),
        /**
         * String.matches needs the whole string to match, so only strings made entirely of digits
         * are NUMBER. Signs, spaces and decimals match no type.
         */
        NUMBER ("[0-9]+");

        private final String mMatchRegex;

        private IconPositionType(final String matchRegex) {
            mMatchRegex = matchRegex;
        }

        /**
         * Case-sensitive, so "Top" matches nothing. A null argument throws NullPointerException.
         */
        boolean matches(final String test) {
            return test.matches(mMatchRegex);
        }
    }

    private final AdHttpClient mHttpClient;
    private final VastIcon mInnerIcon;
    private final IconPositionType mXPositionType;
    private final Integer mXPosition;
    private final IconPositionType mYPositionType;
    private final Integer mYPosition;
    private final Duration mOffset;
    private final Duration mDuration;
    private final Resource mResource;

    /**
     * Builds an {@code Icon} for the given {@code AdHttpClient} using the VAST icon specification.
     *
     * @param adHttpClient the {@code AdHttpClient} used for firing relevant icon events
     * @param vastIcon the icon VAST element containing relevant VAST information used to inform this object
     */
    public Icon(final AdHttpClient adHttpClient, final VastIcon vastIcon) {
        mHttpClient = Preconditions.checkNotNull(adHttpClient);
        mInnerIcon = Preconditions.checkNotNull(vastIcon);
        // A value that matches no type leaves the type null, even though its getter is marked
        // non-null.
        mXPositionType = findPositionType(mInnerIcon.getXPosition());
        if (mXPositionType == IconPositionType.NUMBER) {
            // Digits alone can still overflow int, e.g. "3000000000" makes parseInt throw
            // NumberFormatException.
            mXPosition = Integer.parseInt(mInnerIcon.getXPosition());
        } else {
            mXPosition = null;
        }
        mYPositionType = findPositionType(mInnerIcon.getYPosition());
        if (mYPositionType == IconPositionType.NUMBER) {
            mYPosition = Integer.parseInt(mInnerIcon.getYPosition());
        } else {
            mYPosition = null;
        }

        // Offset and duration are optional, so each stays null when the VAST element has none.
        if (mInnerIcon.getOffset() != null) {
            mOffset = new Duration(mInnerIcon.getOffset());
        } else {
            mOffset = null;
        }

        if (mInnerIcon.getDuration() != null) {
            mDuration = new Duration(mInnerIcon.getDuration());
        } else {
            mDuration = null;
        }
        // Unlike offset and duration, the resource is always built.
        mResource = new Resource(vastIcon.getResource());
    }

    /**
     * Determine the correct {@link IconPositionType} given the raw VAST value.
     *
     * @param positionVal to determine icon position's type
     * @return the type of position that was specified in the VAST, or null if no type matches
     */
    private @Nullable IconPositionType findPositionType(final String positionVal) {
        // Returns the first type in declaration order whose pattern matches the whole string, or
        // null when none does.
        for (final IconPositionType type : IconPositionType.values()) {
            if (type.matches(positionVal)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Gets the click through {@code URI} defined for this {@code Icon}. This value may be {@code null} if no click
     * through was defined.
     *
     * @return the click through {@code URI} for this {@code Icon}; may be {@code null}
     */
    public @Nullable URI getClickThroughUri() {
        // Null when the icon has no IconClicks element, or when that element has no click through.
        return mInnerIcon.getIconClicks() != null ? mInnerIcon.getIconClicks().getIconClickThrough() : null;
    }

    /**
     * Gets the {@code Duration} for this {@code Icon}. The result may be {@code null} if it is not defined.
     *
     * @return the duration for this {@code Icon}; may be {@code null}
     */
    public @Nullable Duration getDuration() {
        return mDuration;
    }

    /**
     * Gets the height dimension of this {@code Icon}.
     *
     * @return the height dimension of this {@code Icon}
     */
    public int getHeight() {
        return mInnerIcon.getHeight();
    }

    /**
     * Gets the offset for this {@code Icon}. The result may be null if it is not defined.
     *
     * @return the offset for this {@code Icon}; may be {@code null}
     */
    public @Nullable Duration getOffset() {
        return mOffset;
    }

    /**
     * Gets the program for this {@code Icon}.
     *
     * @return the program for this {@code Icon}
     */
    public @Nonnull String getProgram() {
        return mInnerIcon.getProgram();
    }

    /**
     * Gets the {@code Resource} for this {@code Icon}.
     *
     * @return the {@code Resource} for this {@code Icon}
     */
    public @Nonnull Resource getResource() {
        return mResource;
    }

    /**
     * Gets the width dimension of this {@code Icon}.
     *
     * @return the width dimension of this {@code Icon}
     */
    public int getWidth() {
        return mInnerIcon.getWidth();
    }

    /**
     * Gets the int-cast x coordinate of this {@code Icon} relative to its containing creative.
     *
     * @return the int-cast x coordinate of this {@code Icon} relative to its containing creative; may be {@code null}
     */
    public @Nullable Integer getXPosition() {
        return mXPosition;
    }

    /**
     * Gets the type of x coordinate relative to its containing creative.
     *
     * @return the type of x coordinate relative to its containing creative
     */
    public @Nonnull IconPositionType getXPositionType() {
        return mXPositionType;
    }

    /**
     * Gets the int-cast y coordinate of this {@code Icon} relative to its containing creative.
     *
     * @return the int-cast y coordinate of this {@code Icon} relative to its containing creative; may be {@code null}
     */
    public @Nullable Integer getYPosition() {
        return mYPosition;
    }

    /**
     * Gets the type of y coordinate relative to its containing creative.
     *
     * @return the type of y coordinate relative to its containing creative
     */
    public @Nonnull IconPositionType getYPositionType() {
        return mYPositionType;
    }

    /**
     * Sends a click event to all icon click trackers defined in the VAST document.
     * Events are sent through the {@link AdHttpClient} together with the specified {@code playhead} and
     * {@code trackerUri}.
     *
     * @param playhead the current time of the video associated with this click event
     * @param trackerUri the URI of the tracker that {@link AdHttpClient} will relay this event to
     * @throws AdNetworkException If the {@code HttpClient} was unable to send the icon click event
     */
    public void sendIconClickEvent(final Duration playhead, final URI trackerUri)
            throws AdNetworkException {
        // The whole tracking list goes to the client in one call. Nothing is sent when IconClicks
        // or its tracking list is absent.
        List<URI> trackingUris = null;
        if (mInnerIcon.getIconClicks() != null) {
            trackingUris = mInnerIcon.getIconClicks().getIconClickTracking();
        }
        if (trackingUris != null) {
            mHttpClient.sendVastBeacon(trackingUris, playhead, trackerUri);
        }
    }

    /**
     * Sends a view event to the icon view trackers of this {@code Icon}.
     *
     * @param playhead the current time of the video associated with this view event
     * @param trackerUri the URI of the tracker that {@link AdHttpClient} will relay this event to
     * @throws AdNetworkException If the {@code HttpClient} was unable to send the icon view event
     */
    public void sendIconViewEvent(final Duration playhead, final URI trackerUri)
            throws AdNetworkException {
        // Nothing is sent when the icon declares no view tracking.
        if (mInnerIcon.getIconViewTracking() != null) {
            mHttpClient.sendVastBeacon(mInnerIcon.getIconViewTracking(), playhead, trackerUri);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Resource", getResource())
                .add("Width", getWidth())
                .add("Height", getHeight())
                .add("Program", getProgram())
                .add("Duration", getDuration())
                .add("Offset", getOffset())
                .toString();
    }
}
