/*
 * Controls caption handling: start and stop, feeds of CEA-608 events and CEA-708 captions, and a
 * set of render targets that can be added or removed.
 */
package com.valvovik.sye.syeClient.closedCaptions

import com.valvovik.sye.syeClient.closedCaptions.cea608.Cea608Object
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Captions

interface CaptionsController {
    fun start()
    fun stop()
    fun addEvent(event: Cea608Object)
    fun addCaptions(captions: Cea708Captions)
    fun addRenderer(renderer: CaptionRenderTarget)
    fun removeRenderer(renderer: CaptionRenderTarget)

}
