package com.valvovik.sye.syeClient

/**
 * JNI bindings of the native player configuration. The native configuration is created with this
 * object; [handle] is the first argument of every external call, and the native player takes it
 * as [nativeConfigRef].
 */
@Suppress("KotlinJniMissingFunction")
class NativeSyePlayerConfig {
    val handle: Long = create()

    val nativeConfigRef: Long
        get() = handle

    private external fun create(): Long

    external fun setAllowSuperBurst(handle: Long, allow: Boolean)

    external fun getLoadingStallHoldOffDurationMillis(handle: Long): Int

    external fun setLoadingStallHoldOffDurationMillis(handle: Long, millis: Int)

    external fun getPlayingStallHoldOffDurationMillis(handle: Long): Int

    external fun setPlayingStallHoldOffDurationMillis(handle: Long, millis: Int)

    external fun getPlayingStallThresholdMillis(handle: Long): Int

    external fun setPlayingStallThresholdMillis(handle: Long, millis: Int)

    external fun getPreferredInitialBitrate(handle: Long): Int

    external fun setPreferredInitialBitrate(handle: Long, bitrate: Int)

    external fun getPresentationDelayMillis(handle: Long): Int

    external fun setPresentationDelayMillis(handle: Long, millis: Int)

    external fun getStallPlayingThresholdMillis(handle: Long): Int

    external fun setStallPlayingThresholdMillis(handle: Long, millis: Int)
}
