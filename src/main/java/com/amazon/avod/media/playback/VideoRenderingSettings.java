package com.amazon.avod.media.playback;

import android.view.Surface;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes how a {@link VideoPresentation} is rendered to the display: either a parent
 * {@link RelativeLayout} in which the player creates a {@link Surface}, or a supplied
 * {@link Surface} that the player attaches to.
 */
public class VideoRenderingSettings {

    /**
     * Create mode always has a parent and a null surface. Attach mode always has a surface, while
     * its parent is null only for the surface-only constructor.
     */
    private final RelativeLayout mParentRelativeLayout;
    private final boolean mIsMediaOverlay;
    private final PlaybackZoomLevel mPlaybackZoomLevel;
    private final Surface mSurface;
    private final SurfaceHandlingMode mSurfaceHandlingMode;
    private final int mSystemUIFlags;

    /**
     * Request the player to attach a created surface to this view as a child object.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout) {
        // -1 is the default flags value. Every constructor except the explicit-flags one stores
        // -1.
        this(parentRelativeLayout, -1);
    }

    /**
     * Request the player to attach a created surface to this view as a child object.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout, final int systemUIFlags) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.Create;
        // The zoom level is read once from the config singleton. Later config changes do not
        // affect an instance that already exists.
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = systemUIFlags;
    }

    /**
     * Suggest that the player attach this surface to the parent when it's ready to receive decoder output.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout, @Nonnull final Surface surface) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mSurface = Preconditions.checkNotNull(surface, "surface");
        mSurfaceHandlingMode = SurfaceHandlingMode.Attach;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
    }

    /**
     * Suggest that the player attach this surface, without a parent view, when it's ready to receive decoder output.
     */
    public VideoRenderingSettings(@Nonnull final Surface surface) {
        // This is the only constructor that leaves getParentView returning null.
        mParentRelativeLayout = null;
        mSurface = Preconditions.checkNotNull(surface, "surface");
        mSurfaceHandlingMode = SurfaceHandlingMode.Attach;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
    }

    /**
     * Request the player to attach a created surface to this view as a child object.
     */
    public VideoRenderingSettings(@Nonnull final RelativeLayout parentRelativeLayout, final boolean isMediaOverlay) {
        mParentRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.Create;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        // This is the only constructor through which isMediaOverlay can be true. All others fix it
        // at false.
        mIsMediaOverlay = isMediaOverlay;
        mSystemUIFlags = -1;
    }

    /**
     * @return The parent view to be used for rendering.
     */
    @Nullable
    public RelativeLayout getParentView() {
        // This is null only for instances built from a Surface alone.
        return mParentRelativeLayout;
    }

    /**
     * @return The playback zoom level to be used for rendering.
     */
    @Nonnull
    public PlaybackZoomLevel getPlaybackZoomLevel() {
        return mPlaybackZoomLevel;
    }

    /**
     * @return The surface to be used for rendering.
     */
    @Nullable
    public Surface getSurface() {
        // This is always null when getSurfaceHandlingMode returns Create.
        return mSurface;
    }

    /**
     * @return The surface handling mode to be used for rendering.
     */
    @Nonnull
    public SurfaceHandlingMode getSurfaceHandlingMode() {
        return mSurfaceHandlingMode;
    }

    /**
     * @return The system UI flags to be set for this player
     */
    public int getSystemUIFlags() {
        return mSystemUIFlags;
    }


    /**
     * @return The overlay flag to be set for this player
     */
    public boolean isMediaOverlay() {
        return mIsMediaOverlay;
    }

}
