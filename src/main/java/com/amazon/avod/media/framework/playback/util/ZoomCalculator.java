package com.amazon.avod.media.framework.playback.util;

import android.widget.RelativeLayout;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.PlaybackZoomLevel.ZoomLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import static com.amazon.avod.playback.PlaybackZoomLevel.FULL_SCREEN;
import static com.amazon.avod.playback.PlaybackZoomLevel.NO_ZOOM;
import static com.amazon.avod.playback.PlaybackZoomLevel.RATIO_239_1;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Calculates the desired video region when a video is at a given {@link PlaybackZoomLevel}.
 *
 *
 */
public class ZoomCalculator {

    // Region for offscreen
    private static final VideoRegion OFF_SCREEN_REGION = new VideoRegion(-1, -1, 0, 0);

    /**
     * Tolerance for comparing double aspect ratios. It is used both for the -1 check in
     * setVideoResolution and for the screen-to-video ratio match.
     */
    private static final Double DELTA = 0.01;

    // Screen size
    private final int mScreenWidth;
    private final int mScreenHeight;

    private final VideoRegion mScreenVideoRegion;

    // Video resolution (for checking aspect ratio)
    private int mVideoResolutionWidth;
    private int mVideoResolutionHeight;

    // Parent layout, containing any embedded sections
    private RelativeLayout mParentRelativeLayout;

    public ZoomCalculator(final DeviceConfiguration deviceConfiguration) {
        this.mScreenWidth = deviceConfiguration.getScreenWidth();
        this.mScreenHeight = deviceConfiguration.getScreenHeight();
        // Fixed at construction from the device screen size. A parent layout override never
        // changes it.
        this.mScreenVideoRegion = new VideoRegion(0, 0, mScreenWidth, mScreenHeight);
    }

    /**
     * Set the parent view to act as the video container, instead of the screen.
     * @param parentRelativeLayout The parent view containing the video surface
     */
    public void setParentLayoutOverride(@Nonnull final RelativeLayout parentRelativeLayout) {
        this.mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
    }

    /**
     * Set the current video resolution for use in calculating the ratio for full screen and the
     * resource size for use when zooming to NATIVE.
     */
    public void setVideoResolution(@Nonnull final VideoResolution videoResolution) {
        this.mVideoResolutionWidth = videoResolution.getWidth();

        // An aspect ratio within DELTA of -1 keeps the reported height. Any other ratio derives
        // the height from the width: 1920 at 2.39 gives (int) 803.35 = 803.
        if (abs(videoResolution.getAspectRatio() + 1.0) > DELTA) {
            this.mVideoResolutionHeight = (int) ((double) mVideoResolutionWidth / videoResolution.getAspectRatio());
        } else {
            this.mVideoResolutionHeight = videoResolution.getHeight();
        }
    }

    /**
     * Get the available height on screen.
     *
     * @return The available height
     */
    private int getUsableScreenHeight() {
        // A parent that reports a height of 0, which a view has before it is laid out, falls back
        // to the screen height.
        int usableHeight = mParentRelativeLayout != null && mParentRelativeLayout
                .getHeight() > 0 ? mParentRelativeLayout.getHeight() : mScreenHeight;

        return usableHeight;
    }

    /**
     * Get the available width on screen.
     *
     * @return The available width
     */
    private int getUsableScreenWidth() {
        // Same rule as the height: a parent width of 0 falls back to the screen width.
        int usableWidth = mParentRelativeLayout != null && mParentRelativeLayout
                .getWidth() > 0 ? mParentRelativeLayout.getWidth() : mScreenWidth;

        return usableWidth;
    }

    /**
     * Get the zoom level for full screen.
     *
     * @return The {@link PlaybackZoomLevel}.
     */
    private PlaybackZoomLevel getZoomLevelForFullScreen() {
        // Check screen:video ratio
        final double screenRatio = (double) getUsableScreenWidth() / getUsableScreenHeight();
        // Requires setVideoResolution to have been called. With a height of 0 this ratio is
        // infinite or NaN rather than an exception.
        final double videoRatio = (double) mVideoResolutionWidth / mVideoResolutionHeight;
        PlaybackZoomLevel zoomLevel = FULL_SCREEN;

        if (DELTA > abs(screenRatio - videoRatio)) {
            // Screen and video ratios match, use the 2.39:1 zoom level
            zoomLevel = RATIO_239_1;
            DLog.logf("Adjusting custom zoom for screen %dx%d, and video %dx%d",
                    getUsableScreenWidth(), getUsableScreenHeight(), mVideoResolutionWidth,
                    mVideoResolutionHeight);
        }

        return zoomLevel;
    }

