package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an icon for overlay ads, i.e. a non-skippable ad which must be played
 * simultaneously with the video content, as a small graphic with a clickable tag.
 *
 * The creative for the icon is specified in a VAST resource nested inside a {@link VastIcon} object's
 * resource member. Only the SDK code that is appropriate for the placement should be returned in
 * the VAST response.
 *
 * The icon identifies the program it is serving on behalf of so that a video player can correctly
 * stack the icon and the ad may include a tracking event for measurement purposes.
 */
public class VastIcon {
    private final String mProgram;
    private final int mWidth;
    private final int mHeight;
    /**
     * Kept as raw strings, not parsed to numbers, so pixel and percentage forms both pass through
     * unchanged.
     */
    private final String mXPosition;
    private final String mYPosition;
    /**
     * Both time spans are null when absent.
     */
    private final VastTimeSpan mOffset;
    private final VastTimeSpan mDuration;
    private final String mApiFramework;
    private final VastResource mResource;
    private final VastIconClicks mIconClicks;
    /**
     * A plain URI list, stored by reference as given.
     */
    private final List<URI> mIconViewTracking;

    /**
     * Constructor for VAST Icon.
     *
     * @param program A required value representing the program the {@link VastIcon} is serving
     *                on behalf of. It helps a video player stack the icon correctly if
     *                multiple icons are to be displayed.
     * @param width A required width of the icon. Width in pixels.
     * @param height A required height of the icon. Height in pixels.
     * @param xPosition A required x-coordinate for the icon.
     * @param yPosition A required y-coordinate for the icon.
     * @param offset An optional time offset of when the icon should appear,
     *               indicated as an absolute time beginning from the start of
     *               the video, but not exceeding the duration of the video.
     * @param duration An optional length of time for which the icon
     *                 should be displayed. This time does not
     *                 have to be less than the duration of the video,
     *                 any time past the end of the video
     *                 is irrrelevant. If this per-icon duration is
     *                 greater than the specified duration of the
     *                 overall play time then it could be played
     *                 beyond the video creative's duration time.
     * @param apiFramework An optional framework required to process the icon. Predefined
     *                     values are VPAID or FLASH - other values may be used for custom
     *                     player implementations. If null, assume that no particular framework is
     *                     required.
     * @param resource A required resource of an {@link VastIcon}.
     * @param iconClicks An optional value of a click-through Vast Icon Click URL, and
     *                   tracking events to be fired upon click of an icon.
     * @param iconViewTracking An optional list for a tracking event when the icon appears. These
     *                         are not Java enum types so that future VAST creative types don't
     *                         need to introduce a new client implementation.
     */
    public VastIcon(@Nonnull final String program,
            final int width,
            final int height,
            @Nonnull final String xPosition,
            @Nonnull final String yPosition,
            @Nullable final VastTimeSpan offset,
            @Nullable final VastTimeSpan duration,
            @Nullable final String apiFramework,
            @Nonnull final VastResource resource,
            @Nullable final VastIconClicks iconClicks,
            @Nullable final List<URI> iconViewTracking) {

        // Sizes are checked before the null checks. A negative size is therefore reported first,
        // even if program or resource is also missing. Zero is allowed, and the message names the
        // failing dimension.
        Preconditions.checkArgument(width >= 0, "width");
        Preconditions.checkArgument(height >= 0, "height");
        // A null program or resource throws NullPointerException naming that argument.
        mProgram = Preconditions.checkNotNull(program, "program");
        mWidth = width;
        mHeight = height;
        // Stored as given, with no format check on the position strings.
        mXPosition = xPosition;
        mYPosition = yPosition;
        mOffset = offset;
        mDuration = duration;
        mApiFramework = apiFramework;
        mResource = Preconditions.checkNotNull(resource, "resource");
        mIconClicks = iconClicks;
        // Stored by reference, so caller changes to the list show through getIconViewTracking.
        mIconViewTracking = iconViewTracking;
    }

    /**
     * @return The implementation framework for the icon. Predefined values are
     * VPAID or FLASH - other values may be used for specific player implementations that are
     * icon capable. Default is any icon client can take act upon.
     */
    @Nullable
    public String getApiFramework() {
        return mApiFramework;
    }

    /**
     * @return An optional length of time for which the icon
     *               should be displayed. This time does not
     *               have to be less than the duration of the video,
     *               any time past the end of the video
     *               is irrelevant. If this per-icon duration is
     *               greater than the specified duration of the
     *               overall play time then it could be played
     *               beyond the video creative's duration time.
     */
    @Nullable
    public VastTimeSpan getDuration() {
        return mDuration;
    }

    /**
     * @return The pixel height of the slot to place the icon within.
     */
    public int getHeight() {
        // Never negative, because the constructor checks it.
        return mHeight;
    }

    /**
     * @return Optional click functionality for the {@link VastIcon}, if any.
     */
    @Nullable
    public VastIconClicks getIconClicks() {
        return mIconClicks;
    }

    /**
     * @return An optional list for a tracking event when the icon
     *         appears. These are not Java enums so that future
     *         VAST creative types don't need to introduce a new
     *         client-side implementation.
     */
    @Nullable
    public List<URI> getIconViewTracking() {
        return mIconViewTracking;
    }

    /**
     * @return An optional time offset of when the icon should
     *               appear, indicated as an absolute time beginning
     *               from the start of the video, but not
     *               exceeding the duration of the video.
     */
    @Nullable
    public VastTimeSpan getOffset() {
        return mOffset;
    }

    /**
     * @return Represents the program the {@link VastIcon} is serving
     *         on behalf of. Never {@code null}.
     */
    @Nonnull
    public String getProgram() {
        return mProgram;
    }

    /**
     * @return The resource to play for this {@link VastIcon}.
     */
    @Nonnull
    public VastResource getResource() {
        return mResource;
    }

    /**
     * @return The pixel width of the slot to place the icon within.
     */
    public int getWidth() {
        // Never negative, because the constructor checks it.
        return mWidth;
    }

    /**
     * @return x-coordinate for the icon. Should be of the type Nullable, int, or percentage.
     */

    @Nonnull
    public String getXPosition() {
        return mXPosition;
    }

    /**
     * @return y-coordinate for the icon. Should be of the type Nullable, int, or percentage.
     */
    @Nonnull
    public String getYPosition() {
        return mYPosition;
    }
}
