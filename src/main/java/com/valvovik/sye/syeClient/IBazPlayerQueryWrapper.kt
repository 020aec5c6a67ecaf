package com.valvovik.sye.syeClient

/**
 * Queries made by the native player to the platform.
 */
@Suppress("KotlinJniMissingFunction")
interface IBazPlayerQueryWrapper {

    /**
     * Supplies the current view resolutions to the native player.
     *
     * @return      the view resolutions as a String
     */
    fun getViewResolutions(): String

}
