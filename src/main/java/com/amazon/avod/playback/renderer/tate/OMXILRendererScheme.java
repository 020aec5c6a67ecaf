package com.amazon.avod.playback.renderer.tate;

import android.content.Context;

import com.amazon.avod.drm.AndroidDrmFramework;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DefaultDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class represents the OMXIL Renderer scheme.
 */
public class OMXILRendererScheme implements RendererScheme {

    /**
     * The renderer scheme type OMXIL.
     */
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.OMXIL;

    /**
     * The native libraries needed by OMXIL renderer.
     */
    private final Set<LoadableNativeLibrary> mNativeLibraries = ImmutableSet.<LoadableNativeLibrary>of(new OMXILNativeLibrary());

    /**
     * Determines whether or not this renderer scheme can be used on the current device.
     */
    private AvailabilityStatus mAvailabilityStatus;

    /**
     * The media system shared context that is passed into {@link RendererScheme#initialize}.
     */
    private MediaSystemSharedContext mContext;

    /**
     * The DRM framework for the renderer scheme.
     */
    private AndroidDrmFramework mDrmFramework;

    /**
     * The device capability detector for the renderer scheme.
     */
    private DeviceCapabilityDetector mCapabilityDetector;

    /**
     * Cleaner job to tear down the OMXIL renderer when such reset is requested.
     */
    private OMXILRendererCleaner mRendererCleaner;

    /**
     * The instance of OMXIL renderer.
     */
    private OMXILRenderer mRenderer = null;

    /**
     * The instance of {@link PlaybackConfig}
     */
    private final PlaybackConfig mPlaybackConfig = PlaybackConfig.INSTANCE;

    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        // A renderer is reused only when the config allows it and one already exists. Otherwise
        // mRenderer is replaced on every call. initialize must run first, or the renderer receives
        // a null context.
        if (mPlaybackConfig.isRendererReuseEnabled() && mRenderer != null) {
            DLog.logf("Reusing a previously created renderer instance");
        } else {
            // Create new OMXIL renderer
            DLog.logf("creating a new renderer instance");
            mRenderer = new OMXILRenderer(mContext);
        }
        return mRenderer;
    }

    @Nonnull
    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        // isAvailable must have run at least once before this call.
        Preconditions.checkState(mAvailabilityStatus != null,
                "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        // This is null until initialize has run.
        return mCapabilityDetector;
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        // This is null until initialize has run.
        return mDrmFramework;
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return mNativeLibraries;
    }

    @Nonnull
    @Override
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    public void initialize(
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        // The context is checked first because the DRM framework and the capability detector are
        // both built from it.
        mContext = Preconditions.checkNotNull(mediaSystemSharedContext, "context");
        mDrmFramework = new AndroidDrmFramework(
                mContext.getAppContext(),
                mediaProfiler,
                mContext.getExecutorService());

        mCapabilityDetector =
                new DefaultDeviceCapabilityDetector(mediaSystemSharedContext);

        /* Initialize the Renderer Cleaner Utility */
        mRendererCleaner = new OMXILRendererCleaner();
        // notifyReset uses the cleaner, so calling it before initialize fails with a
        // NullPointerException.
        mRendererCleaner.initialize();
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(
            @Nonnull final Context applicationContext,
            @Nonnull final DeviceIdentity deviceIdentity) {
        // The result is always AVAILABLE, whatever the arguments. Each call replaces the stored
        // status.
        mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        return mAvailabilityStatus;
    }

    /**
     * Notify the scheme that playback is resetting.
     */
    @Override
    public void notifyReset() {
        mRendererCleaner.notifyReset();
    }
}
