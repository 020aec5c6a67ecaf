/*
 * Sink that receives each caption block to be displayed.
 */
package com.valvovik.sye.syeClient.closedCaptions

interface CaptionRenderTarget {
    fun render(block: CaptionBlock)
}
