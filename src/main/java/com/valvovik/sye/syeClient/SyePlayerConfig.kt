/*
 * Creates a native player configuration and exposes its tunables as Kotlin properties. Each
 * property reads and writes straight through to the native object by its handle, so nothing is
 * cached on the Kotlin side. Constructing an instance allocates the native config, binds player
 * callbacks to the same handle and enables super burst by default. Background playback is the one
 * setting kept only as a Kotlin field, and it starts off.
 */
package com.valvovik.sye.syeClient

import kotlin.jvm.JvmField

@Suppress("unused")
open class SyePlayerConfig {
    /**
     * Exposed as a Java field so other code can pass the native object and its handle along.
     */
    @JvmField
    val nativeConfig: NativeSyePlayerConfig

    private val callbacks: PlayerCallbacks

    /**
     * Lives only in Kotlin and is not sent to the native config, unlike the properties below.
     */
    var continuePlaybackInBackground: Boolean

    init {
        continuePlaybackInBackground = false
        nativeConfig = NativeSyePlayerConfig()
        // The callbacks need the handle, so `nativeConfig` has to be created on the line before
        // this one.
        callbacks = PlayerCallbacks(NativeCallbacks(nativeConfig.handle))
        nativeConfig.setAllowSuperBurst(nativeConfig.handle, true)
    }

    /**
     * These properties have no backing field. Every get and set is a native call on the handle, so
     * a read returns whatever the native side currently holds.
     */
    var loadingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getLoadingStallHoldOffDurationMillis(nativeConfig.handle)
        set(millis) {
            nativeConfig.setLoadingStallHoldOffDurationMillis(nativeConfig.handle, millis)
        }

    var playingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getPlayingStallHoldOffDurationMillis(nativeConfig.handle)
        set(millis) {
            nativeConfig.setPlayingStallHoldOffDurationMillis(nativeConfig.handle, millis)
        }

    var playingStallThresholdMillis: Int
        get() = nativeConfig.getPlayingStallThresholdMillis(nativeConfig.handle)
        set(millis) {
            nativeConfig.setPlayingStallThresholdMillis(nativeConfig.handle, millis)
        }

    var preferredInitialBitrate: Int
        get() = nativeConfig.getPreferredInitialBitrate(nativeConfig.handle)
        set(millis) {
            nativeConfig.setPreferredInitialBitrate(nativeConfig.handle, millis)
        }

    var presentationDelayMillis: Int
        get() = nativeConfig.getPresentationDelayMillis(nativeConfig.handle)
        set(millis) {
            nativeConfig.setPresentationDelayMillis(nativeConfig.handle, millis)
        }

    var stallPlayingThresholdMillis: Int
        get() = nativeConfig.getStallPlayingThresholdMillis(nativeConfig.handle)
        set(millis) {
            nativeConfig.setStallPlayingThresholdMillis(nativeConfig.handle, millis)
        }
}
