package com.valvovik.sye.syeClient.video.display

/**
 * A width and height pair, read-only through this interface.
 */
interface VideoResolution2 {
    fun getWidth(): Int
    fun getHeight(): Int
    override fun toString(): String
}
