/*
 * Read-only width and height of a video resolution, plus a required string form.
 */
package com.valvovik.sye.syeClient.video.display

interface VideoResolution2 {
    val width: Int
    val height: Int
    override fun toString(): String
}
