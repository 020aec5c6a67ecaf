/*
 * Extends SyePlayerConfig with url, autoplay (default on) and mute (default off) settings.
 */
package com.valvovik.sye.syeClient

class SyePlayerOptions : SyePlayerConfig() {
    @JvmField
    internal var url: String? = null

    @JvmField
    internal var autoPlay: Boolean = true

    @JvmField
    internal var muted: Boolean = false
}
