/*
 * Exposes debug graph layout values, each looked up in media configuration under a "debugGraph_"
 * key with a fallback default. Each property unwraps .value in its initializer, so the number is
 * fixed when the object is first accessed.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.concurrent.TimeUnit

object DebugGraphViewConfig : MediaConfigBase() {
    val compactViewStartXOffset: Float = newFloatConfigValue(
        "debugGraph_compactViewStartXOffset",
        0.01f
    ).value
    val compactViewStartYOffset: Float = newFloatConfigValue(
        "debugGraph_compactViewStartYOffset",
        0.99f
    ).value
    /**
     * Compact height defaults sum to 0.5: 0.4 for bandwidth plus 0.1 for buffer.
     */
    val compactBandwidthGraphHeightFactor: Float = newFloatConfigValue(
        "debugGraph_compactBandwidthGraphHeightFactor",
        0.4f
    ).value
    val compactBufferGraphHeightFactor: Float = newFloatConfigValue(
        "debugGraph_compactBufferGraphHeightFactor",
        0.1f
    ).value
    /**
     * Only the compact set has a width factor; the regular set defines none here.
     */
    val compactViewGraphWidthFactor: Float = newFloatConfigValue(
        "debugGraph_compactViewGraphWidthFactor",
        0.5f
    ).value
    val regularViewStartXOffset: Float = newFloatConfigValue(
        "debugGraph_regularViewStartXOffset",
        0.0f
    ).value
    val regularViewStartYOffset: Float = newFloatConfigValue(
        "debugGraph_regularViewStartYOffset",
        1.0f
    ).value
    /**
     * Regular height defaults sum to 1.0: 0.8 for bandwidth plus 0.2 for buffer.
     */
    val regularBandwidthGraphHeightFactor: Float = newFloatConfigValue(
        "debugGraph_regularBandwidthGraphHeightFactor",
        0.8f
    ).value
    val regularBufferGraphHeightFactor: Float = newFloatConfigValue(
            "debugGraph_regularBufferGraphHeightFactor",
            0.2f
        ).value
    // This value defines the max duration for the Buffer Graph in seconds.
    // Default value is 2mins.
    val maxBufferDuration: TimeSpan = newTimeConfigurationValue(
        "debugGraph_maxBufferDurationSeconds",
        TimeSpan.fromSeconds(120.0),
        TimeUnit.SECONDS
    ).value
}
