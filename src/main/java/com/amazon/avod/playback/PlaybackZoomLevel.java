package com.amazon.avod.playback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PlaybackZoomLevel holds the zoom levels applied to the Playback view during video playback.
 */
public class PlaybackZoomLevel {


    /**
     * ZoomLevels
     * 
     * NO_ZOOM - Suppresses default zooming
     * NATIVE - Aspect fits content to the screen
     * FULL_SCREEN - Aspect crops content to fill the screen
     * WINDOW_BOXING - Aspect fits content to a window cropped to fill the screen
     * CUSTOM - For custom zoom ratios
     */
    public static enum ZoomLevel {
        NO_ZOOM,
        NATIVE,
        FULL_SCREEN,
        WINDOW_BOXING,
        CUSTOM,
        INVISIBLE
    }

    /** Applies NO_ZOOM to video */
    public static final PlaybackZoomLevel NO_ZOOM = new PlaybackZoomLevel(ZoomLevel.NO_ZOOM);
    /** Applies NATIVE zoom to video */
    public static final PlaybackZoomLevel NATIVE = new PlaybackZoomLevel(ZoomLevel.NATIVE);
    /** Applies FULL_SCREEN zoom to video */
    public static final PlaybackZoomLevel FULL_SCREEN = new PlaybackZoomLevel(ZoomLevel.FULL_SCREEN);
    /** Applies WINDOW_BOXING zoom to video */
    public static final PlaybackZoomLevel WINDOW_BOXING = new PlaybackZoomLevel(ZoomLevel.WINDOW_BOXING);
    /** Applies zoom to have content to have a ratio of 1.85:1 */
    public static final PlaybackZoomLevel RATIO_185_1 = new PlaybackZoomLevel(1.85f);
    /** Applies zoom to have content to have a ratio of 2.35:1 */
    public static final PlaybackZoomLevel RATIO_235_1 = new PlaybackZoomLevel(2.35f);
    /** Applies zoom to have content to have a ratio of 2.39:1 */
    public static final PlaybackZoomLevel RATIO_239_1 = new PlaybackZoomLevel(2.39f);
    /** Applies the INVISIBLE zoom level to video */
    public static final PlaybackZoomLevel INVISIBLE = new PlaybackZoomLevel(ZoomLevel.INVISIBLE);

    /**
     * Not final because the ratio constructor assigns it after delegating. It is 1 for NO_ZOOM and
     * 0.85 for WINDOW_BOXING. For NATIVE, FULL_SCREEN and INVISIBLE it stays 0.
     */
    private float mZoomRatio;
    private final ZoomLevel mZoomLevel;

    /**
     * Applies custom zoom based on the zoomRatio
     */
    public PlaybackZoomLevel(final float zoomRatio) {
        // The delegated constructor leaves the ratio at 0 for CUSTOM; the next line sets the real
        // value.
        this(ZoomLevel.CUSTOM);
        mZoomRatio = zoomRatio;
    }

    /**
     * Applies zoom defined by the zoomLevel
     */
    private PlaybackZoomLevel(final ZoomLevel zoomLevel) {
        mZoomLevel = zoomLevel;
        if (zoomLevel == ZoomLevel.NO_ZOOM) {
            mZoomRatio = 1;
        }
        if (zoomLevel == ZoomLevel.WINDOW_BOXING) {
            mZoomRatio = 0.85f;
        }
    }

    /**
     * Gives the zoom level parsed from String, if parsing fails or is not
     * supported then defaults to PlaybackZoomLevel.NATIVE. 
     * 
     * @return the correct zoom level
     */
    @Nonnull
    public static PlaybackZoomLevel getZoomLevelFromName(final @Nullable String zoomLevelName) {
        PlaybackZoomLevel signalledZoomLevel;
                
        try {
            if (zoomLevelName == null) {
                signalledZoomLevel = PlaybackZoomLevel.NATIVE;
            } else {
                // valueOf needs an exact, case-sensitive constant name. "native" throws and falls
                // back to NATIVE. NO_ZOOM, CUSTOM and INVISIBLE also map to NATIVE via the default
                // branch.
                switch (PlaybackZoomLevel.ZoomLevel.valueOf(zoomLevelName)) {
                    case WINDOW_BOXING:
                        // Returns the shared constants, so equal names yield the same instance.
                        signalledZoomLevel = PlaybackZoomLevel.WINDOW_BOXING;
                        break;
                    case FULL_SCREEN:
                        signalledZoomLevel = PlaybackZoomLevel.FULL_SCREEN;
                        break;
                    case NATIVE:
                        signalledZoomLevel = PlaybackZoomLevel.NATIVE;
                        break;
                    default: 
                        signalledZoomLevel = PlaybackZoomLevel.NATIVE;
                        break;
                }
            }
        } catch (IllegalArgumentException ex) {
            signalledZoomLevel = PlaybackZoomLevel.NATIVE;
        }
        return signalledZoomLevel;
    }

    /**
     * get zoom level
     *
     * @return zoom level
     */
    public ZoomLevel getZoomLevel() {
        return mZoomLevel;
    }
    
    /**
     * get zoom ratio
     * 
     * @return zoom Ratio 
     */
    public float getZoomRatio() {
        return mZoomRatio;
    }
}
