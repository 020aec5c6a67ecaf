package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Action} to launch the renderer to prepare for playback.
 */
public class LaunchAction extends Action {
    /**
     *  The playback settings that contribute flags for initializing the player. Cannot be null.
     */
    private final VideoRenderingSettings mDisplaySettings;
    /**
     *  The offline key id to use during playback. Null if not received.
     */
    private final String mOfflineKeyId;
    /**
     *  The scheme of the DRM used to protect the content.
     */
    private final DrmScheme mDrmScheme;
    /**
     *  The renderer scheme type.
     */
    private final RendererSchemeType mRendererSchemeType;
    /**
     *  DASH logic flag.
     */
    private final boolean mIsDash;

    /**
     * @param displaySettings the playback settings that contribute flags for initializing the player.
     *                        Cannot be null.
     * @param offlineKeyId the offline key id to use during playback.  This param is nullable
     */
    public LaunchAction(@Nonnull final VideoRenderingSettings displaySettings,
            @Nullable final String offlineKeyId,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final boolean isDash) {
        // A null display settings, DRM scheme or renderer scheme type fails here at construction,
        // so their getters never return null.
        mDisplaySettings = Preconditions.checkNotNull(displaySettings);
        // Stored without a check; null means no offline key id was received.
        mOfflineKeyId = offlineKeyId;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        // Stored as given; nothing here ties it to the DRM scheme or renderer scheme type.
        mIsDash = isDash;
    }

    @Override
    public ActionType getActionType() {
        // Reported as LaunchPlayback, not as a separate Launch type.
        return ActionType.LaunchPlayback;
    }

    /**
     *
     * @return used to initialize the renderer and playback flags.
     */
    @Nonnull
    public VideoRenderingSettings getDisplaySettings() {
        return mDisplaySettings;
    }

    /**
     *
     * @return The DRM scheme used to protect the content.
     */
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    /**
     * @return the offline key id to use during playback.
     */
    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    /**
     * @return renderer scheme type
     */
    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    /**
     * @return DASH logic flag
     */
    public boolean isDash() {
        return mIsDash;
    }
}
