/*
 * Supplies the VisualOn native library's device capability, returning null when native library
 * initialization does not complete successfully.
 */
package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

public class VisualOnDeviceCapabilityProvider implements Provider<DeviceCapability> {

    final PlaybackNativeLibrariesLoader mNativeLibrariesLoader;

    public VisualOnDeviceCapabilityProvider(@Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        mNativeLibrariesLoader = Preconditions.checkNotNull(nativeLibrariesLoader);
    }

    @Nullable
    @Override
    public DeviceCapability get() {
        // A false result from the loader yields null, which the capability detector reports as a
        // native library load timeout.
        if (!mNativeLibrariesLoader.waitForInitialization()) {
            return null;
        }
        return VisualOnRendererJni.getDeviceCapability();
    }

}
