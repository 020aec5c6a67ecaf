/*
 * Reports the available CEA-608 caption channels; wildcard suppression keeps Java's view as a
 * plain List of ChannelIndex.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex

interface IClosedCaptionListener {
    fun onAvailableClosedCaptionChannels(closedCaptionChannels: List<@JvmSuppressWildcards ChannelIndex>)
}
