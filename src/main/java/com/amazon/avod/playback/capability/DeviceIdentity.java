package com.amazon.avod.playback.capability;

import javax.annotation.Nonnull;

/**
 * Identifies the device and the client build: device type and id, client version, screen buckets and what the device supports.
 */
public interface DeviceIdentity {
    String getATVClientVersion();

    int getAppMajorVersion();

    @Nonnull
    String getDeviceId();

    @Nonnull
    String getDeviceTypeId();

    String getScreenDensityBucket();

    String getScreenWidthBucket();

    boolean isCompressedTextureSupported();

    boolean isInitialized();

    boolean isKidsEditionDevice();

    boolean isPositanoClient();

    boolean isThirdParty();

    void waitOnInitialized();
}
