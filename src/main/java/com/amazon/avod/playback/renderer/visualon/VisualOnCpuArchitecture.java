/*
 * Classifies the device CPU from Build.CPU_ABI into one of four coarse families, computed once at
 * class initialization and exposed as INSTANCE.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.os.Build;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The CPU architecture used by the hardware running the software.
 */
public enum VisualOnCpuArchitecture {
    X86,
    ARM,
    MIPS,
    UNKNOWN;

    public static final VisualOnCpuArchitecture INSTANCE = getCpuArchitecture();

    private static VisualOnCpuArchitecture getCpuArchitecture() {
        return getCpuArchitectureFromString(Build.CPU_ABI);
    }

    /**
     * Maps a string in the format of "Build.CPU_ABI" to an architecture.
     */
    @VisibleForTesting
    static VisualOnCpuArchitecture getCpuArchitectureFromString(@Nonnull final String onDeviceArchitecture) {
        Preconditions.checkNotNull(onDeviceArchitecture);

        final String normalizedDeviceArchitecture = onDeviceArchitecture.trim().toUpperCase();

        // Matching is by prefix after trimming and upper-casing, checked in the order ARM, X86,
        // MIPS; for example, "armeabi-v7a" and "arm64-v8a" map to ARM, "x86_64" maps to X86, and
        // an empty string maps to UNKNOWN.
        return (normalizedDeviceArchitecture.startsWith(ARM.name()))  ? ARM :
               (normalizedDeviceArchitecture.startsWith(X86.name()))  ? X86 :
               (normalizedDeviceArchitecture.startsWith(MIPS.name())) ? MIPS : UNKNOWN;
    }
}
