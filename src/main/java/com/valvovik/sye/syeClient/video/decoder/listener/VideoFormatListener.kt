package com.valvovik.sye.syeClient.video.decoder.listener

/**
 * Told by the video output when the decoded picture size changes.
 */
interface VideoFormatListener {
    fun onVideoSizeChanged(width: Int, height: Int)
}
