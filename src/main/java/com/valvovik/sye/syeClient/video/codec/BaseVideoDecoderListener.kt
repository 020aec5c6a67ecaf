/*
 * Abstract decoder listener that holds its display surface only weakly, so getDisplaySurface
 * returns null once that surface has been collected.
 */
package com.valvovik.sye.syeClient.video.codec

import com.valvovik.sye.syeClient.video.display.DisplaySurface
import java.lang.ref.WeakReference

abstract class BaseVideoDecoderListener(displaySurface: DisplaySurface) : VideoDecoderListener {
    private val displaySurfaceRef = WeakReference(displaySurface)
    fun getDisplaySurface(): DisplaySurface? {
        return displaySurfaceRef.get()
    }
}