    /**
     * Gets {@link VideoRegion} of a specified {@link PlaybackZoomLevel}.
     *
     * @param zoomLevel The {@link PlaybackZoomLevel} to obtain {@link VideoRegion} for.
     * @return The {@link VideoRegion} for the {@link PlaybackZoomLevel}.
     * @throws IllegalArgumentException if {@link PlaybackZoomLevel} is PlaybackZoomLevel.NO_ZOOM.
     */
    public @Nonnull VideoRegion getVideoRegion(@Nonnull final PlaybackZoomLevel zoomLevel) {
        // Check NO_ZOOM
        Preconditions.checkArgument(zoomLevel != NO_ZOOM, "No zoom is not supported by the ZoomCalculator.");

        // Check INVISIBLE
        if (zoomLevel.getZoomLevel() ==  ZoomLevel.INVISIBLE) {
            // Returned before any resolution math, so it works even when no video resolution has
            // been set.
            return OFF_SCREEN_REGION;
        }

        PlaybackZoomLevel desiredZoomLevel = zoomLevel;
        double desiredRatio;

        // FULL_SCREEN resolves to either FULL_SCREEN or RATIO_239_1, depending on whether the
        // container and video ratios match.
        if (zoomLevel == FULL_SCREEN) {
            desiredZoomLevel = getZoomLevelForFullScreen();
        }

        // Scale factors that fit each dimension exactly. Screen 1920x1080 with video 1920x800
        // gives widthRatio 1.0 and heightRatio 1.35.
        final double widthRatio = (double) (getUsableScreenWidth()) / mVideoResolutionWidth;
        final double heightRatio = (double) (getUsableScreenHeight()) / mVideoResolutionHeight;
        final double originalVideoAspectRatio = (double) mVideoResolutionWidth / mVideoResolutionHeight;

        // min fits the whole video inside the container (bars on one axis). max fills the
        // container and crops the overflow. The custom branches scale from one of these two.
        if (desiredZoomLevel.getZoomLevel() == ZoomLevel.NATIVE) {
            // Native - fit to one dimension
            desiredRatio = min(widthRatio, heightRatio);
        } else if (desiredZoomLevel.getZoomLevel() == ZoomLevel.FULL_SCREEN) {
            // Example: 1.35 makes 1920x800 into 2592x1080, so 672 pixels of width fall outside the
            // container. The last branch multiplies by larger/smaller of zoom ratio and video
            // aspect, which is always at least 1.
            desiredRatio = max(widthRatio, heightRatio);
        } else if (desiredZoomLevel.getZoomRatio() < NO_ZOOM.getZoomRatio()) {
            // Scale relative to native size
            desiredRatio = min(widthRatio, heightRatio) * desiredZoomLevel.getZoomRatio();
        } else {
            // Scale relative to full screen
            desiredRatio = Math.max(widthRatio, heightRatio) *
                    (Math.max(desiredZoomLevel.getZoomRatio(), originalVideoAspectRatio) /
                            Math.min(desiredZoomLevel.getZoomRatio(), originalVideoAspectRatio));
        }

        // Casts truncate, so the region can be a pixel short of the container.
        int desiredHeight = (int) (mVideoResolutionHeight * desiredRatio);
        int desiredWidth =  (int) (mVideoResolutionWidth * desiredRatio);
        // Centres the region. When it is larger than the container, top or left goes negative:
        // (1920 - 2592) / 2 = -336.
        int top = (getUsableScreenHeight() - desiredHeight) / 2;
        int left = (getUsableScreenWidth() - desiredWidth) / 2;
        // Argument order is top, left, width, height, as in OFF_SCREEN_REGION and
        // mScreenVideoRegion.
        return new VideoRegion(top, left, desiredWidth, desiredHeight);
    }

    /**
     * @return {@link VideoRegion} to fit the screen.
     */
    public @Nonnull VideoRegion getVideoRegionForScreenSize() {
        // Always the full device screen, even after setParentLayoutOverride.
        return this.mScreenVideoRegion;
    }
}
