package com.amazon.avod.playback.capability;

import com.google.common.base.MoreObjects;

/**
 * What the device's processor can do: cores, core frequency, NEON instructions and hardware-accelerated decoding.
 * Built in Java for defaults and by the native renderer libraries for measured values.
 */
public class DeviceCapability {
    private final int mNumberOfCores;
    private final int mCoreFrequency;
    private final boolean mNeonSupport;
    private final boolean mHardwareAcceleration;

    /**
     * @param numberOfCores number of processor cores.
     * @param coreFrequency core frequency in MHz.
     * @param neonSupport whether the processor has NEON instructions.
     * @param hardwareAcceleration whether video decoding is hardware accelerated.
     */
    public DeviceCapability(final int numberOfCores,
                            final int coreFrequency,
                            final boolean neonSupport,
                            final boolean hardwareAcceleration) {
        mNumberOfCores = numberOfCores;
        mCoreFrequency = coreFrequency;
        mNeonSupport = neonSupport;
        mHardwareAcceleration = hardwareAcceleration;
    }

    public int getNumberOfCores() {
        return mNumberOfCores;
    }

    /**
     * @return core frequency in MHz.
     */
    public int getCoreFrequency() {
        return mCoreFrequency;
    }

    public boolean getNeonSupport() {
        return mNeonSupport;
    }

    public boolean getHardwareAcceleration() {
        return mHardwareAcceleration;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("numberOfCores", mNumberOfCores)
                .add("coreFrequency", mCoreFrequency)
                .add("neonSupport", mNeonSupport)
                .add("hardwareAcceleration", mHardwareAcceleration)
                .toString();
    }
}
