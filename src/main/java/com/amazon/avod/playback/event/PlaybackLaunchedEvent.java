/*
 * Records the launch time given by the caller, whether the player was prepared beforehand, and the
 * surface handling mode in use. All three values are final and only readable after construction.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.SurfaceHandlingMode;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that playback was launched, and whether the player had been prepared ahead of it.
 */
public class PlaybackLaunchedEvent extends PlaybackEvent {
    private final boolean mWasPreparedAtLaunch;
    private final SurfaceHandlingMode mSurfaceHandlingMode;

    public PlaybackLaunchedEvent(@Nonnull final TimeSpan startTime,
                                 final boolean wasPreparedAtLaunch,
                                 @Nonnull final SurfaceHandlingMode surfaceHandlingMode) {
        super(startTime);
        mWasPreparedAtLaunch = wasPreparedAtLaunch;
        // The mode is required: null throws NullPointerException with the message
        // surfaceHandlingMode, and no event is created.
        mSurfaceHandlingMode = Preconditions.checkNotNull(surfaceHandlingMode, "surfaceHandlingMode");
    }

    public boolean wasPreparedAtLaunch() {
        return mWasPreparedAtLaunch;
    }

    @Nonnull
    public SurfaceHandlingMode getSurfaceHandlingMode() {
        return mSurfaceHandlingMode;
    }
}
