/*
 * Asks to play a channel by id; clearing the display defaults to true.
 */
package com.valvovik.sye.syeClient

@Suppress("unused")
class SyePlayRequest @JvmOverloads constructor(
    val channelId: String,
    val isShouldClearDisplay: Boolean = true
)
