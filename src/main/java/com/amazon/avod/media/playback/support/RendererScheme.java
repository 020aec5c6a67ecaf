package com.amazon.avod.media.playback.support;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A cohesive set of features that is used to play a video.  A RendererScheme defines all of the key features that are used to play a video, such
 * as the renderer to be used, the DRM scheme to be used, and the native libraries that are required to support them.
 */
public interface RendererScheme extends ResetObserver {
    /**
     * Get the AvailabilityStatus of this RendererScheme.
     *
     * @return status of this RendererScheme
     */
    @Nonnull
    AvailabilityStatus getAvailabilityStatus();

    /**
     * Gets the DeviceCapabilityDetector that is appropriate for this RendererScheme.
     *
     * @return DeviceCapabilityDetector for RendererScheme.
     */
    @Nonnull
    DeviceCapabilityDetector getCapabilityDetector();

    /**
     * Get the DrmFramework for this RendererScheme.
     *
     * @return DrmFramework for RendererScheme.
     */
    @Nonnull
    DrmFramework getDrmFramework();

    /**
     * Get the Set of LoadableNativeLibraries that this RendererScheme depends on.
     *
     * @return Set of dependent LoadableNativeLibraries
     */
    @Nonnull
    Set<LoadableNativeLibrary> getNativeLibraries();

    /**
     * Determines the type of Renderer that this RendererScheme implements.
     *
     * @return Returns the type of renderer controlled by this RendererScheme.
     */
    @Nonnull
    RendererSchemeType getSchemeType();

    /**
     * Get at runtime whether this RendererScheme is available to play back video.
     *
     * @return whether or not this renderer scheme is available
     */
    @Nonnull
    AvailabilityStatus isAvailable(@Nonnull final Context context, @Nonnull final DeviceIdentity deviceIdentity);

    /**
     * Create a Renderer that uses APIs defined by this scheme.
     *
     * @return Renderer made with the resources defined in this scheme.
     */
    @Nonnull
    VideoRenderer createRenderer();

    /**
     * Initializes this RendererScheme.
     *
     * @param mediaSystemSharedContext Object providing contextual information shared by the Media System.
     * @param mediaProfiler Object used to profile the Media System.
     * @param fileSystem Object that provides access to the Media System's file system.
     * @param libraryLoader Object used to load native libraries.
     */
    void initialize(@Nonnull MediaSystemSharedContext mediaSystemSharedContext, @Nonnull MediaProfiler mediaProfiler, @Nonnull FileSystem fileSystem, @Nonnull PlaybackNativeLibrariesLoader libraryLoader);
}
