/*
 * Provides the VisualOn renderer as a pluggable renderer scheme: it decides availability from the
 * app's bundled assets and builds renderers, a capability detector and a software PlayReady DRM
 * framework. Callers construct it with a renderer type, then call initialize to store the shared
 * context, file system and library loader and to build the detector and DRM framework;
 * createRenderer and the getters hand out those stored objects, which are null until initialize
 * runs. isAvailable records its result, and getAvailabilityStatus refuses to answer before that
 * call.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

public class VisualOnRendererScheme implements RendererScheme {

    /**
     * isAvailable looks for exactly this file name among the top-level asset entries;
     * package-visible so tests can name the same asset.
     */
    @VisibleForTesting /*package*/ static final String LICENSE_ASSET_FILENAME = "voVidDec.dat";

    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.VISUAL_ON;

    private final VisualOnRendererType mRendererType;
    private SoftwarePlayReadyDrmFramework mDrmFramework;
    /**
     * Null until isAvailable runs; each later call replaces it with a fresh status.
     */
    private AvailabilityStatus mAvailabilityStatus;
    private VisualOnDeviceCapabilityDetector mCapabilityDetector;
    private PlaybackNativeLibrariesLoader mLibrariesLoader;
    private MediaSystemSharedContext mContext;
    private FileSystem mFileSystem;

    /**
     * Defaults to the software decoder type.
     */
    public VisualOnRendererScheme() {
        this(VisualOnRendererType.SOFTWARE);
    }

    public VisualOnRendererScheme(@Nonnull final VisualOnRendererType rendererType) {
        this.mRendererType = Preconditions.checkNotNull(rendererType, "rendererType");
    }

    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        // Builds a new renderer on every call from the fields set by initialize, so this must
        // follow initialize.
        return new VisualOnRenderer(mContext, mRendererType, mFileSystem, mLibrariesLoader);
    }

    @Nonnull
    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        Preconditions.checkState(mAvailabilityStatus != null,
                "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        return mCapabilityDetector;
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        return mDrmFramework;
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        // Returns new library descriptors on each call: the VisualOn renderer library, built from
        // the shared context, and the software PlayReady library.
        return ImmutableSet.<LoadableNativeLibrary>of(new VisualOnNativeLibrary(mContext), new SoftwarePlayReadyNativeLibrary());
    }

    @Nonnull
    @Override
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context,
                           @Nonnull final MediaProfiler profiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader librariesLoader) {
        mContext = Preconditions.checkNotNull(context, "context");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mLibrariesLoader = Preconditions.checkNotNull(librariesLoader, "librariesLoader");
        mCapabilityDetector = new VisualOnDeviceCapabilityDetector(mLibrariesLoader);
        // The DRM framework receives the application context and the same loader as the capability
        // detector.
        mDrmFramework = new SoftwarePlayReadyDrmFramework(context.getAppContext(), mFileSystem, mLibrariesLoader);
    }

    @Override
    public void notifyReset() {
        //nothing to do
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context appContext, @Nonnull final DeviceIdentity deviceIdentity) {
        final AssetManager assetManager = appContext.getAssets();
        try {
            // list("") names the entries at the asset root; copying them into an ImmutableSet
            // gives a set lookup for the license file name.
            final ImmutableSet<String> assetFileNames = ImmutableSet.copyOf(assetManager.list(""));
            // The renderer is only available when the VisualOn license asset is bundled with the app.
            if (assetFileNames.contains(LICENSE_ASSET_FILENAME)) {
                // Availability comes with the SD third-party profile name attached.
                mAvailabilityStatus =  new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.SD);
            } else {
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
            }
         } catch (final IOException e) {
             // A failure while listing assets is reported with the same missing-license code, so
             // callers cannot tell the two cases apart.
             mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VISUAL_ON_LICENSE_ASSET_MISSING);
        }

        return mAvailabilityStatus;
    }
}
